// Stand-in for the speech SDK's error, working through Android's own text-to-speech.
package com.iflytek.cloud;

/**
 * A text-to-speech error, with the code TextToSpeech reported.
 */
public class SpeechError {
	private int errorCode;

	SpeechError(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * withCode adds the error code to the description.
	 */
	public String getPlainDescription(boolean withCode) {
		// This is fixed text whatever the code, unlike the SDK's per-code messages.
		String description = "语音合成出错";
		if (withCode) {
			description += "(错误码:" + errorCode + ")";
		}
		return description;
	}
}
