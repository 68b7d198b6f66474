/*
 * Places emergency calls and text messages, and starts location lookups, for a given Context. Each
 * constructor resolves the TelephonyManager through getTelephony, which call and sendSms then use.
 * The constructors that take a PhoneStateListener make call register that listener for call-state
 * changes before dialing. A caller sets the numbers with setPhoneList and then runs the public
 * runnable, which waits two seconds and dials through call. sendSms can report the send result
 * through a one-shot broadcast receiver, and it records every message in the sent SMS store.
 */
package com.pelverio.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.pelverio.pelverio.R;
import com.pelverio.pelverio.SosActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * 此类主要用来定位,呼叫提醒,发送短信,呼叫电话
 */
public class SosUtil {
	public static final String PHONE_KEY = "phone_key";
	public static final String SMS_KEY = "sms_key";
	public static int MSG_ADDR_SUCESS_W = 1;
	public static int MSG_ADDR_SUCESS_L = 2;
	private static final String tag = "SosUtil";
	private Context mContext;
	private Handler mHandler;
	private ArrayList<String> phoneArrayList;
	/**
	 * The PendingIntent built in sendSms and the IntentFilter its receiver registers for must
	 * carry this same action string, or the send result never reaches the receiver.
	 */
	private Intent sentIntent = new Intent("SENT_SMS_ACTION");
	public Runnable runnable = new Runnable() // 线程:拨打电话线程
			{
				public void run() {
					// i is local to run, so every run starts again at index 0. An empty list dials
					// nothing, and setPhoneList must have been called before run.
					int i = 0;
					int length = phoneArrayList.size();
					try {
						// If the sleep is interrupted, the stack trace is printed and dialing
						// still goes ahead.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// 只拨打列表中的第一个号码
					if (i < length) {
						String number = phoneArrayList.get(i);
						i++;
						CommonUtil.log(tag, number);
						call(number);
					}
				}
			};
	/**
	 * Static, so all instances share it: the one-argument constructor clears it, the listener
	 * constructors set it, and setFlag overwrites it for every instance.
	 */
	private static boolean flag;
	private PhoneStateListener stateListener;
	private TelephonyManager tManager;
	private ITelephony iTelephony;
	private PendingIntent sentPI;
	private BroadcastReceiver receiver;

	public void setFlag(boolean f) {
		flag = f;
	}

	public SosUtil(Context ctx) {
		mContext = ctx;
		flag = false;
		getTelephony();
	}

	public SosUtil(Context _ctx, PhoneStateListener _listener) {
		mContext = _ctx;
		stateListener = _listener;
		flag = true;
		getTelephony();
	}

	public SosUtil(Context _ctx, Handler _handler, PhoneStateListener _listener) {
		mContext = _ctx;
		mHandler = _handler;
		stateListener = _listener;
		flag = true;
		getTelephony();
	}

	/**
	 * The parameter hides the static field and is passed to LocationUtil unchanged, together with
	 * mHandler, which is null unless the three-argument constructor was used.
	 */
	public void getLocation(int flag) {
		LocationUtil locationUtil = new LocationUtil(mContext, flag, mHandler);
		locationUtil.getPosition();
	}

	private Runnable phoneRunnable = new Runnable() {
		public void run() {
			int phoneStates = tManager.getCallState();
			long startCallingTimes = System.currentTimeMillis();
			Process process = null;
			try {
				process = Runtime.getRuntime().exec(
						"logcat -v time -b radio");
				InputStream inputstream = process.getInputStream();
				InputStreamReader inputstreamreader = new InputStreamReader(
						inputstream);
				BufferedReader bufferedreader = new BufferedReader(
						inputstreamreader);
				long startRingTime = 0;
				boolean startRinged = false;
				boolean startRing = false;
				while (true) {
					String info = bufferedreader.readLine();
					if (info == null)
						break;
					if (phoneStates == TelephonyManager.CALL_STATE_OFFHOOK
							&& tManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)
						break;
					if (System.currentTimeMillis() - startCallingTimes > 1000 * 60 * 3)
						break;
					if (info.contains("GET_CURRENT_CALLS")
							&& info.contains("DIALING")) {
						if (startRing && startRingTime != 0)
							continue;
						startRingTime = System.currentTimeMillis();
						startRing = false;
					} else if (info.contains("GET_CURRENT_CALLS")
							&& info.contains("ALERTING") && !startRinged) {
						long i = System.currentTimeMillis() - startRingTime;
						startRing = true;
						startRinged = (i > 1500 && i < 20000);
					} else if (info.contains("GET_CURRENT_CALLS")
							&& info.contains("ACTIVE") && startRinged) {
						synchronized (SosActivity.class) {
							SosActivity.isPhoneRing = true;
							break;
						}
					}
				}
			} catch (Exception e) {
			}
		}
	};

	public void setPhoneList(ArrayList<String> phoneList) {
		phoneArrayList = phoneList;
	}

	public static boolean isValidMobile(String mobiles) {
		return true;
	}

	/**
	 * Dashes and "+86" are removed before matching, so "133-1234-5678" becomes "13312345678": a 1,
	 * then 33 and one digit, then seven digits, eleven digits in all.
	 */
	public static boolean isCtPhone(Context ctx, String number) {
		String phoneNumber = number.replaceAll("-", "");
		phoneNumber = phoneNumber.replace("+86", "");
		String CT = "^1((33|53|8[09])[0-9]|349)\\d{7}$";
		Pattern p2 = Pattern.compile(CT);
		Matcher m = p2.matcher(phoneNumber);

		return m.matches();

	}

	/**
	 * Only spaces are removed here, not dashes, so call strips the dashes first. The pattern takes
	 * an optional +86, then 1, then 3x, or 5x or 8x with x not 4, then eight digits. matches()
	 * needs the whole string to fit, so "+86 138 0000 0000" passes as "+8613800000000".
	 */
	public static boolean isValidMobileNum(String mobiles) {
		int len = mobiles.length();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			char temp = mobiles.charAt(i);
			if (temp != ' ')
				sb.append(temp);
		}
		String MOBILE = "(\\+86)?1(3[0-9]|5[0-35-9]|8[0-35-9])\\d{8}$";
		Pattern p2 = Pattern.compile(MOBILE);
		Matcher m = p2.matcher(sb.toString());
		return m.matches();
	}

