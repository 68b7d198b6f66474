// Stand-in for the speech SDK's init callback, working through Android's own text-to-speech.
package com.iflytek.cloud;

/**
 * Hears when the synthesizer's engine is ready.
 */
public interface InitListener {

	/**
	 * code is 0 when the engine started, non-zero otherwise.
	 */
	void onInit(int code);
}
