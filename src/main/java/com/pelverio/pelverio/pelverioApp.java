/*
 * Application subclass that holds process-wide state. At startup it restores cached news and
 * weather JSON from the default SharedPreferences. It also keeps a few static flags with instance
 * getters and setters, and a list of open activities that exit finishes before ending the process.
 * Activities register themselves through getInstance().addActivity.
 */
package com.pelverio.pelverio;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.iflytek.cloud.SpeechUtility;
import com.pelverio.util.CommonUtil;
import com.pelverio.util.CustomException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class pelverioApp extends Application {

	// 标记当前按下的a选项卡
	private static int MainTabIndex = -1;
	private static boolean ContactUpdate = true;
	private static boolean ObserverRegister = false;

	/** 存放所有天气信息 */
	public static HashMap<String, Object> weatherHashMap = new HashMap<String, Object>();
	
	public static HashMap<Integer, ArrayList<HashMap<String, String>>> allMap = new HashMap<Integer, ArrayList<HashMap<String,String>>>();
	
	/** 是否首次 */
	public static boolean isFirst = true;

	public static JSONArray NewsContent; // 快讯
	public static JSONObject WeatherContent; // 天气
	public static boolean isHomePress;

	private static pelverioApp instance;
	private static boolean isExit = false; // 判断是否退出程序

	private LinkedList<Activity> mList = new LinkedList<Activity>(); //定义一个闭合容器，好管理Activity对象

	
	@Override
	public void onCreate() {
		super.onCreate();
		SpeechUtility
				.createUtility(getApplicationContext(), "appid=YOUR_APP_ID");
		// 捕获异常
		CustomException customException = CustomException.getInstance();
		customException.init(getApplicationContext());
		// 初始化快讯和天气
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String NewsContentString = preferences.getString("home_news_list", "");
		String WeatherContentString = preferences.getString("weather_content",
				"");
		// Both values are parsed only when cached news exists. A JSONException is logged; because
		// news is parsed first, a bad weather string leaves NewsContent set but WeatherContent
		// null.
		if (NewsContentString.length() > 0) {

			try {
				NewsContent = new JSONArray(NewsContentString);
				WeatherContent = new JSONObject(WeatherContentString);
			} catch (JSONException e) {
				CommonUtil.log(e.getMessage());
			}
		}
	}

	/**
	 * Lazily creates one instance on the first call; synchronized so two threads cannot both
	 * create it. The activity list lives in that instance, so all add, remove and exit calls must
	 * go through it.
	 */
	public static synchronized pelverioApp getInstance() {
		if (instance == null) {
			instance = new pelverioApp();
		}
		return instance;
	}

	
	//增加Activity对象
	public void addActivity(Activity activity) {
		mList.add(activity);
	}

	//删除Activity对象
	public void removeActivity(Activity activity) {
		mList.remove(activity);
	}
	// 完全退出
	public void exit(int status) {
		// isExit is never reset, so only the first call finishes activities. System.exit sits in
		// finally, so the process ends even if finishing an activity throws.
		if (!isExit) {
			isExit = true;
			try {
				for (Activity activity : mList) {
					if (activity != null)
						activity.finish();
				}
				mList.clear();
			} catch (Exception e) {
				CommonUtil.log(e.getMessage());
			} finally {
				System.exit(status);
			}
		}
	}
	public boolean GetObserverRegister() {
		return ObserverRegister;
	}

	public void SetObserverRegister(boolean value) {
		ObserverRegister = value;
	}

	public boolean GetContactUpdate() {
		return ContactUpdate;
	}

	public void SetContactUpdate(boolean value) {
		ContactUpdate = value;
	}

	public int GetMainTabIndex() {
		return MainTabIndex;
	}

	public void SetMainTabIndex(int value) {
		MainTabIndex = value;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}

}
