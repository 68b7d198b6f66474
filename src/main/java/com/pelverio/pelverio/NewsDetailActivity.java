/*
 * Shows the news list of one type as horizontal pages of up to four entries each, where every page
 * is a ListView built by fillViewPager and served by MyPagerAdapter from the shared views list. A
 * list cached in default SharedPreferences is shown first. The first successful AsyncGet answer
 * then discards that page and restarts the numbering, and each later answer appends one page. Page
 * changes are driven by the touch listener rather than by ViewPager callbacks: a long enough
 * leftward swipe past the last page raises page and starts another AsyncGet, and onPostExecute
 * rolls curPage and page back when no page arrived. Tapping an entry opens NewsItemActivity.
 */
package com.pelverio.pelverio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelverio.util.CommonUtil;
import com.pelverio.util.WebServerUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailActivity extends BaseActivity {

	private ViewPager viewPager;		//左右滑动的容器
	private ViewGroup bottomGroup;		//左右滑动时，底部的焦点变化
	private ArrayList<View> views;		//每页一个新闻列表
	private ArrayList<ImageView> imageViews;	//左右滑动时，底部的焦点变化
	/**
	 * down_x and up_x are static, so every instance shares one pair; the touch listener writes
	 * both during a gesture and compares them on ACTION_UP.
	 */
	private static int down_x;
	private static int up_x;
	/**
	 * Page index the touch listener treats as shown; it can briefly equal views.size() while the
	 * next page is being fetched.
	 */
	private int curPage;
	private MyPagerAdapter adapter;
	/**
	 * Numbers entries across all pages in build order and becomes each entry's sort value, so an
	 * entry numbered n has its ID at index n of idArrayList.
	 */
	private int count;
	public static ArrayList<String> idArrayList;	//News的ID的所有表格
	private LinearLayout layout;
	private int type;		//新闻的类型
	/**
	 * Starts at 1 and rises by one for each fetch past the last page; onPostExecute takes it back
	 * down when that fetch adds no page.
	 */
	private int page;		//页数，服务器用
	private boolean isFirstMove = true;	//判断是否是第一次滑动、
	private int touchSlop;		//一个ViewConfiguration与一个设备的动作相关，比如像素点距离
	private static String tagString = "NewsDetailActivity";
	public static String [] key = {"Title","Source","CreateTime"};
	private static String [] titleString;	//新闻的类型
	private TextView titleTextView;
	private boolean hasClean = false;		//标记缓存数据是否已经清除
	private ProgressBar bar;
	
	/**
	 * Created on the main thread, so the messages AsyncGet posts from its worker thread change the
	 * progress bar on the UI thread: 1 shows it and 0 hides it.
	 */
	private Handler mHandler = new Handler(){
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				bar.setVisibility(View.GONE);
				break;
			case 1:
				bar.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_detail);
		pelverioApp.getInstance().addActivity(this);
		init();

	}

	/**
	 * 初始化方法
	 */
	private void init(){
		titleString = getResources().getStringArray(R.array.news_title);
		ViewConfiguration configuration = ViewConfiguration.get(this);
		touchSlop = configuration.getScaledPagingTouchSlop();
		// Falls back to type 8 when the caller sets no news extra; type keys the cache, the stored
		// latest time and the request.
		type = getIntent().getIntExtra("news", 8);     //获取当前点击的新闻类型
		page = 1;
		curPage = 0;
		idArrayList = new ArrayList<String>();
		count = 0;
		imageViews = new ArrayList<ImageView>();
		views = new ArrayList<View>();
		bottomGroup = (ViewGroup) findViewById(R.id.bottom_group);
		bottomGroup.setVisibility(View.INVISIBLE);
		layout = (LinearLayout) findViewById(R.id.viewpager_wrap);
		titleTextView = (TextView) findViewById(R.id.news_detail);
		// newsp picks the heading from the news_title array and must be a valid index into it.
		int pos = getIntent().getIntExtra("newsp", 0);
		titleTextView.setText(titleString[pos]);
		viewPager = (ViewPager) layout.findViewById(R.id.item_viewpager);
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					isFirstMove = true;
					// A net rightward movement longer than touchSlop goes back one page and a
					// leftward one goes forward, while shorter movements change nothing. For
					// example, with touchSlop 16, down_x 300 and up_x 100 differ by 200, which
					// counts as a forward swipe.
					if(up_x-down_x > touchSlop){
						if(curPage == 0){
							CommonUtil.showMsg(NewsDetailActivity.this, getResources().getString(R.string.page_hint));
						}else{
							curPage --;
							viewPager.setCurrentItem(curPage);
							for (int i = 0; i < imageViews.size(); i++) {
								if(i == curPage){
									imageViews.get(i).setBackgroundResource(R.drawable.circle_2);
								}else {
									imageViews.get(i).setBackgroundResource(R.drawable.circle_1);
								}
							}
						}
					}else if (down_x - up_x > touchSlop) {
						// Moving past the last built page fetches the next server page instead of
						// scrolling; onPostExecute shows the new page, or undoes curPage and page
						// if nothing arrives.
						curPage ++ ;
						if(curPage == views.size()){
							page++;
							new AsyncGet().execute();
						}else {
							viewPager.setCurrentItem(curPage);
							for (int i = 0; i < imageViews.size(); i++) {
								if(i == curPage){
									imageViews.get(i).setBackgroundResource(R.drawable.circle_2);
								}else {
									imageViews.get(i).setBackgroundResource(R.drawable.circle_1);
								}
							}
						}
					}
                     break;
                case MotionEvent.ACTION_MOVE:
                	if(isFirstMove)
                		down_x = (int) event.getX();	//第一次移动时记录起点
                	// isFirstMove stays false until the next ACTION_UP, so down_x stays fixed
                	// while up_x follows the finger.
                	isFirstMove = false;
                	up_x = (int) event.getX();
                	break;
				default:
					break;
				}
				// Returning false lets the ViewPager receive the same events as well.
				return false;
			}
		});
		adapter = new MyPagerAdapter();
		viewPager.setAdapter(adapter);
		
		// The cache is read before the first request, so a stored list appears at once and is
		// replaced when the answer arrives.
		getContentFromCache();
		new AsyncGet().execute();
		// bar is looked up after the task starts, but message 1 from doInBackground is handled by
		// the main-thread handler only after init returns, so bar is set by then.
		bar = (ProgressBar) findViewById(R.id.bar);
	}
	
	/**
	 * 获取缓存中的数据
	 */
	@SuppressWarnings("deprecation")
	private void getContentFromCache(){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The key is lastList followed by the type; an empty or missing value skips the cache.
		String str = sharedPreferences.getString("lastList"+type, "");
		JSONArray array = new JSONArray();
		if(str.length() != 0){
			// Splits on the text "}," and appends the brace each split removed, so each piece
			// parses as one object. Any JSONException drops the whole cached list, because
			// fillViewPager runs only after the loop finishes.
			String [] s = str.split("(\\},)");
			try {
				for (int i = 0; i < s.length; i++) {
					String s1 = s[i]+"}";
					JSONObject object = new JSONObject(s1);
					array.put(object);
				}
				if(array.length()!=0){
					fillViewPager(array,true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 点击返回键，直接进入到最初界面
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back starts NewsActivity with an empty newsCount array and finishes this activity.
			Intent mIntent = new Intent(NewsDetailActivity.this, NewsActivity.class);
			int [] newsCount = new int [0];
			mIntent.putExtra("newsCount", newsCount);
			startActivity(mIntent);
			finish();
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * 填充ViewPager
	 * @param content
	 * @param isCache   是否是缓存
	 * @throws JSONException
	 */
	private void fillViewPager(JSONArray content , boolean isCache) throws JSONException{
		// 每页最多取4条新闻
		int len = content.length();
		// A page holds at most four entries even though the request asks for ten: a list of ten
		// builds one page of four, and a list of three builds a page of three.
		if (len>3) {
			len = 4;
		}
		//新闻列表的数据
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
		for (int i = 0; i < len; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			String id = ((JSONObject)content.get(i)).getString("ID");
			map.put("ID", id);
			map.put("sort", count+"");			//新闻的序号
			map.put(key[0], ((JSONObject)content.get(i)).getString("Title"));
			map.put(key[1], ((JSONObject)content.get(i)).getString("Source"));
			String createTime = ((JSONObject)content.get(i)).getString("CreateTime");
			// Cached times are kept as stored, while server times keep only the text before the
			// first space, so a value like "day time" shows as "day".
			if (isCache) {
				map.put(key[2], createTime);
			}else {
				map.put(key[2], createTime.substring(0, createTime.indexOf(" ")));
			}
			list.add(map);
			// idArrayList is static and grows in step with count, keeping the entry with sort n at
			// index n.
			idArrayList.add(id);
			count++;
		}
		ListView listView = new ListView(NewsDetailActivity.this);
		// SimpleAdapter maps the Title, Source and CreateTime keys to the three item views in that
		// order.
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.news_detail_item, key,
				new int[]{R.id.home_item_title,R.id.home_item_s,R.id.home_item_t});
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		//点击Item并跳转到另一个New界面
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> map = (HashMap<String, String>) parent.getAdapter().getItem(position);
				Intent mIntent = new Intent(NewsDetailActivity.this, NewsItemActivity.class);
				mIntent.putExtra("sort", map.get("sort"));
				mIntent.putExtra("id", map.get("ID"));
				mIntent.putExtra("type", type);
				// page is the most recently requested server page, not necessarily the page that
				// holds the tapped entry.
				mIntent.putExtra("page", page);
				mIntent.putExtra("home", false);
				startActivity(mIntent);
			}
		});
		// Each call adds one page at the end of views and notifies the adapter, which rebuilds
		// every page because getItemPosition returns POSITION_NONE.
		views.add(listView);
		viewPager.getAdapter().notifyDataSetChanged();
		// allMap keeps only the list of the most recently built page under this type.
		pelverioApp.allMap.put(type, list);
	}

	@Override
	protected void onDestroy() {
		pelverioApp.getInstance().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Serves pages straight from the views list, adding a page to the container when it is
	 * instantiated and removing it when it is destroyed.
	 */
	class MyPagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public int getItemPosition(Object object) {
			// The cached pages are dropped when the server answers, so every page is built again.
			return POSITION_NONE;
		}
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View) object);
		}
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager)container).addView(views.get(position));
			return views.get(position);
		}
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
		/**
		 * No pager state is saved, so restoreState has nothing to restore.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
		@Override
		public void startUpdate(View container) {
			
		}
		@Override
		public void finishUpdate(View container) {
			
		}
		
	}
	
	/**
	 * Fetches one server page for the current type and page and turns it into a new pager page;
	 * onPostExecute also undoes an unsuccessful forward step.
	 */
	private class AsyncGet extends AsyncTask<Integer, Integer, String>{
		
		@Override
		protected String doInBackground(Integer... params) {
			// Shows the progress bar through mHandler because this runs off the UI thread; without
			// a network it returns null, which onPostExecute reports as net_err.
			mHandler.sendEmptyMessage(1);
			String url = null;
			if(!CommonUtil.isNetworkConnected(NewsDetailActivity.this)){
				return null;
			}
			// Asks for ten entries of the current page, identified by type, page and
			// HomeActivity.id.
			url = "http://api.example/API/GetNewsList?version=2&type=" + type+"&page="+page+"&pagenum=10&IMEI="+HomeActivity.id;
			WebServerUtil serverUtil = new WebServerUtil(NewsDetailActivity.this);
			String result = serverUtil.WebRequest(url);
			if (result != null && result.length() != 0) {
				CommonUtil.log("NewsDetail", result);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mHandler.sendEmptyMessage(0);
			if(result == null){
				CommonUtil.showMsg(NewsDetailActivity.this, getResources().getString(R.string.net_err));
			}else{
				try {
					JSONObject object = new JSONObject(result);
					// Only a type field of 1 is handled; any other value leaves the screen
					// unchanged and shows no message.
					int tag = object.getInt("type");
					if(tag == 1){
						JSONArray array = object.getJSONObject("result").getJSONArray("list");
						if(array != null){
							//清空缓存数据
							if(!hasClean){
								// The first successful answer drops the cached page and restarts
								// count and idArrayList, so server entries are numbered from 0;
								// later answers append.
								hasClean = true;
								count = 0;
								idArrayList = new ArrayList<String>();
								views.clear();
							}
							//更新最新新闻的时间
							String latestTime = ((JSONObject)array.get(0)).getString("CreateTime");
							SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
							editor.putString("lastTime"+type, latestTime);
							editor.commit();
							//获得数据后，添加到ViewPager中
							fillViewPager(array,false);
							// Each server page gets one 20 by 20 dot: the new dot is highlighted
							// and all earlier ones are reset. Cached pages get no dot, so the dots
							// match the server pages.
							ImageView dotImageView = new ImageView(NewsDetailActivity.this);
							dotImageView.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
							dotImageView.setPadding(25, 0, 25, 0);
							for (int i = 0; i < imageViews.size(); i++) {
								imageViews.get(i).setBackgroundResource(R.drawable.circle_1);
							}
							dotImageView.setBackgroundResource(R.drawable.circle_2);
							bottomGroup.addView(dotImageView);
							CommonUtil.log(tagString, bottomGroup.getChildCount()+"");
							// The dot row stays hidden until there are at least two pages.
							if(bottomGroup.getChildCount() > 1){
								bottomGroup.setVisibility(View.VISIBLE);
							}
							imageViews.add(dotImageView);
							// After a forward swipe, curPage is the index of the page just added.
							viewPager.setCurrentItem(curPage);
						}else {
							CommonUtil.showMsg(NewsDetailActivity.this, getResources().getString(R.string.net_err));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					CommonUtil.showMsg(NewsDetailActivity.this, getResources().getString(R.string.net_fail));
				}
			}
			// A swipe whose page did not come stays on the last page, so the next swipe asks again.
			if(curPage > 0 && curPage == views.size()){
				curPage--;
				page--;
			}
		}
		
	}

}
