/*
 * Shows one Monday-to-Sunday week as seven cells, each with its Gregorian day number, a lunar
 * label and the weekday name, and lets the user swipe to earlier or later weeks. onCreate measures
 * the screen, sets up the weekday mapping and calls fillData. fillData rebuilds mArrayList for the
 * week selected by cur_week, where 0 is the current week, and MyAdapter draws that list. The touch
 * listener moves cur_week by one per horizontal swipe and refills the list, while getNextJieqi
 * scans forward from today to announce the next solar term. handleLeap rewrites the shared static
 * dayMonth table, so every month-length lookup depends on the last year passed to it.
 */
package com.pelverio.pelverio;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverio.util.LunarCal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class NongCalendarActivity extends BaseActivity{
	private LayoutInflater layoutInflater;
	private MyAdapter myAdapter;
	private GridView gridView;
	private ImageView mImageView;
	private TextView gongTextView,nextTextView;
	private String[] weekString={"周一","周二","周三","周四","周五","周六","周日"};
	private int cur_week;
	private ArrayList<HashMap<String, String>> mArrayList;
	private float h;
	private int w;
	private int cur_w;
	private int start_x;
	private Animation leftAnimation;
	private Animation rightAnimation;
	private String lunarMonthString;
	/**
	 * Days per month, January first; static and shared, with February's entry switched between 28
	 * and 29 by handleLeap.
	 */
	private static int dayMonth[]={31,28,31,30,31,30,31,31,30,31,30,31};
	private int change[]=new int[7];
	private String keyStrings[]={"gong","nong","week"};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);
		mImageView=(ImageView) findViewById(R.id.back);
		mImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NongCalendarActivity.this.finish();
			}
		});
		gongTextView=(TextView) findViewById(R.id.cal_gong);
		
		LunarCal l = new LunarCal(System.currentTimeMillis());
        // The header starts with today's lunar heading; fillData overwrites it from the cell that
        // has today's weekday index.
        gongTextView.setText(l.getHeadDayString());
        lunarMonthString=l.getLunarMonthString();
        cur_week=0;

        DisplayMetrics metric = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metric);
    	w=metric.widthPixels;
    	// Cell height is a quarter of the screen height once 130 dp are taken off; getView pairs
    	// it with half the screen width.
    	h=metric.heightPixels-130*metric.density;
    	h=h/4;
    		
		layoutInflater=LayoutInflater.from(this);
		leftAnimation=AnimationUtils.loadAnimation(this, R.anim.slide_left);
		rightAnimation=AnimationUtils.loadAnimation(this, R.anim.slide_right);
		
		// maps Calendar.DAY_OF_WEEK (Sunday first) to a Monday-based index
		change[0]=6; change[1]=0; change[2]=1; change[3]=2;
		change[4]=3; change[5]=4; change[6]=5;
        fillData();
        
		gridView=(GridView) findViewById(R.id.calendar);
		myAdapter=new MyAdapter();
		gridView.setAdapter(myAdapter);
		gridView.setOnTouchListener(onTouchListener);
        
		nextTextView=(TextView) findViewById(R.id.calendar_next);
        getNextJieqi();
	}
	
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Log.d("Nongli", "touch");
			int action = event.getAction();
			int x=(int) event.getX();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				start_x = x;
				break;
			// A swipe counts only if the finger moved more than 100 px between down and up; moving
			// right goes back one week, moving left goes forward, and any smaller movement leaves
			// the week unchanged.
			case MotionEvent.ACTION_UP:
				Log.d("Nongli", "touch"+(x-start_x));
				if(x-start_x>100){
					cur_week--;
					gridView.startAnimation(rightAnimation);
					fillData();
					myAdapter.notifyDataSetChanged();
				}else if(x-start_x<-100){
					cur_week++;
					gridView.startAnimation(leftAnimation);
					fillData();
					myAdapter.notifyDataSetChanged();
				}
				break;
			}
			// Returning true consumes every event, so the grid itself never handles these touches.
			return true;
		}
	};
	private void handleLeap(int year){
		// Gregorian rule: 2000 is a leap year because it divides by 400, while 1900 is not because
		// it divides by 100 but not by 400.
		if(year%4==0 && year%100!=0 || year%400==0){
			dayMonth[1]=29;
		}else{
			dayMonth[1]=28;
		}
	}
	private void fillData() {
		mArrayList = new ArrayList<HashMap<String,String>>();
		// With lunarMonthString reset to null, the first cell without a term always takes the
		// new-month branch below.
		lunarMonthString = null;
		Calendar  calendar=Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		long cur_date=new Date().getTime();
		long one_day=1000*60*60*24;
		long one_week=one_day*7;
		// cur_w is today's Monday-based index; a Wednesday gives DAY_OF_WEEK 4, and change[3] is
		// 2.
		cur_w=change[calendar.get(Calendar.DAY_OF_WEEK)-1];
        Time time=new Time("Asia/Shanghai");
		time.setToNow();
		int year=time.year;
		handleLeap(year);
		int month_m=time.month+1;
		// day is the shown week's Monday as a day of today's month; Wednesday the 3rd with
		// cur_week 0 gives 3 - 2 = 1, while Wednesday March 1 gives -1, which the branch below
		// turns into February 27, or February 28 in a leap year.
		int day=time.monthDay-cur_w+cur_week*7;
		if(day<=0){
			if(month_m!=1){
				day+=dayMonth[month_m-2];
				month_m--;
			}else{
				// December always has 31 days, so stepping back from January needs no table
				// lookup.
				day+=31;
				year--;
				handleLeap(year);
				month_m=12;
			}
		}else{
			if(day>dayMonth[month_m-1]){
				// Moving forward can cross several months when cur_week is large, so this loops;
				// at December it subtracts 31 and moves on to January of the next year.
				while(day>dayMonth[month_m-1]){
					if(month_m==12){
						day-=31;
						month_m=1;
						year++;
						handleLeap(year);
					}else{
						day-=dayMonth[month_m-1];
						month_m++;
					}
				}
			}
		}
		
		// Millisecond timestamp of the shown Monday at the current time of day; each cell's lunar
		// data comes from this value plus i days.
		long monday=cur_date-one_day*cur_w+one_week*cur_week;
		for(int i=0;i<7;i++){
			int month=month_m;
			int tmp_year=year;
			// February is reset to the Monday's year because the previous cell may have left it
			// set for a neighbouring year.
			handleLeap(year);
			HashMap<String , String > map=new HashMap<String , String>();
			map.put(keyStrings[2], weekString[i]);
			LunarCal l = new LunarCal(monday+i*one_day);
			String lunarString=l.getTermString();
			// When the date falls on a solar term, the term name replaces the lunar day.
			if(lunarString.length()>0){
				map.put(keyStrings[1], lunarString);
			}else{
				String[] dateStrings=l.getLunarString();
				// lunarMonthString carries over between the cells of one week, so a new lunar month
				// is detected at the first cell where it changes.
				if(dateStrings[0].equals(lunarMonthString)){
					map.put(keyStrings[1], dateStrings[1]);
				}else{
					lunarMonthString=dateStrings[0];
					// The first day of a lunar month is labelled with the month name plus 月
					// instead of its day name.
					if(dateStrings[1].equals("初一")){
						map.put(keyStrings[1], dateStrings[0]+"月");
					}else
						map.put(keyStrings[1], dateStrings[1]);
				}
			}
			// d counts on from the Monday and is normalised on the copies month and tmp_year, so
			// month_m and year stay at the Monday's values for the next cell.
			int d=day+i;
			if(d<=0){
				while(d<=0){
					if(month!=1){
						d+=dayMonth[month-2];
						month--;
					}else{
						d+=31;
						month=12;
						tmp_year--;
						handleLeap(tmp_year);
					}
				}
				
			}else{
				if(d>dayMonth[month-1]){
					while(d>dayMonth[month-1]){
						if(month==12){
							d-=31;
							month=1;
							tmp_year++;
							handleLeap(tmp_year);
						}else{
							d-=dayMonth[month-1];
							month++;
						}
					}
				}
			}
        			
			// The cell whose index matches today's weekday sets the header, so after a swipe the
			// header shows the same weekday in the shown week.
			if(i==cur_w)
				gongTextView.setText(l.getHeadDayString());
			// Only the day number is stored for display; month and year are not kept in the map.
			map.put(keyStrings[0], d+"");
			mArrayList.add(map);
		}
	}
	private class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return mArrayList.size();
		}
		@Override
		public Object getItem(int position) {
			return mArrayList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh cell is inflated on each call, and convertView is not reused.
			View mView=layoutInflater.inflate(R.layout.week_item,null);
			mView.setLayoutParams(new AbsListView.LayoutParams(w/2,(int)h));
			HashMap<String, String> hashMap=mArrayList.get(position);
			TextView gTextView=(TextView) mView.findViewById(R.id.week_item_day);
			gTextView.setText(hashMap.get(keyStrings[0]));
			TextView nTextView=(TextView) mView.findViewById(R.id.week_item_nong);
			nTextView.setText(hashMap.get(keyStrings[1]));
			TextView wTextView=(TextView) mView.findViewById(R.id.week_item_weekday);
			wTextView.setText(hashMap.get(keyStrings[2]));
			// Positions 5 and 6 are Saturday and Sunday.
			if(position>4){
				wTextView.setTextColor(Color.RED);
			}
			// Today is highlighted only while the current week is shown.
			if(position==cur_w&&cur_week==0){
				int color=getResources().getColor(R.color.home_orange);
				gTextView.setTextColor(color);
				gTextView.setBackgroundResource(R.drawable.oval);
				wTextView.setTextColor(color);
				nTextView.setTextColor(color);
			}
			return mView;
		}	
	}
	private void getNextJieqi() {
		
		// The loop ends only when LunarCal reports a term string; day 0 is today.
		for(int day=0;;day++){
			LunarCal l = new LunarCal(System.currentTimeMillis()+day*(1000 * 60 * 60 * 24));
            String lunarString=l.getTermString();
            if(lunarString.length()>0){
            	if(day!=0){
            		// In the string resource, * is replaced by the term name and % by the number
            		// of days until that term.
            		String nextString=getResources().getString(R.string.next_jieqi).replace("*", lunarString);
            		nextString=nextString.replace("%", day+"");
            		nextTextView.setText(nextString);
            	}else{
            		// No countdown is shown when today is itself a solar term.
            		nextTextView.setVisibility(View.GONE);
            	}
            	break;
            }
		}
	}
}