	/**
	 * Strips spaces, then inserts a space at index 3 and at index 8 of the growing buffer, which
	 * turns "13800000000" into "138 0000 0000". The input needs at least eight characters after
	 * stripping; call only passes numbers that isValidMobileNum accepted.
	 */
	private String handleMobole(String number) {
		int len = number.length();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			char temp = number.charAt(i);
			if (temp != ' ')
				sb.append(temp);
		}
		sb.insert(3, ' ');
		sb.insert(8, ' ');
		return sb.toString();
	}

	public void call(String fnumber) {
		if (fnumber == null || fnumber.length() == 0)
			return;
		String number = fnumber.replaceAll("-", "");
		if (isValidMobile(number)) {
			if (isValidMobileNum(number))
				number = handleMobole(number);
			// The listener is registered before the dial intent starts, so it receives the state
			// changes of this call.
			tManager.listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE);
			Intent intent = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:" + number));
			CommonUtil.log(tag, "call:" + number);
			mContext.startActivity(intent);
		} else {
			CommonUtil.showMsg(mContext, "很抱歉，该号码不存在");
		}
	}

	/***
	 * 发送短信
	 *
	 * @param msg
	 * @param fnumber
	 * @param isNeedSentFeedBack
	 */
	public void sendSms(String msg, String fnumber, boolean isNeedSentFeedBack) {
		if (fnumber == null || fnumber.length() == 0)
			return;
		String phoneNumber = fnumber.replaceAll("-", "");
		if (isValidMobile(phoneNumber)) {
			SmsManager smsManager = SmsManager.getDefault();
			if (isNeedSentFeedBack) {
				// Request code 0 and the same action give back the same PendingIntent every time,
				// and the field is overwritten on each send.
				sentPI = PendingIntent.getBroadcast(
						mContext.getApplicationContext(), 0, sentIntent, 0);
				receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context arg0, Intent arg1) {
						// The receiver unregisters itself on the first broadcast. For a message
						// sent in parts, only the first part's result is handled, and only
						// RESULT_OK shows a message.
						mContext.getApplicationContext().unregisterReceiver(this);
						int state = getResultCode();
						switch (state) {
						case Activity.RESULT_OK:
							CommonUtil.showMsg(mContext, "信息已送达...");
							break;
						}
					}
				};
				try {
					mContext.getApplicationContext().registerReceiver(receiver,
							new IntentFilter("SENT_SMS_ACTION"));
				} catch (IllegalArgumentException e) {
					// If registration throws IllegalArgumentException, the receiver is
					// unregistered and registered once more, with no further catch.
					mContext.getApplicationContext().unregisterReceiver(
							receiver);
					mContext.getApplicationContext().registerReceiver(receiver,
							new IntentFilter("SENT_SMS_ACTION"));
				}
			} else {
				sentPI = null;
			}
			Log.d(tag, String.valueOf(tManager.getLine1Number()));
			// 70 characters is the single-message limit for UCS-2 text. Longer text is cut by
			// divideMessage, and each part is sent as its own message carrying the same sentPI.
			if (msg.length() > 70) {
				ArrayList<String> msgs = smsManager.divideMessage(msg);
				for (String msgParts : msgs) {
					smsManager.sendTextMessage(phoneNumber, null, msgParts,
							sentPI, null);
				}
			} else {
				smsManager.sendTextMessage(phoneNumber, null, msg, sentPI, null);
			}
			// 把短信记录写入已发送短信数据库
			final ContentValues values = new ContentValues();
			// One row holds the whole text, even when it went out in parts. Type 2 is the sent box
			// of the SMS provider, and read 0 marks the row unread.
			values.put("date", System.currentTimeMillis());
			values.put("read", 0);
			values.put("type", 2);
			values.put("address", phoneNumber);
			values.put("body", msg);
			mContext.getContentResolver().insert(
					Uri.parse("content://sms/sent"), values);
			CommonUtil.showMsg(mContext,
					mContext.getResources().getString(R.string.sms_hint));
		} else {
			CommonUtil.showMsg(mContext, "很抱歉，该号码不存在");
		}
	}

	public void endCall() {
		// ITelephony.endCall is gone from the framework; the telecom service ends the call now.
		((TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE)).endCall();
	}

	/**
	 * call and sendSms need only tManager. Failures of the reflective getITelephony lookup are
	 * printed and leave iTelephony null.
	 */
	private void getTelephony() {
		tManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		Class<TelephonyManager> c = TelephonyManager.class;
		Method getITelephonyMethod = null;
		try {
			getITelephonyMethod = c.getDeclaredMethod("getITelephony",
					(Class[]) null);
			getITelephonyMethod.setAccessible(true);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		if (getITelephonyMethod != null) try {
			iTelephony = (ITelephony) getITelephonyMethod.invoke(tManager,
					(Object[]) null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	};
}
