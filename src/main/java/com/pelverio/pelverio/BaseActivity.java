/*
 * Common base for the app's screens. onCreate registers the activity with the shared app object,
 * fixes a portrait, title-less window and builds the web server helper and the default preferences
 * that subclasses reach through getters. Helpers show a single blocking progress dialog and toasts
 * and wire the header back button to either finish() or a stored TransitionUtil. Back handling
 * splits on isMainTab: main tabs need two presses within 2000 ms to exit, saving cached lists
 * first, while other screens go back like the header button. onStop registers one shared contacts
 * observer once the app leaves the foreground.
 */
package com.pelverio.pelverio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverio.observer.ContactContentObserver;
import com.pelverio.util.CommonUtil;
import com.pelverio.util.HeadBackUtil;
import com.pelverio.util.TransitionUtil;
import com.pelverio.util.WebServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import org.json.JSONObject;

/**
 * Activity基类
 */
public class BaseActivity extends Activity {
	private static String tag = "BaseActivity";
	/**
	 * 等待框
	 */
	private ProgressDialog Dialog;
	/**
	 * 头部后退
	 */
	protected HeadBackUtil HeadBack;
	/**
	 * 服务
	 */
	private WebServerUtil Webserver;
	/**
	 * 是否主Tab
	 */
	protected boolean isMainTab = false;
	/**
	 * 是否主Tab时的上次返回时间
	 */
	protected long exitTime;
	/**
	 * 进入方
	 */
	protected int activity_from;
	/**
	 * 设置
	 */
	protected SharedPreferences preferences;
	protected Editor editor;
	/**
	 * 方向切换器
	 */
	protected TransitionUtil BackTransition;

