/*
 * Shows the weather handed over by the home screen: city, today's temperature, condition text and
 * icon at the top, then one list row per following day. init reads the HashMap extra, takes
 * today's values from index 0 of the condition and temperature arrays, and builds list from index
 * 1 on; ListAdapter renders that list. Icons come from HomeActivity.imgs at the index where the
 * condition matches weatherTypeStrings, so those two arrays must stay aligned.
 */
package com.pelverio.pelverio;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverio.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;

/** 天气类 */
public class WeatherActivity extends BaseActivity {
	private TextView weatherTextView,cityTextView,tempTextView;
	private ImageView typeImageView;
	private ListView listView;
	private String[] weekStrings,typeStrings,tempStrings;
	public static String[] weatherTypeStrings;
	private ArrayList<HashMap<String, Object>> list;
	private HashMap<String, Object> dataMap;
	/**
	 * Keys of one row map: day name, Integer drawable id and temperature text; getView reads the
	 * same keys.
	 */
	private static String[] key = { "week", "icon", "temp" };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather);
		GetHeadBack(R.string.weather);
		pelverioApp.getInstance().addActivity(this);
		init();
	}
	private void init() {
		weatherTextView = (TextView) findViewById(R.id.w_type);
		// 天气数组
		weatherTypeStrings = getResources().getStringArray(R.array.weather_type);
		weekStrings = getResources().getStringArray(R.array.week);
		list = new ArrayList<HashMap<String,Object>>();
		// 获取主界面传过来的天气信息
		dataMap = (HashMap<String, Object>) getIntent().getSerializableExtra(HomeActivity.WEATHER_DATA);
		cityTextView = (TextView)findViewById(R.id.w_city);
		cityTextView.setText((CharSequence)dataMap.get(HomeActivity.weather_key[0]));
		tempTextView = (TextView) findViewById(R.id.w_temp);
		tempStrings = (String[]) dataMap.get(HomeActivity.weather_key[3]);
		String[] todayTempStrings = tempStrings[0].split("~");
		// A range such as "12 ~ 20" has its spaces removed before conversion, and the larger end
		// is shown, here "20". Text that does not split into two parts is shown unchanged.
		if(todayTempStrings.length == 2){
			int f_temp = CommonUtil.string2int(todayTempStrings[0].replaceAll(" ", ""));
			int l_temp = CommonUtil.string2int(todayTempStrings[1].replaceAll(" ", ""));
			if(f_temp > l_temp){
				tempTextView.setText(todayTempStrings[0] + "℃");
			}else{
				tempTextView.setText(todayTempStrings[1]);
			}
		}else{
			tempTextView.setText(tempStrings[0]);
		}
		
		typeStrings = (String[]) dataMap.get(HomeActivity.weather_key[2]);
		typeImageView = (ImageView)findViewById(R.id.w_icon);
		weatherTextView.setText(typeStrings[0]);
		boolean founded = false;
		for (int i = 0; i < weatherTypeStrings.length; i++) {
			if(typeStrings[0].equals(weatherTypeStrings[i])){
				typeImageView.setBackgroundResource(HomeActivity.imgs[i]);
				founded = true;
				break;
			}
		}
		// With no exact match, text of the form A转B is looked up by A alone. The generic weather
		// drawable is set first and stays when A matches nothing either.
		if(!founded){//转
			int index = typeStrings[0].indexOf("转");
			if(index != -1){
				String w = typeStrings[0].substring(0, index);
				typeImageView.setBackgroundResource(R.drawable.weather);
				for(int j = 0 ; j < weatherTypeStrings.length; j++){
					if(w.equals(weatherTypeStrings[j])){
						typeImageView.setBackgroundResource(HomeActivity.imgs[j]);
						break;
					}
				}
			}else{
				typeImageView.setBackgroundResource(R.drawable.weather);
			}
		}
		listView = (ListView) findViewById(R.id.temp_list);
		int pos = 0;
		// Finds today's weekday in weekStrings. The last match wins, and pos stays 0 if nothing
		// matches.
		for (int j = 0; j < weekStrings.length; j++) {
			if(weekStrings[j].equals(dataMap.get(HomeActivity.weather_key[1]))){
				pos = j;
			}
		}
		for (int k = 1; k < typeStrings.length; k++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// pos advances before use and wraps modulo 7, so each row is the day after the
			// previous one: with today at index 5, rows take indices 6, 0, 1.
			map.put(key[0], weekStrings[(++pos) % 7]);
			boolean found = false;
			// Same exact-then-A转B lookup as for today, but the drawable id is stored in the row
			// map instead of being set on a view.
			for(int l = 0; l < weatherTypeStrings.length; l++){
				if(typeStrings[k].equals(weatherTypeStrings[l])){
					map.put(key[1], HomeActivity.imgs[l]);
					found = true;
					break;
				}
			}
			if(!found){//转
				int index = typeStrings[k].indexOf("转");
				if(index != -1){
					String w = typeStrings[k].substring(0, index);
					map.put(key[1], R.drawable.weather);
					for(int m = 0 ; m < weatherTypeStrings.length; m++){
						if(w.equals(weatherTypeStrings[m])){
							map.put(key[1], HomeActivity.imgs[m]);
							break;
						}
					}
				}else{
					map.put(key[1], R.drawable.weather);
				}
			}
			map.put(key[2], tempStrings[k]);
			list.add(map);
		}
		ListAdapter adapter = new ListAdapter();
		listView.setAdapter(adapter);
	}
	
	private class ListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView is reused and only a null one is inflated. All three fields
			// are rewritten, so no earlier row's data remains.
			if(convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.weather_item, null);
			TextView weekTextView = (TextView) convertView.findViewById(R.id.w_week);
			weekTextView.setText((String)list.get(position).get(key[0]));
			ImageView iconImageView = (ImageView) convertView.findViewById(R.id.w_icon1);
			iconImageView.setBackgroundResource((Integer)list.get(position).get(key[1]));
			TextView tempTextView = (TextView) convertView.findViewById(R.id.w_temp1);
			tempTextView.setText((String)list.get(position).get(key[2]));
			return convertView;
		}
		
	}

}
