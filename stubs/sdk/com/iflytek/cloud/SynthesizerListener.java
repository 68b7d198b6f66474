// Stand-in for the speech SDK's speaking callbacks, working through Android's own text-to-speech.
package com.iflytek.cloud;

import android.os.Bundle;

/**
 * Hears one text being spoken; every call comes on the main thread.
 */
public interface SynthesizerListener {

	void onSpeakBegin();

	void onBufferProgress(int percent, int beginPos, int endPos, String info);

	void onSpeakPaused();

	void onSpeakResumed();

	void onSpeakProgress(int percent, int beginPos, int endPos);

	/**
	 * error is null when the whole text was spoken.
	 */
	void onCompleted(SpeechError error);

	void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
