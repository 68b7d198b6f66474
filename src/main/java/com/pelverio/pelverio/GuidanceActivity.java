/*
 * Shows five full-screen guide images in a pager while a background task loads the phone contacts.
 * That task sorts and de-duplicates them, batch-updates the stored contacts and adds to the
 * fast-dial table each contact whose name matches a kin title from resources. Entry into the home
 * screen is triggered by a tap inside a fixed region of the last image, or by a drag that settles
 * on the last page. If the load is still running, a spinner waits and the task's onPostExecute
 * enters home. The static flags isEntry and isfinishAutoLoad link the user's action with the
 * task's completion. After the load, a handler message starts InitService.
 */
package com.pelverio.pelverio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelverio.service.InitService;
import com.pelverio.util.CommonUtil;
import com.pelverio.util.ContactUtil;
import com.pelverio.util.DbHelper;
import com.pelverio.util.TransitionUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class GuidanceActivity extends BaseActivity {
	
	private static String tag = "GuidanceActivity";
	private ViewPager viewPager;
	private View[] views;
	private int[] draw = { R.drawable.first_1, R.drawable.first_2,
			R.drawable.first_3 , R.drawable.first_4,R.drawable.first_5};

	/**
	 * Previous scroll state; lets onPageScrollStateChanged spot a drag that ends directly in idle.
	 */
	private int preState = -1;
	private int curPage = 0;

	/**
	 * Tap region on the last image: the middle half horizontally and 75% to 88% of the height,
	 * e.g. on 1080x1920, x 271..809 and y 1441..1688 with the strict comparisons.
	 */
	private int width, height, x_min, y_min, x_max, y_max;
	private static final int START_SERVICE = 0;
	
	public static int isFast=0;
	public static boolean isSos=false;
	/**
	 * Static, so their values outlive this instance and are seen by a recreated one.
	 */
	public static boolean isfinishAutoLoad = false;
	public static boolean isEntry = false;
    private ProgressDialog AutoLoad;
    private ContactUtil Contact;
    private ArrayList<HashMap<String, Object>> TotalcontactArrayList;
    private DbHelper helper;
    private AutoLoadContract async;
    
    
    /**
     * Created on the main thread, so the service starts from there once the load posts its
     * message.
     */
    private Handler mHandler = new Handler(){ 
    	@Override
    	public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == START_SERVICE)
			{
				CommonUtil.log(tag, "start classifying msg");
				startService(new Intent(GuidanceActivity.this,InitService.class));
			}
		}
	};
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.show);
		
		width = this.getWindowManager().getDefaultDisplay().getWidth();
		height = this.getWindowManager().getDefaultDisplay().getHeight();

		x_max = (int) (width * 0.75);
		x_min = (int) (width * 0.25);
		y_max = (int) (height * 0.88);
		y_min = (int) (height * 0.75);

		helper = new DbHelper(this);
		// Opened for the whole screen life; the load uses it to add fast-dial entries, and
		// onDestroy closes it.
		helper.open();
        Contact = new ContactUtil(GuidanceActivity.this);
        TotalcontactArrayList = new ArrayList<HashMap<String, Object>>();

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		views = new View[draw.length];
		// Each bitmap is decoded sampled to the screen size instead of at full resolution.
		for (int i = 0; i < views.length; i++) {
			ImageView imageView = new ImageView(this.getApplicationContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setImageBitmap(CommonUtil.decodeSampledBitmapFromResource(
					getResources(), draw[i], width, height));
			views[i] = imageView;
		}
		// 对点击区域的回应
		views[4].setOnTouchListener(new View.OnTouchListener() {
			// views[4] is the last page, so this needs draw to hold five images; returning false
			// leaves the event to the pager, so swiping still works.
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				if (y > y_min && y < y_max && x < x_max && x > x_min)
					Entry();
				return false;
			}
		});

		MyPagerAdapter pagerAdapter = new MyPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pageChangeListener);
		
		async = new AutoLoadContract();
    	// The load starts at once, while the user is still reading the pages.
    	async.execute();
	}

	@Override
	protected void onDestroy() {
		// 重建后由新一页的加载进入主界面
		async.cancel(false);
		// Closes the database opened in onCreate.
		helper.close();
		super.onDestroy();
	}

	/**
	 * 进入主视图界面
	 */
	public void Entry() {
		// Set before checking the load, so a load that finishes later still enters home.
		isEntry=true;
		
    	//自动获取联系人已完成则直接进入
    	if(isfinishAutoLoad)
    	{
    		enterHome();
    	}
    	else
    	{
    		//显示等待圈圈
    		AutoLoad = new ProgressDialog(GuidanceActivity.this);
			// Non-cancelable, so the user waits; onPostExecute dismisses it.
			AutoLoad.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			AutoLoad.setMessage("正在匹配亲人号码");
			AutoLoad.setCancelable(false);
			AutoLoad.show();
    	}
	}
	private void enterHome()
	{
		// Stores first=false in the preferences from GetPreferences before leaving for
		// MainTabActivity.
		SharedPreferences.Editor ed = GetPreferences().edit();
		ed.putBoolean("first", false);
		ed.commit();
		TransitionUtil ts = new TransitionUtil();
		ts.Make(GuidanceActivity.this, MainTabActivity.class, 2);
		ts.Execute();
	}

	//自动加载联系人
    private void AutoLoadContractQin()
	{
    	Contact.getPhoneContacts(TotalcontactArrayList);
		// The matching below runs over the sorted, de-duplicated list.
		TotalcontactArrayList = Contact.SortAndRemoveRepeat(TotalcontactArrayList);
		Contact.BanchUpdateContact(TotalcontactArrayList,false);
    	
		//加载亲人
    	String[] Contact_qin_prefix = getResources().getStringArray(R.array.Contact_qin_prefix);
		String[] Contact_qin = getResources().getStringArray(R.array.Contact_qin);
		// With no kin titles configured, no fast-dial entries are added.
		if(Contact_qin.length >0)
		{
			HashMap<String, Object> mapselect;
	    	int index;
			int contactSelectId;
			String contactSelectNum;
			String contactSelectName;
			boolean is_march = false;
			for(int i = 0 ;i < TotalcontactArrayList.size();i++)
	    	{
				contactSelectName =(String) TotalcontactArrayList.get(i).get(DbHelper.CONTACT_COL[2]);

	    		is_march = false;
				for(int j = 0;j< Contact_qin.length; j++)
				{
					// indexOf finds only the first occurrence: at 0 the name must equal title T
					// exactly; later, it must equal some prefix P plus T. So "T" and "PT" match,
					// while "TX" and "XT" do not.
					index = contactSelectName.indexOf(Contact_qin[j]);
			    	//判断名称是否为亲情称呼，或指定前缀加亲情称呼
					if(index == 0)
					{
						//如果与亲情称呼完全相同，则自动添加
						if(contactSelectName.equals(Contact_qin[j]))
						{
							is_march = true;
							break;
						}
					}
			    	else if(index > 0)
		    		{
			    		for(int k= 0;k < Contact_qin_prefix.length;k++)
			    		{
							if(contactSelectName.equals(Contact_qin_prefix[k] + Contact_qin[j]))
							{
								is_march = true;
								// Breaks only the prefix loop; the title loop continues, but
								// is_march stays true once set.
								break;
							}
						}
			    	}
					
	    		}
	    		//添加到快捷拨号
				try{
		    		// A contact whose id does not parse is logged and skipped; String.valueOf
		    		// turns a null id into "null", which fails to parse.
		    		mapselect = TotalcontactArrayList.get(i);
		    		String temp = String.valueOf(mapselect.get(DbHelper.CONTACT_COL[0]));
					contactSelectId = Integer.parseInt(temp);
					contactSelectNum =(String) mapselect.get(DbHelper.CONTACT_COL[1]);
		    		contactSelectName =(String) mapselect.get(DbHelper.CONTACT_COL[2]);
		    		int flag = 0;
					if(is_march)
						helper.addFastContact(contactSelectId, contactSelectNum, contactSelectName, flag);//flag表示亲人含义
				}
				catch(Exception ex)
				{
					CommonUtil.log(tag, ex.getMessage());
				}
	    	}
		}
	}
    
    class AutoLoadContract extends AsyncTask<Integer, Integer, Void>
    {
		@Override
		protected Void doInBackground(Integer... params) {
			AutoLoadContractQin();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The service starts only after the contact store has been rewritten.
			mHandler.sendEmptyMessage(START_SERVICE);
			pelverioApp.getInstance().SetContactUpdate(false);
			  
	    	//自动获取联系人完成
	    	isfinishAutoLoad = true;
	    	if(isEntry)
	    	{
	    		// AutoLoad exists when Entry ran in this instance while the load was pending; it is
	    		// null when Entry ran in an instance destroyed since (e.g. recreated).
	    		if (AutoLoad != null)
	    			AutoLoad.dismiss();//结束等待圈圈
	    		// Runs only when the user already asked to enter; otherwise Entry finds
	    		// isfinishAutoLoad set and enters at once.
	    		enterHome();
	    	}
		}
    }
    
	public class MyPagerAdapter extends PagerAdapter {

		public int getCount() {
			return draw.length;
		}

		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself, so identity is the match.
			return view == object;
		}

		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		public void destroyItem(View container, int position, Object object) {
			View view = (View) object;
			((ViewPager) container).removeView(view);

		}

		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views[position]);
			// Views live in the array for the screen's lifetime; destroyItem only detaches them
			// from the pager.
			return views[position];
		}

		public Parcelable saveState() {
			return null;
		}

	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// position is the leftmost visible page, so at rest this is the current page.
			curPage = position;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Dragging between pages passes through settling, so only a drag ending straight in
			// idle counts, such as pulling past the last page.
			if (preState == ViewPager.SCROLL_STATE_DRAGGING
					&& state == ViewPager.SCROLL_STATE_IDLE
					&& curPage == draw.length - 1) {
				Entry();
			}
			preState = state;
		}
	};
	
}
