/*
 * Shows the home screen: today's day of month and weekday, the current weather with an icon, and a
 * short news list. onCreate resets the flags and calls initViews, which wires the click listeners
 * and then runs SetWeek, SetWeather and SetNews in that order. SetWeek must run first, because it
 * sets needupdate, weekStrings and day_of_week, which the other two read. Weather and news are
 * cached in static pelverioApp fields and fetched again by AsyncTasks when the stored day key
 * changes or a cache is null. When no city is saved, a location lookup runs first and its result
 * reaches mHandler, which then starts the weather fetch.
 */
package com.pelverio.pelverio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelverio.util.CommonUtil;
import com.pelverio.util.LocationUtil;
import com.pelverio.util.SosUtil;
import com.pelverio.util.TransitionUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity 
{
	private static String Tag = "HomeActivity";//log tag
	private LinearLayout dateLayout;
	private ImageView weatherImageView;
	private ListView newsListView;
	private ArrayList<HashMap<String, String>> newsList;
	private TextView headTextView, dateTextView, weekTextView, typeTextView;
	/**
	 * Time.weekDay, where 0 is Sunday; it indexes weekStrings both here and in fillWeatherData.
	 */
	private int day_of_week;
	/**
	 * Static and filled in SetWeek; fillWeatherData reads it, so SetWeek must have run before any
	 * weather data is parsed.
	 */
	private static String[] weekStrings;
	
	public static String id;
	/**
	 * Rebuilt by each fillList call, holding one news ID per list row in row order.
	 */
	public static ArrayList<String> idList;
	private boolean isJump;//是否跳转 weatherActivity.
	private boolean needupdate;//首页是否需要更新。
	/**
	 * Index into both weatherTypeStrings and imgs; when no weather text matches, it keeps its last
	 * value, which starts at 0.
	 */
	private static int type;//天气类型
	//weather_key
	public static String[] weather_key = {"addr","week","type","temp","cur_type"};
	public static String WEATHER_DATA = "weather_data";
	//新闻列表的数据键
	public static String[] key = { "title" };
	public static String[] weatherTypeStrings;
	/**
	 * Icons line up one to one with the weather_type string array, so a single index picks both
	 * the label and its picture.
	 */
	public static int[] imgs = 
		{ R.drawable.small_weather_0,R.drawable.small_weather_1,R.drawable.small_weather_2,
		  R.drawable.small_weather_3,R.drawable.small_weather_4,R.drawable.small_weather_5,
		  R.drawable.small_weather_6,R.drawable.small_weather_7,R.drawable.small_weather_8,
		  R.drawable.small_weather_9,R.drawable.small_weather_10,R.drawable.small_weather_11,
		  R.drawable.small_weather_12,R.drawable.small_weather_13,R.drawable.small_weather_14,
		  R.drawable.small_weather_15,R.drawable.small_weather_16,R.drawable.small_weather_17,
		  R.drawable.small_weather_18,R.drawable.small_weather_19,R.drawable.small_weather_20,
		  R.drawable.small_weather_21,R.drawable.small_weather_22,R.drawable.small_weather_23,
		  R.drawable.small_weather_24,R.drawable.small_weather_25,R.drawable.small_weather_26,
		  R.drawable.small_weather_27,R.drawable.small_weather_28,R.drawable.small_weather_29,
		  R.drawable.small_weather_30,R.drawable.small_weather_31,R.drawable.small_weather_32,
		  R.drawable.small_weather_33};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		SetMainTab(3);
		// Both flags are cleared before initViews, because SetWeek may set needupdate and the
		// weather click may set isJump.
		isJump = false;
		needupdate = false;
		initViews();
	}
	
	private void initViews()
	{
		headTextView = (TextView) findViewById(R.id.head_title);
		headTextView.setText(getResources().getString(R.string.home));
		typeTextView = (TextView) findViewById(R.id.w_type);
		weatherImageView = (ImageView) findViewById(R.id.home_weather);
		newsListView = (ListView) findViewById(R.id.home_list);
		dateLayout = (LinearLayout) findViewById(R.id.home_date_wrap);
		dateLayout.setOnClickListener(dateClickListener);
		weatherImageView.setOnClickListener(weatherClickListener);
		findViewById(R.id.home_t).setOnClickListener(newsClickListener);
		weatherTypeStrings = getResources().getStringArray(R.array.weather_type);
		// SetWeek has to come first: it decides needupdate and loads weekStrings before SetWeather
		// and SetNews use them.
		SetWeek();
		SetWeather();
		SetNews();
	}
	
	private void SetWeek()
	{
		weekStrings = getResources().getStringArray(R.array.week);
		// Always uses the Asia/Shanghai zone, whatever zone the device is set to.
		Time time = new Time("Asia/Shanghai"); 
		time.setToNow();
		// The day key joins year, zero-based month and day with no separators; it is compared only
		// with the previous stored key.
		String dateString = String.valueOf(time.year) + String.valueOf(time.month) + String.valueOf(time.monthDay);
		String updatedate = GetPreferences().getString("updatedate", "");
		// On first run the stored default is empty, so it never matches; needupdate becomes true
		// and the key is saved.
		if(!updatedate.equals(dateString))
		{
			needupdate = true;
			SharedPreferences.Editor editor = GetPreferences().edit();
			editor.putString("updatedate", dateString);
			editor.commit();
		}
		int day = time.monthDay;
		day_of_week = time.weekDay;
		dateTextView = (TextView) findViewById(R.id.home_date);
		dateTextView.setText(String.valueOf(day));
		
		weekTextView = (TextView) findViewById(R.id.home_week);
		weekTextView.setText(weekStrings[day_of_week]);
	}
	
	private void SetWeather()
	{
		// Fetches when the day has changed or nothing is cached; otherwise it redraws from the
		// cached JSON without any network call.
		if(needupdate || pelverioApp.WeatherContent == null)
		{
			String city = GetPreferences().getString("city", "");
			// With no saved city, the location lookup runs first and mHandler starts
			// AsyncGetWeather once a location arrives.
			if(city.equals(""))
			{
				LocationUtil locationUtil = new LocationUtil(this, SosUtil.MSG_ADDR_SUCESS_W, mHandler);
				locationUtil.getPosition();
			}
			else
			{
				AsyncGetWeather asyncGetWeather = new AsyncGetWeather();
				asyncGetWeather.execute(city);
			}
		}
		else
		{
			try 
			{
				fillWeatherData(pelverioApp.WeatherContent);
			} 
			catch (JSONException e) 
			{
				CommonUtil.log(Tag,e.getMessage());
			}
		}
	}
	
	private void SetNews()
	{
		// Cached news is reused until the day key changes; a fetch replaces pelverioApp.NewsContent.
		if(needupdate || pelverioApp.NewsContent == null)
		{
			new AsyncGetNews().execute();
		}
		else
		{
			try 
			{
				fillList(pelverioApp.NewsContent);
			} 
			catch (JSONException e) 
			{
				CommonUtil.log(Tag, e.getMessage());
			}	
		}
	}
	
	/**
	 * Fetches weather for one city string on a background thread; the web layer answers "NET_Err",
	 * "NET_Fail" or a JSON object text.
	 */
	private class AsyncGetWeather extends AsyncTask<String, Integer, String> 
	{
		@Override
		protected String doInBackground(String... params) 
		{
			String location = params[0];
			return GetWebServer().GetWeather(location); 			
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			if (result.equals("NET_Err")) 
			{
				ShowMessage(R.string.net_err);
			} 
			else 
			{
				if (result.equals("NET_Fail")) 
				{
					ShowMessage(R.string.net_fail);
				} 
				else
				{
					CommonUtil.log(Tag, result);
					try 
					{	
						// Updating the cache lets later SetWeather calls on the same day skip the
						// network.
						pelverioApp.WeatherContent = new JSONObject(result);
						fillWeatherData(pelverioApp.WeatherContent);
					} 
					catch (JSONException e) 
					{
						CommonUtil.log(Tag,e.getMessage());
					}
					// isJump is set only by the weather click when no weather map exists, so a
					// successful fetch then goes on to open WeatherActivity.
					if(isJump)
					{
						// An empty map means nothing was stored, so the screen is not opened.
						if(pelverioApp.weatherHashMap.isEmpty())
						{
							ShowMessage(R.string.net_err);
							return;
						}
						else
						{
							Intent mIntent = new Intent(HomeActivity.this,
									WeatherActivity.class);
							mIntent.putExtra(WEATHER_DATA,pelverioApp.weatherHashMap);
							startActivity(mIntent);
						}
					}
					super.onPostExecute(result);
				}
			}
		}
	}
	
	/**
	 * Needs "currentCity" and a "weather_data" array of at least four objects, each with "weather"
	 * and "temperature"; anything missing throws JSONException before later entries are written.
	 * Element 0 is treated as the current condition.
	 */
	private void fillWeatherData(JSONObject content) throws JSONException
	{
		pelverioApp.weatherHashMap.put(weather_key[0], content.get("currentCity"));
		pelverioApp.weatherHashMap.put(weather_key[1], weekStrings[day_of_week]);
		JSONArray weatherJsonArray = content.getJSONArray("weather_data");
		String[] weatherType = new String[4];
		String[] weatherTemp = new String[4];
		JSONObject w_data;
		for(int i=0; i<4; i++)
		{
			w_data = weatherJsonArray.getJSONObject(i);
			weatherType[i] = w_data.getString("weather");
			weatherTemp[i] = w_data.getString("temperature");
		}
		pelverioApp.weatherHashMap.put(weather_key[2], weatherType);
		pelverioApp.weatherHashMap.put(weather_key[3], weatherTemp);
		// Tries an exact, case-insensitive match of today's weather text against weather_type
		// first.
		boolean find = false;
		for(int i=0;i<weatherTypeStrings.length;i++)
		{
			if(weatherType[0].equalsIgnoreCase(weatherTypeStrings[i]))
			{
				type = i;
				pelverioApp.weatherHashMap.put(weather_key[4], type);
				find = true;
				break;
			}
		}
		if(!find)
		{
			//"X转Y" 形式时按前半部分匹配
			int position = weatherType[0].indexOf("转");
			// For example, with "多云转晴" the position is 2, so w is "多云"; if that matches entry i,
			// type becomes i and the first half is also what gets saved below.
			if(position!=-1)
			{
				String w = weatherType[0].substring(0, position);
				for(int i=0;i<weatherTypeStrings.length;i++)
				{
					if(w.equalsIgnoreCase(weatherTypeStrings[i]))
					{
						type = i;
						pelverioApp.weatherHashMap.put(weather_key[4], type);
						weatherType[0] = w;
						break;
					}
				}
			}
		}
		// If neither pass matched, the previous type is shown.
		typeTextView.setText(weatherTypeStrings[type]);
		weatherImageView.setBackgroundResource(imgs[type]);
		// Saves today's weather text and temperature to preferences as plain strings.
		SharedPreferences.Editor editor = GetPreferences().edit();
		editor.putString("weatherData", weatherType[0]);
		editor.putString("weatherTemp", weatherTemp[0]);
		editor.commit();
	}	
	
	/**
	 * Gets the home news list on a background thread; the execute arguments are ignored and the
	 * request uses fixed values 1 and 3.
	 */
	private class AsyncGetNews extends AsyncTask<Integer, Integer, String> 
	{
		@Override
		protected String doInBackground(Integer... params) 
		{
			return GetWebServer().GetNewsList(1, 3); 			
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			if (result.equals("NET_Err")) 
			{
				ShowMessage(R.string.net_err);
			} 
			else 
			{
				if (result.equals("NET_Fail")) 
				{
					ShowMessage(R.string.net_fail);
				} 
				else
				{
					CommonUtil.log(Tag, result);
					try 
					{
						// A successful parse replaces the cached list that SetNews reuses for the
						// rest of the day.
						pelverioApp.NewsContent = new JSONArray(result);
						if(pelverioApp.NewsContent!=null)
							fillList(pelverioApp.NewsContent);
						else
							ShowMessage(R.string.net_fail);
					} 
					catch (JSONException e) 
					{
						CommonUtil.log(Tag,e.getMessage());
						ShowMessage(R.string.net_err);
					}
				}
			}
		}
	}
	
	/**
	 * Each array element must have "ID" and "Title"; every row keeps its id, its position as
	 * "sort" and its title with 【 and 】 removed. newsList and idList are rebuilt on each call.
	 */
	private void fillList(JSONArray content) throws JSONException
	{
		newsList = new ArrayList<HashMap<String, String>>();
		idList = new ArrayList<String>();
		int len = content.length();
		for (int i = 0; i < len; i++) 
		{
			HashMap<String, String> map = new HashMap<String, String>();
			String id = ((JSONObject) content.get(i)).getString("ID");
			map.put("id", id);
			map.put("sort", String.valueOf(i));
			map.put(key[0],((JSONObject) content.get(i)).getString("Title").replace("【", "").replace("】", ""));
			newsList.add(map);
			idList.add(id);
		}
		final SimpleAdapter adapter = new SimpleAdapter(this, newsList,R.layout.home_news_item, key, new int[] { R.id.home_item_title });
		newsListView.setAdapter(adapter);
		CommonUtil.setListViewHeightBasedOnChildren(newsListView);
		newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view,int position, long rowId) 
			{
				// SimpleAdapter returns the row's data map, so this is the same map built above,
				// including "id" and "sort".
				HashMap<String, String> map = (HashMap<String, String>) parent.getAdapter().getItem(position);
				Intent mIntent = new Intent(HomeActivity.this,NewsItemActivity.class);
				mIntent.putExtra("sort", map.get("sort"));
				mIntent.putExtra("id", map.get("id"));
				// Fixed values passed to NewsItemActivity along with the row's id and position;
				// "home" marks that the item was opened from this screen.
				mIntent.putExtra("type", 8);
				mIntent.putExtra("page", 1);
				mIntent.putExtra("home", true);
				startActivity(mIntent);
			}
		});
		adapter.notifyDataSetChanged();
	}
	
	//----------------------OnClickListener------------------------------------
	
	//打开农历日历
	private View.OnClickListener dateClickListener = new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			// Opens the calendar screen; IsFinishFrom(false) is passed before Execute.
			TransitionUtil ts =  new TransitionUtil();
			ts.Make(HomeActivity.this,NongCalendarActivity.class);
			ts.IsFinishFrom(false);
			ts.Execute();
		}
	};
	
	//打开新闻分类
	private View.OnClickListener newsClickListener = new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			// Opens the news screen, set up the same way as the calendar transition.
			TransitionUtil ts =  new TransitionUtil();
			ts.Make(HomeActivity.this,NewsActivity.class);
			ts.IsFinishFrom(false);
			ts.Execute();
		}
	};
	
	/**
	 * Needs a network connection. With no weather map it runs a location lookup and sets isJump,
	 * so the weather screen opens after the fetch. A non-empty map opens the screen at once, and
	 * an empty map does nothing.
	 */
	private View.OnClickListener weatherClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View view) 
		{
			if(!GetWebServer().isNetworkConnected())
			{
				ShowMessage(R.string.net_err);
			}
			else
			{
				if(pelverioApp.weatherHashMap == null)
				{
					isJump = true;
					SosUtil locationUtil = new SosUtil(HomeActivity.this,mHandler,null);
					locationUtil.getLocation(SosUtil.MSG_ADDR_SUCESS_W);
				}
				else
				{
					if(!pelverioApp.weatherHashMap.isEmpty())
					{
						Intent mIntent = new Intent(HomeActivity.this,WeatherActivity.class);
						mIntent.putExtra(WEATHER_DATA,pelverioApp.weatherHashMap);
						startActivity(mIntent);
					}
				}
			}
		}
	};
	
	//--------------------------------handler----------------------------
	
	public Handler mHandler = new Handler()//处理程序
	{
		public void handleMessage(Message msg)
		{
			Bundle mBundle = (Bundle) msg.obj;
			String errorString = mBundle.getString(LocationUtil.locationError);
			if (errorString == null)
			{
				String location = mBundle.getString(LocationUtil.weatherResult);
				if (location == null)
				{
					ShowMessage(R.string.net_error);
				} 
				else
				{
					SharedPreferences.Editor editor = GetPreferences().edit();
					editor.putString("location", location);
					editor.commit();
					String city = CommonUtil.getCity(location);
					editor.putString("city", city);
					editor.commit();
					try 
					{
						// The city is URL-encoded as UTF-8 only for the request; the raw name
						// stays in preferences. An encoding failure is logged and no fetch starts.
						city = URLEncoder.encode(city,"utf-8");
						final AsyncGetWeather asyncGetWeather = new AsyncGetWeather();
						asyncGetWeather.execute(city);
					}catch (Exception e)
					{
						CommonUtil.log(Tag, e.getMessage());
					}
				}
			} 
			else
			{
				ShowMessage(errorString);
			}
		}
	};
	
	
}
