/*
 * Runs an emergency alert: a dial spins while the device location is requested, then an alarm
 * plays, and ten seconds later the stored number is called and sent a text containing the
 * location. init starts the dial and handleSos asks SosUtil for the location. SosUtil's reply
 * reaches mHandler, which chooses the location text, checks that a number is stored and schedules
 * callAndMsgRunnable. Without a stored number the user is sent to SmsSetActivity to enter one. The
 * cancel button, or leaving the screen, stops the pending call, the sound and the dial.
 */
package com.pelverio.pelverio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelverio.util.CommonUtil;
import com.pelverio.util.DbHelper;
import com.pelverio.util.LocationUtil;
import com.pelverio.util.SosUtil;

import java.util.ArrayList;

public class SosActivity extends BaseActivity {
	private DbHelper helper;
	private Button cancelButton;
	private SosUtil sosUtil;
	private ArrayList<String> phoneArrayList;
	private static final int STOP=100;
	private static final int START=101;
	private static Bitmap imageOriginal;
	private static Matrix matrix;
	private ImageView dialer;
	private int progress;
	public SoundPool pool;
	public int streamId;
	public static boolean isPhoneRing;
	private String numString,location;
	public static final String ISSOS = "issos";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sos);
		isPhoneRing=false;
		init();
		handleSos();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A text deferred by callAndMsgRunnable is sent here; the flag is cleared and committed
		// before sending, so a later resume does not send the same text again.
		boolean shouldSendSms=preferences.getBoolean("shouldSms", false);
		if(shouldSendSms){
			SharedPreferences.Editor editor=preferences.edit();
			editor.putBoolean("shouldSms", false);
			editor.commit();
			String smsString=preferences.getString("sms_key", getResources().getString(R.string.sms_msg));
			String locationLabel=getResources().getString(R.string.sms_h);
			// The fallback content carries only the message and the label, with no location.
			sosUtil.sendSms(preferences.getString("shouldSmsContent", smsString+locationLabel),
					preferences.getString("shouldSmsNum", ""), true);
		}
	}
	
	private Runnable callAndMsgRunnable=new Runnable() {
		public void run() {
			String smsString=preferences.getString("sms_key", getResources().getString(R.string.sms_msg));
			String locationLabel=getResources().getString(R.string.sms_h);
			phoneArrayList.add(numString);
			// For numbers that SosUtil.isCtPhone accepts, the content and number are saved under
			// the shouldSms keys instead of being sent now.
			if(SosUtil.isCtPhone(getApplicationContext(), numString)){
				// the message is sent from onResume once the call has ended
				sosUtil.setFlag(false);
				sosUtil.call(numString);
				SharedPreferences.Editor editor=preferences.edit();
				editor.putBoolean("shouldSms", true);
				editor.putString("shouldSmsNum", numString);
				editor.putString("shouldSmsContent", smsString+locationLabel+location);
				editor.commit();				
			}else{
				// For other numbers, the phone list is handed to SosUtil first and the text goes
				// out right after the call is placed.
				sosUtil.setPhoneList(phoneArrayList);
				sosUtil.call(numString);
				sosUtil.sendSms(smsString+locationLabel+location, numString, true);
			}
			isPhoneRing=false;
		}
	};

	private void handleSos() {
		phoneArrayList=new ArrayList<String>();
		// SosUtil reports results to mHandler and receives StateListener for call-state changes.
		sosUtil=new SosUtil(this,mHandler,new StateListener());
		sosUtil.getLocation(SosUtil.MSG_ADDR_SUCESS_L);
	}

	private void init() {
		progress=0;
		helper=new DbHelper(this);
		helper.open();
		// Allows up to three streams on the alarm audio stream; the last argument is the source
		// quality.
		pool = new SoundPool(3, AudioManager.STREAM_ALARM, 5);
		cancelButton=(Button) findViewById(R.id.sos_cancel);
		cancelButton.setOnClickListener(cancelClickListener);
		
		// The bitmap and matrix are static and shared by all instances, so the bitmap is decoded
		// once and the matrix is reset when reused.
		if (imageOriginal == null) {
			imageOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.lock_sos_circle);
		}
		if(matrix==null){
			matrix = new Matrix();
		}else{
			matrix.reset();
		}
		
		dialer=(ImageView) findViewById(R.id.sos_circle);
		
		// This first START message begins the dial rotation, which then repeats itself.
		mHandler.sendEmptyMessage(START);
	}
	
	/**
	 * STOP halts the alarm and START advances the dial. Any other message is a location result
	 * carrying a Bundle in obj; one that arrives after the screen was left is dropped.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what==STOP){
				if(pool!=null){
					pool.stop(streamId);
				}
			}else if(msg.what==START){
				// rotate the dial by 30 degrees every 100 ms
				dialer.clearAnimation();
				float fromDegrees=progress,toDegrees=progress+30;
				RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees, 
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				// setFillAfter keeps the dial at toDegrees, so the next step continues from that
				// angle.
				animation.setFillAfter(true);
				LinearInterpolator lin = new LinearInterpolator();
				animation.setInterpolator(lin);
				dialer.setAnimation(animation);
				animation.start();
				progress=progress+30;
				// Wrapping at 360 keeps progress between 0 and 330; for example 330 becomes 360
				// and then 0, which is the same orientation.
				if(progress==360){
					progress=0;
				}
				mHandler.sendEmptyMessageDelayed(START, 100);
			}else if(!isFinishing()){
				Bundle mBundle =(Bundle) msg.obj;
				String errorString=mBundle.getString(LocationUtil.locationError);
				if(errorString==null){
					location=mBundle.getString(LocationUtil.weatherResult);
				}else{
					Toast.makeText(SosActivity.this, errorString, Toast.LENGTH_LONG).show();
				}
				
				// location stays null after an error or a missing result; in that case the last
				// stored location, or the net_error text, is used.
				if(location==null){
					location=preferences.getString("location", getResources().getString(R.string.net_error));
				}
				
				numString=preferences.getString("phone_key", "");
				if(numString.length()!=0){
					// The alarm starts once loading completes; play runs it at full volume and
					// loops it 900 more times.
					pool.load(SosActivity.this, R.raw.alarm, 1);
					SoundPool.OnLoadCompleteListener listener = new SoundPool.OnLoadCompleteListener() {
						public void onLoadComplete(SoundPool soundPool, int sampleId,
								int status) {
							streamId = pool.play(sampleId, 1, 1, 1, 900, 1);
						}
					};
					pool.setOnLoadCompleteListener(listener);
					// The call and the text follow 10 s later unless cancel removes this callback
					// first.
					mHandler.postDelayed(callAndMsgRunnable, 10000);
				}else{
					// With no number stored, the user is sent to set one, and the issos extra
					// makes that screen return here.
					CommonUtil.showMsg(SosActivity.this, getResources().getString(R.string.set_hint));
					Intent mIntent=new Intent(SosActivity.this,SmsSetActivity.class);
					mIntent.putExtra(ISSOS, true);
					startActivity(mIntent);
					finish();
				}
			}
		};
	};
	
	private View.OnClickListener cancelClickListener=new View.OnClickListener() {
		public void onClick(View v) {
			// Removing the pending runnable means no call or text is made after cancelling.
			mHandler.removeCallbacks(callAndMsgRunnable);
			if(pool!=null){
				pool.stop(streamId);
				pool.release();
			}
			pelverioApp.getInstance().removeActivity(SosActivity.this);
			Intent mIntent=new Intent(SosActivity.this,MainTabActivity.class);
			mIntent.putExtra("back_tag", 3);
			startActivity(mIntent);
			finish();
		}
	};
	
	protected void onDestroy() {
		// 离开后不再拨号、发短信，表盘也不再转
		mHandler.removeCallbacksAndMessages(null);
		if(pool!=null){
			pool.stop(streamId);
			pool.release();
		}
		if(helper!=null&&helper.isOpen()){
			helper.close();
		}
		dialer.clearAnimation();
		super.onDestroy();
	}

	private class StateListener extends PhoneStateListener{
		public void onCallStateChanged(int state, String incomingNumber) {
			switch(state){			
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// While a call is active the alarm is paused, and it resumes when the line goes
				// idle.
				pool.autoPause();
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				if(!isPhoneRing&&pool!=null){
					pool.autoResume();
				}
				break;		
			}
		    super.onCallStateChanged(state, incomingNumber);
		}		
	}
}
