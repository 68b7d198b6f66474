// Stand-in for the speech SDK's setup, working through Android's own text-to-speech.
package com.iflytek.cloud;

import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

/**
 * Made once by the application; tells whether the device has a text-to-speech engine.
 */
public class SpeechUtility {
	private static SpeechUtility utility;

	private Context mContext;

	private SpeechUtility(Context context) {
		mContext = context;
	}

	/**
	 * params (such as the app id) are not needed by Android's engines.
	 */
	public static SpeechUtility createUtility(Context context, String params) {
		utility = new SpeechUtility(context);
		return utility;
	}

	public static SpeechUtility getUtility() {
		return utility;
	}

	/**
	 * True when some installed service is a text-to-speech engine.
	 */
	public boolean checkServiceInstalled() {
		Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
		// The SDK checks for its own service app, but here any installed engine counts.
		return !mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty();
	}
}
