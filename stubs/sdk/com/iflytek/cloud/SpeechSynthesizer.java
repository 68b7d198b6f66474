// Stand-in for the speech SDK's synthesizer, working through Android's own TextToSpeech.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;

/**
 * Speaks one text at a time through TextToSpeech. TextToSpeech cannot pause, so a pause stops it
 * and keeps the text from the last spoken range on; a resume speaks that rest.
 */
public class SpeechSynthesizer {
	/** startSpeaking 的文本为空 */
	private static final int ERROR_NULL_TEXT = 20001;

	private TextToSpeech mTts;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private HashMap<String, String> mParams = new HashMap<String, String>();
	private SynthesizerListener mListener;
	private String mText;
	/** 当前朗读段在 mText 中的起点 */
	private int mFrom;
	/** 已朗读到的位置 */
	private int mPos;
	/** 当前朗读段的 id; 暂停或停止后为 null, 旧段的回调被忽略 */
	private String mUtterance;
	private int mCount;
	/** 当前朗读段是暂停后的续读 */
	private boolean mResumed;

	private SpeechSynthesizer(Context context, final InitListener listener) {
		mTts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (listener != null) {
					listener.onInit(status);
				}
			}
		});
		// Only begin, resume, pause and completion are reported here: onBufferProgress,
		// onSpeakProgress and onEvent are never called, whereas the SDK's synthesizer reports
		// buffering and speaking progress.
		mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(final String utteranceId) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!utteranceId.equals(mUtterance)) {
							return;
						}
						if (mResumed) {
							mListener.onSpeakResumed();
						} else {
							mListener.onSpeakBegin();
						}
					}
				});
			}

			@Override
			public void onRangeStart(final String utteranceId, final int start, int end, int frame) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (utteranceId.equals(mUtterance)) {
							mPos = mFrom + start;
						}
					}
				});
			}

			@Override
			public void onDone(String utteranceId) {
				complete(utteranceId, null);
			}

			@Override
			public void onError(String utteranceId) {
				complete(utteranceId, new SpeechError(TextToSpeech.ERROR));
			}

			@Override
			public void onError(String utteranceId, int errorCode) {
				complete(utteranceId, new SpeechError(errorCode));
			}
		});
	}

	public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
		return new SpeechSynthesizer(context, listener);
	}

	/**
	 * Kept for the next startSpeaking; "speed" and "pitch" (0-100, 50 is normal) are used.
	 */
	public boolean setParameter(String key, String value) {
		// Every key is stored and true is always returned, but only speed and pitch take effect,
		// while the SDK's synthesizer also applies keys such as volume and voice_name.
		mParams.put(key, value);
		return true;
	}

	/**
	 * Returns 0, or a non-zero error code when text is null.
	 */
	public int startSpeaking(String text, SynthesizerListener listener) {
		if (text == null) {
			return ERROR_NULL_TEXT;
		}
		if (mParams.get("speed") != null) {
			mTts.setSpeechRate(Integer.parseInt(mParams.get("speed")) / 50f);
		}
		if (mParams.get("pitch") != null) {
			mTts.setPitch(Integer.parseInt(mParams.get("pitch")) / 50f);
		}
		mListener = listener;
		mText = text;
		mFrom = 0;
		mResumed = false;
		speak();
		return 0;
	}

	public void pauseSpeaking() {
		if (mUtterance == null) {
			return;
		}
		mUtterance = null;
		mTts.stop();
		mFrom = mPos;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onSpeakPaused();
			}
		});
	}

	public void resumeSpeaking() {
		if (mUtterance != null || mText == null) {
			return;
		}
		mResumed = true;
		speak();
	}

	public void stopSpeaking() {
		mUtterance = null;
		mText = null;
		mTts.stop();
	}

	public boolean destroy() {
		stopSpeaking();
		mTts.shutdown();
		return true;
	}

	/** 从 mFrom 起朗读 mText */
	private void speak() {
		mPos = mFrom;
		mUtterance = "utterance" + (++mCount);
		mTts.speak(mText.substring(mFrom), TextToSpeech.QUEUE_FLUSH, null, mUtterance);
	}

	private void complete(final String utteranceId, final SpeechError error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!utteranceId.equals(mUtterance)) {
					return;
				}
				mUtterance = null;
				mText = null;
				mListener.onCompleted(error);
			}
		});
	}
}