	protected pelverioApp App;
	/**
	 * 更多按钮
	 */
	protected TextView moreTextView;
	/**
	 * Opens MoreActivity without finishing the current screen, because IsFinishFrom is false.
	 */
	protected View.OnClickListener moreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			TransitionUtil ts = new TransitionUtil();
			ts.Make(BaseActivity.this, MoreActivity.class);
			ts.IsFinishFrom(false);
			ts.Execute();
		}
	};
	/**
	 * 监听ContentObserver
	 */
	protected ContactContentObserver Observer;

	/**
	 * 显示等待框
	 *
	 * @param message
	 */
	public void ProgressDialog(String message) {
		// Each call replaces the stored dialog, so DismissProgressDialog acts only on the most
		// recent one.
		Dialog = new ProgressDialog(this);
		Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		Dialog.setMessage(message);
		Dialog.setCancelable(false);
		Dialog.show();
	}

	/**
	 * 取消等待框
	 */
	public void DismissProgressDialog() {
		// The null check lets dismiss be called before any dialog was ever shown.
		if (Dialog != null) {
			Dialog.dismiss();
		}
	}

	/**
	 * 获得WebServcie服务
	 *
	 * @return WebServerUtil
	 */
	public WebServerUtil GetWebServer() {
		// Built in onCreate, so this returns null if called before super.onCreate has run.
		return Webserver;
	}

	/**
	 * 获得Preferences
	 *
	 * @return SharedPreferences
	 */
	public SharedPreferences GetPreferences() {
		return preferences;
	}

	/**
	 * 获得Editor
	 *
	 * @return Editor
	 */
	public Editor GetEditor() {
		// Returns a new editor on each call; changes only persist once the caller commits or
		// applies them.
		return preferences.edit();
	}

	/**
	 * 设置BackTransition
	 *
	 * @param ts
	 */
	public void SetBackTransition(TransitionUtil ts) {
		BackTransition = ts;
	}

	/**
	 * 设置该Activity为主Tab
	 *
	 * @param from
	 */
	public void SetMainTab(int from) {
		// Must run after setContentView, because it looks up head_more in the loaded layout; it
		// also routes back presses through ExitApp.
		isMainTab = true;
		activity_from = from;
		moreTextView = (TextView) findViewById(R.id.head_more);
		moreTextView.setOnClickListener(moreClickListener);
		moreTextView.setVisibility(View.VISIBLE);
	}

	/**
	 * 获得HeadBack(默认后退)
	 *
	 * @param StringID
	 */
	public void GetHeadBack(int StringID) {
		HeadBack = new HeadBackUtil(this);
		HeadBack.init(StringID);
		HeadBack.setBackPath(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only this int-title variant clears isHomePress; the String-title variant does
				// not.
				pelverioApp.isHomePress = false;
				HeadBack.parent.finish();
			}
		});
	}

	/**
	 * 获得HeadBack(默认后退)
	 *
	 * @param title
	 */
	public void GetHeadBack(String title) {
		HeadBack = new HeadBackUtil(this);
		HeadBack.init(title);
		HeadBack.setBackPath(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				HeadBack.parent.finish();
			}
		});
	}

	/**
	 * 获得HeadBack(自定义后退)
	 *
	 * @param StringID
	 * @param ts
	 */
	public void GetHeadBack(int StringID, TransitionUtil ts) {
		// Storing the transition here makes the hardware back key in onBackPressed run the same
		// transition as the header button.
		BackTransition = ts;
		HeadBack = new HeadBackUtil(this);
		HeadBack.init(StringID);
		HeadBack.setBackPath(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				BackTransition.Execute();
			}
		});
	}

	/**
	 * 获得HeadBack(自定义后退)
	 *
	 * @param title
	 * @param ts
	 */
	public void GetHeadBack(String title, TransitionUtil ts) {
		BackTransition = ts;
		HeadBack = new HeadBackUtil(this);
		HeadBack.init(title);
		HeadBack.setBackPath(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				BackTransition.Execute();
			}
		});
	}

	/**
	 * Toast消息
	 *
	 * @param StringID
	 */
	public void ShowMessage(int StringID) {
		String Message = getResources().getString(StringID);
		Toast.makeText(this, Message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Toast消息
	 *
	 * @param message
	 */
	public void ShowMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Back
	 */
	public void Back() {
		// Mirrors the non-main-tab branch of onBackPressed.
		if (BackTransition == null) {
			this.finish();
		} else {
			BackTransition.Execute();
		}
	}

	/**
	 * Exit App
	 *
	 * @return 是否已退出
	 */
	private boolean ExitApp() {
		boolean status = false;
		// exitTime starts at 0, so the first press always shows the hint. For example, a press at
		// 10000 ms records the time, and a press at 11500 ms differs by 1500 ≤ 2000 and exits.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			ShowMessage(R.string.exit);
			exitTime = System.currentTimeMillis();
		} else {
			// 退出前缓存
			Editor editor = GetPreferences().edit();
			if (pelverioApp.allMap.size() != 0) {
				// Each list type is stored as its maps turned into JSON objects, each followed by
				// a comma. For example, two maps under key 3 become "{...},{...}," in "lastList3".
				Iterator<Entry<Integer, ArrayList<HashMap<String, String>>>> iter = pelverioApp.allMap.entrySet().iterator();
				while (iter.hasNext()) {
					Entry<Integer, ArrayList<HashMap<String, String>>> entry = iter.next();
					StringBuilder builder = new StringBuilder();
					ArrayList<HashMap<String, String>> cur_list = entry.getValue();
					int type = entry.getKey();
					for (HashMap<String, String> map : cur_list) {
						JSONObject object = new JSONObject(map);
						builder.append(object.toString());
						builder.append(",");
					}
					editor.putString("lastList" + type, builder.toString());
				}
			}
			if (pelverioApp.NewsContent != null) {
				editor.putString("home_news_list", pelverioApp.NewsContent.toString());
			}
			if (pelverioApp.WeatherContent != null) {
				editor.putString("weather_content", pelverioApp.WeatherContent.toString());
			}

			// commit writes synchronously, so the cache is saved before App.exit runs.
			editor.commit();
			App.removeActivity(this);
			App.exit(0);
			status = true;
		}
		return status;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before any setContentView, which subclasses call after
		// this super.onCreate returns.
		App = pelverioApp.getInstance();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Webserver = new WebServerUtil(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		App.addActivity(this);
	}

	@Override
	public void onBackPressed() {
		pelverioApp.isHomePress = false;
		if (isMainTab) {
			if (ExitApp()) {
				// The system back action runs only when ExitApp reports an exit; the first press
				// is consumed by the hint.
				super.onBackPressed();
			}
		} else {
			if (BackTransition == null) {
				this.finish();
			} else {
				BackTransition.Execute();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Removes this screen from the app's list of activities that addActivity registered in
		// onCreate.
		App.removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		/**
		 * ContentObserver
		 */
		if (!CommonUtil.isAppOnForeground(this) && !App.GetObserverRegister()) {
			App.SetObserverRegister(true);
			CommonUtil.log(tag, "注册Observer");
			Observer = new ContactContentObserver(new Handler(), App);
			getContentResolver().registerContentObserver(RawContacts.CONTENT_URI, false, Observer);
		}
	}
}
