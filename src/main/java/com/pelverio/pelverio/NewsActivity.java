/*
 * Shows eight news categories as two swipeable pages of four grid icons and opens
 * NewsDetailActivity for the tapped one. Each page is a GridView with its own MyAdapter. A flat
 * index of page times four plus position links the icons, the titles from R.array.news_title, the
 * newsTypes codes, Constant.news and the counts array. onPageSelected keeps cur_page and the two
 * dot images in step so the click handler can compute that index. Icon size comes from the screen
 * height and density read at the end of onCreate.
 */
package com.pelverio.pelverio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverio.util.Constant;
import com.pelverio.util.UserActionUtil;

import java.util.ArrayList;

public class NewsActivity extends BaseActivity {

	public static final String NEWS = "news";
	public static final String NEWSP = "newsp";
	/**
	 * Indexed by the flat category index: index 0 holds 8 and indexes 1 to 7 hold their own
	 * number.
	 */
	public static final int[] newsTypes = new int[] { 8, 1, 2, 3, 4, 5, 6, 7 };

	private ViewPager viewPager;
	private ArrayList<GridView> list = new ArrayList<GridView>();
	private ImageView pageImageView[] = new ImageView[2];
	private int cur_page;
	private static String[] typeStrings;
	/**
	 * Same array object as Constant.counts, so zeroing an entry here also changes what
	 * Constant.counts holds.
	 */
	private int[] counts;

	private float density;
	private int screenHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news);
		pelverioApp.getInstance().addActivity(this);

		counts = Constant.counts;

		cur_page = 0;

		typeStrings = getResources().getStringArray(R.array.news_title);

		pageImageView[0] = (ImageView) findViewById(R.id.page_0);
		pageImageView[1] = (ImageView) findViewById(R.id.page_1);

		viewPager = (ViewPager) findViewById(R.id.viewpager);

		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < 2; i++) {
			GridView mGridView = (GridView) inflater.inflate(R.layout.gridview, null);
			MyAdapter adapter = new MyAdapter(i);
			mGridView.setAdapter(adapter);
			mGridView.setOnItemClickListener(itemClickListener);
			list.add(mGridView);
		}

		viewPager.setAdapter(mPagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				cur_page = position;
				// There are only two pages, so 1 - position is always the other dot: selecting
				// page 1 lights page_1 and dims page_0.
				pageImageView[position].setBackgroundResource(R.drawable.circle_2);
				pageImageView[1 - position].setBackgroundResource(R.drawable.circle_1);
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
			}
		});

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
		density = dm.density;
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Example: page 1, position 2 gives index 6, so counts[6] is cleared, Constant.news[6]
			// is recorded, and newsTypes[6], which is 6, is sent along with position 6.
			counts[cur_page * 4 + position] = 0;
			UserActionUtil.saveUserAction(NewsActivity.this, Constant.news[cur_page * 4 + position]);

			Intent mIntent = new Intent(NewsActivity.this, NewsDetailActivity.class);
			mIntent.putExtra(NEWS, newsTypes[cur_page * 4 + position]);
			mIntent.putExtra(NEWSP, cur_page * 4 + position);
			startActivity(mIntent);
			// This screen finishes after starting the detail screen, so it is not left on the back
			// stack.
			finish();
		}
	};

	private PagerAdapter mPagerAdapter = new PagerAdapter() {

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity is enough to match a page
			// to its key.
			return view == object;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public void destroyItem(View container, int position, Object e) {
			((ViewPager) container).removeView(list.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(list.get(position));
			return list.get(position);
		}
	};

	private class MyAdapter extends BaseAdapter {

		/**
		 * One row of four drawables per page, in the same order as the flat index.
		 */
		private Integer[][] imgs = new Integer[][] { { R.drawable.news_0, R.drawable.news_1, R.drawable.news_2, R.drawable.news_3 },
				{ R.drawable.news_4, R.drawable.news_5, R.drawable.news_6, R.drawable.news_7 } };

		int num;

		public MyAdapter(int n) {
			num = n;
		}

		public int getCount() {
			return imgs[num].length;
		}

		public Object getItem(int item) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), item);
			return bitmap;
		}

		public long getItemId(int id) {
			// Item ids are this page's news type codes: page 0, id 0 gives 8.
			return newsTypes[num * 4 + id];
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(NewsActivity.this).inflate(R.layout.news_grid, null);
			}

			// icon edge: half of the screen height left after the fixed parts
			int freeHeight = (int) (screenHeight - 255F * density);

			ImageView view = (ImageView) convertView.findViewById(R.id.news_grid_i);
			view.setBackgroundResource(imgs[num][position]);
			// The icon is a square whose edge is half of freeHeight. On a 1920 pixel screen at
			// density 3, freeHeight is 1920 - 765 = 1155 and the edge is 577 pixels.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(freeHeight / 2, freeHeight / 2);
			view.setLayoutParams(params);

			TextView textView = (TextView) convertView.findViewById(R.id.news_grid_t);
			textView.setText(typeStrings[num * 4 + position]);

			// A non-zero counter for the category makes the count view visible.
			if (counts[num * 4 + position] != 0) {
				convertView.findViewById(R.id.count).setVisibility(View.VISIBLE);
			}

			return convertView;
		}

	}

}
