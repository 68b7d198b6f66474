/*
 * Shows one news article fetched by its ID and can read its text aloud with the iFlytek speech
 * synthesizer. AsyncGetNews fills the title and source line, then stores the extracted paragraph
 * text in content, which the play button later speaks. isPlay tracks idle, paused and playing; the
 * click listener moves between these states, and the synthesizer listener returns to idle when
 * speech ends. When the speech service is missing, ApkInstaller receives mHandler, and message 2
 * on that handler restarts speech on the local engine.
 */
package com.pelverio.pelverio;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.pelverio.util.ApkInstaller;
import com.pelverio.util.CommonUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.unbescape.html.HtmlEscape;

public class NewsItemActivity extends BaseActivity {
	 public static final int[] valueStrings = new int[] { 1, 2, 3, 4, 5, 6, 7, 0 };
	private TextView titleTextView, timeTextView;
	private String content;
	private String idString;
	private static String Tag = "NewsItemActivity";
	private TextView mTextView;
	private ImageView playImageView;
	private int isPlay = 0;			//音频状态，0-->未播放； 1-->暂停；2-->播放中
	/**
	 * Used only when the engine is cloud; the local branch of setParam clears the voice name.
	 */
	private String voicer = "vixq";
    /**
     * Starts as cloud and becomes local after a click with the service installed or after message
     * 2; nothing sets it back to cloud.
     */
    private String mEngineType = "cloud";
	private SpeechSynthesizer mTts;
	ApkInstaller mInstaller;
	private Toast mToast;
	/**
	 * Message 2 switches to the local engine and starts speaking content. A non-zero start code
	 * leaves the switch before isPlay changes, and code 21001 hands off to the installer again.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int code = 0;
			switch (msg.what) {
			case 2:
				mEngineType = "local";
				showTip("正在获取语音");
				setParam();
				code = mTts.startSpeaking(content, mTtsListener);//点击音响后如果一直没反应，先查看错误码、
				if (code != 0) {
	                if(code == 21001){
						//未安装则跳转到提示安装页面
						mInstaller.install(mHandler);
					}else {
						showTip("语音合成失败,错误码: " + code);
	            	}
	                break;
	             } 
				isPlay = 2;
				playImageView.setImageResource(R.drawable.pause);
				break;

			default:
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_item);
		GetHeadBack(R.string.news);
		init();
	}
	
	/**
	 * 初始化
	 */
	private void init(){
		// One Toast is reused, so each tip replaces the text already showing.
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		Intent mIntent = getIntent();
		timeTextView = (TextView) findViewById(R.id.news_time);
		titleTextView = (TextView) findViewById(R.id.news_title);
		playImageView = (ImageView) findViewById(R.id.news_item_play);
		playImageView.setOnClickListener(playClickListener);
		mTextView = (TextView) findViewById(R.id.content);
		// The id extra must parse as an integer, since AsyncGetNews passes it through
		// Integer.valueOf.
		idString = mIntent.getStringExtra("id");
		new AsyncGetNews().execute();
		// Created after the fetch starts; onDestroy stops and destroys it.
		mTts = SpeechSynthesizer.createSynthesizer(this, null);
        mInstaller = new ApkInstaller(this) ;
	}
	
	@Override
		protected void onDestroy() {
			mTts.stopSpeaking();
			mTts.destroy();
			super.onDestroy();
		}
	
	private View.OnClickListener playClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(isPlay == 0){
				int code = 0;
				// A missing service starts the installer but still tries to speak with the current
				// engine, while an installed service switches to local.
				if (!SpeechUtility.getUtility().checkServiceInstalled()) {
					//未安装则跳转到提示安装页面
					mInstaller.install(mHandler);
                }else {
            		mEngineType = "local";
            	}
				showTip("正在获取语音");
				setParam();
				CommonUtil.log(Tag, content);
				code = mTts.startSpeaking(content, mTtsListener);
				if (code != 0) {
	                // Code 21001 goes to the installer. Any other non-zero code is shown as a tip.
	                // Either way nothing plays, so the state stays idle.
	                if(code == 21001){
						//未安装则跳转到提示安装页面
						mInstaller.install(mHandler);
					}else {
						showTip("语音合成失败,错误码: " + code);
	            	}
	                return;
	             } 
				// Only a zero start code marks playback as running and changes the icon to pause.
				isPlay = 2;
				playImageView.setImageResource(R.drawable.pause);
				
			}else if(isPlay == 1){
				isPlay = 2;
				mTts.resumeSpeaking();
				playImageView.setImageResource(R.drawable.pause);
			}else {
				isPlay = 1;
				mTts.pauseSpeaking();
				playImageView.setImageResource(R.drawable.play);
			}
			
		}
	};
	private SynthesizerListener mTtsListener = new SynthesizerListener() {
		
		@Override
		public void onSpeakResumed() {
			
		}
		
		@Override
		public void onSpeakProgress(int arg0, int arg1, int arg2) {
			
		}
		
		@Override
		public void onSpeakPaused() {
			
		}
		
		@Override
		public void onSpeakBegin() {
			showTip("开始播放");
		}
		
		@Override
		public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {
			
		}
		
		// Runs when speech ends, with or without an error; either way the state returns to idle,
		// so the next click speaks content from the start.
		@Override
		public void onCompleted(SpeechError error) {
			isPlay = 0;
			playImageView.setImageResource(R.drawable.play);
			if (error == null) {
				showTip("播放完成");
			} else {
				showTip(error.getPlainDescription(true));
			}
			
		}
		
		@Override
		public void onBufferProgress(int arg0, int arg1, int arg2, String arg3) {
			
		}
	};

	/**
	 * 从服务器获取新闻
	 */
	class AsyncGetNews extends AsyncTask<Integer, Integer , String>{
		
		@Override
		protected void onPreExecute() {
			ProgressDialog("正在获取新闻详情");
		}
		
		@Override
		protected String doInBackground(Integer... params) {
			// The result is checked below against the markers NET_Err and NET_Fail, and anything
			// else is parsed as the article JSON.
			return GetWebServer().GetNews(Integer.valueOf(idString));
		}
		
		@Override
		protected void onPostExecute(String result) {
			DismissProgressDialog();
			if(result.equals("NET_Err")){
				ShowMessage(R.string.net_err);
			}else if(result.equals("NET_Fail")){
				ShowMessage(R.string.net_fail);
			}else{
				CommonUtil.log(Tag, result);
				try {
					JSONObject resultObj = new JSONObject(result);
					String titleString = resultObj.getString("Title");
					String createTime = resultObj.getString("CreateTime");
					String Newscontent = resultObj.getString("Content");
					// Newlines are removed first, so the only line breaks in content are the ones
					// added after each paragraph.
					String flatContent = Newscontent.replaceAll("\n", "");
					titleTextView.setText(titleString);
					// Joins Source, five spaces and CreateTime up to its first space.
					String str = resultObj.getString("Source")+"     "+createTime.substring(0, createTime.indexOf(" "));
					timeTextView.setText(str);
					StringBuffer stringBuffer = new StringBuffer();
					// Case-insensitive and dot-matches-newline, the pattern lazily takes the text
					// between each opening and closing p tag, so each paragraph matches on its own
					// and text outside paragraphs is dropped.
					Pattern p = Pattern.compile("(?is)(?<=<[p|P]>).*?(?=</[p|P]>)");  
					Matcher matcher = p.matcher(flatContent);  
					while (matcher.find()) {  
					    // Each paragraph is indented by two full-width spaces and ended with a
					    // newline. For <p>A &amp; B</p><p>C</p>, the buffer holds "A &amp; B" and
					    // "C" on two indented lines, and unescaping then turns &amp; into &.
					    stringBuffer.append("　　");
					    stringBuffer.append(matcher.group(0));
					    stringBuffer.append("\n");
					}
					// Only HTML entities are decoded; any tags inside a paragraph stay in the text
					// that is shown and spoken.
					content = HtmlEscape.unescapeHtml(stringBuffer.toString());
					mTextView.setText(content);
				} catch (JSONException e) {
					CommonUtil.log(Tag, e.getMessage());
					ShowMessage(R.string.net_fail);
				}
			}
		}
		
	}
	
	/**
	 * Posts to the UI thread, so it can be called from any thread.
	 */
	private void showTip (final String str) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mToast.setText(str);
				mToast.show();
			}
		});
	}
	/**
	 * 参数设置
	 */
	private void setParam(){
			// 根据合成引擎设置相应参数
			if(mEngineType.equals("cloud")) {
				mTts.setParameter("engine_type", "cloud");
				// 设置在线合成发音人
				mTts.setParameter("voice_name",voicer);
			}else {
				// The local branch clears the voice name and shows a short notice each time it is
				// applied.
				mTts.setParameter("engine_type", "local");
				// 本地合成发音人设为空
				mTts.setParameter("voice_name","");
				CommonUtil.showMsg(NewsItemActivity.this, "本地");
			}
				//设置合成语速
				mTts.setParameter("speed","50");
				//设置合成音调
				mTts.setParameter("pitch","50");
				//设置合成音量
				mTts.setParameter("volume","100");
				//设置播放器音频流类型
				mTts.setParameter("stream_type","3");
		}
}
