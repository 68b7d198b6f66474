/*
 * Lists SMS conversations from the local database on three swipeable pages, one for each value of
 * a row's type column (0, 1, 2). When the static reload flag is set, onResume builds fresh lists
 * and either reads the database at once or polls once a second until the "msg_first" preference
 * turns false. getDataFromDb fills each list with date-header rows and conversation rows, and the
 * pager adapter binds each list to one of three ListViews. Tapping a row opens the detail screen,
 * clears its count badge and marks the thread read on a background thread, while tab clicks and
 * page swipes both go through setTabSelection.
 */
package com.pelverio.pelverio;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelverio.service.InitService;
import com.pelverio.util.CommonUtil;
import com.pelverio.util.DbHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

public class MessageActivity extends BaseActivity {

	private static final String Tag = "MessageActivity";

	/**
	 * Only the first load of this activity instance skips rebuilding the pages.
	 */
	private boolean hasCome = false;

	/**
	 * Keys shared by the cursor columns and the row maps: name shown (maybe shortened), thread id,
	 * count for the badge, date or time, phone, and the full name passed to the detail screen.
	 */
	private static final String[] mapKey = new String[] { "name", "t_id",
			"count", "date", "phone", "showName" };

	public static final Uri THREADS_URI = Uri
			.parse("content://mms-sms/conversations?simple=true");

	public static final Uri ADDR_URI = Uri
			.parse("content://mms-sms/canonical-addresses");

	private LayoutInflater inflater;
	private DbHelper helper;

	private TextView headTextView;
	private TextView relativeTextView;
	private TextView contactTextView;
	private TextView strangerTextView;
	private ImageView relativeImageView;
	private ImageView contactImageView;
	private ImageView strangerImageView;
	private ViewPager viewPager;
	/**
	 * Inflated once in initView and reused as the pages; the index in this list is the page
	 * position.
	 */
	private ArrayList<ListView> mViewItems = new ArrayList<ListView>();
	/**
	 * One adapter per page, created in instantiateItem; an entry stays null until its page is
	 * created, which getDataFromDb checks before notifying.
	 */
	private BaseAdapter[] adapter;

	private ProgressBar bar;

	/**
	 * Replaced with new instances on every reload, so an adapter built over an old list must be
	 * recreated to show the new rows.
	 */
	private ArrayList<HashMap<String, Object>> relativeArrayList;
	private ArrayList<HashMap<String, Object>> contactArrayList;
	private ArrayList<HashMap<String, Object>> strangerArrayList;

	private OnClickListener relativeListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			setTabSelection(0);
			viewPager.setCurrentItem(0);
		}
	};

	private OnClickListener contactListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			setTabSelection(1);
			viewPager.setCurrentItem(1);
		}
	};

	private OnClickListener strangerListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			setTabSelection(2);
			viewPager.setCurrentItem(2);
		}
	};

	public OnPageChangeListener PageChangeListener = new OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {

			if (arg0 != 3) {
				setTabSelection(arg0);
			}
		}
	};

	/**
	 * Reposts itself every second through mHandler while "msg_first" is still true, then loads the
	 * data once and stops.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {

			boolean isFirst = GetPreferences().getBoolean("msg_first", true);
			if (isFirst) {
				mHandler.postDelayed(this, 1000);
			} else {
				getDataFromDb();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		SetMainTab(2);

		inflater = LayoutInflater.from(this);
		// Opened here and closed in onDestroy; every query and update in this activity goes
		// through it.
		helper = new DbHelper(MessageActivity.this);
		helper.open();

		initView();

		adapter = new BaseAdapter[3];
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to this activity, for example back from the detail screen, forces the lists to
		// be rebuilt on the next onResume.
		DbHelper.SHOULDRELOAD = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The flag is static and also set in onDestroy, so a new instance of this activity reloads
		// as well.
		if (DbHelper.SHOULDRELOAD) {
			relativeArrayList = new ArrayList<HashMap<String, Object>>();
			contactArrayList = new ArrayList<HashMap<String, Object>>();
			strangerArrayList = new ArrayList<HashMap<String, Object>>();

			ViewPagerAdapter viewAdapter = new ViewPagerAdapter();
			viewPager.setAdapter(viewAdapter);
			viewPager.setOnPageChangeListener(PageChangeListener);

			boolean isFirst = GetPreferences().getBoolean("msg_first", true);
			// A poll still pending from before would fill the new lists a second time.
			mHandler.removeCallbacks(runnable);
			if (isFirst) {
				mHandler.postDelayed(runnable, 1000);
			} else {
				getDataFromDb();
			}
			// Cleared so a later resume without a restart keeps the current lists.
			DbHelper.SHOULDRELOAD = false;

			// The first load already gets its pages from setAdapter. On later reloads, pages 1 and
			// 0 are removed and created again so their ContentAdapters are built over the new
			// lists, then the pager returns to the first page.
			if (hasCome) {
				viewPager.getAdapter().destroyItem(viewPager, 1, null);
				viewPager.getAdapter().destroyItem(viewPager, 0, null);
				viewPager.getAdapter().instantiateItem(viewPager, 1);
				viewPager.getAdapter().instantiateItem(viewPager, 0);
				viewPager.setCurrentItem(0);
			} else {
				hasCome = true;
			}
			setTabSelection(0);
		}
	}

	private void initView() {
		bar = (ProgressBar) findViewById(R.id.bar);
		headTextView = (TextView) findViewById(R.id.head_title);
		headTextView.setText(getResources().getString(R.string.message));

		relativeTextView = (TextView) findViewById(R.id.home_sms_relative);
		relativeTextView.setOnClickListener(relativeListener);
		relativeImageView = (ImageView) findViewById(R.id.home_sms_relative_arrow);

		contactTextView = (TextView) findViewById(R.id.home_sms_contact);
		contactTextView.setOnClickListener(contactListener);
		contactImageView = (ImageView) findViewById(R.id.home_sms_contact_arrow);

		strangerTextView = (TextView) findViewById(R.id.home_sms_stranger);
		strangerTextView.setOnClickListener(strangerListener);
		strangerImageView = (ImageView) findViewById(R.id.home_sms_stranger_arrow);

		viewPager = (ViewPager) findViewById(R.id.sms_viewpager);
		mViewItems.add((ListView) inflater.inflate(R.layout.listview, null));
		mViewItems.add((ListView) inflater.inflate(R.layout.listview, null));
		mViewItems.add((ListView) inflater.inflate(R.layout.listview, null));
	}

	/**
	 * Resets all three tabs, then highlights one; any index other than 0 or 1 highlights the third
	 * tab.
	 */
	private void setTabSelection(int index) {
		clearSelection();
		if (index == 0) {
			relativeTextView.setTextColor(getResources().getColor(
					R.color.white));
			relativeImageView.setImageResource(R.drawable.arrow);
		} else if (index == 1) {
			contactTextView
					.setTextColor(getResources().getColor(R.color.white));
			contactImageView.setImageResource(R.drawable.arrow);
		} else {
			strangerTextView.setTextColor(getResources().getColor(R.color.white));
			strangerImageView.setImageResource(R.drawable.arrow);
		}
	}

	private void clearSelection() {
		relativeTextView.setTextColor(getResources().getColor(
				R.color.contract_gray));
		contactTextView.setTextColor(getResources().getColor(
				R.color.contract_gray));
		strangerTextView.setTextColor(getResources().getColor(
				R.color.contract_gray));
		relativeImageView.setImageResource(R.drawable.arrow_unselect);
		contactImageView.setImageResource(R.drawable.arrow_unselect);
		strangerImageView.setImageResource(R.drawable.arrow_unselect);
	}

	/**
	 * Used only to post the polling runnable on the main thread; handleMessage adds nothing.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		pelverioApp.getInstance().removeActivity(this);
		// Drops a pending poll so it cannot run after the helper is closed.
		mHandler.removeCallbacks(runnable);

		if (helper != null && helper.isOpen()) {
			helper.close();
		}

		DbHelper.SHOULDRELOAD = true;
	}

	/**
	 * Each cursor row goes to the list picked by its type column. The first time a day is seen for
	 * a type, a one-entry header map is added before that row, so headers sit above their rows
	 * only when the cursor returns rows ordered by day.
	 */
	private void getDataFromDb() {

		// Used to decide whether the year is shown in a day label.
		int cur_year = Calendar.getInstance().get(Calendar.YEAR);
		Log.d(Tag, "enter read db");
		// 存放添加日期
		HashMap<Integer, HashSet<String>> tmpMap = new HashMap<Integer, HashSet<String>>();
		for (int i = 0; i < 3; i++) {
			HashSet<String> tmpSet = new HashSet<String>();
			tmpMap.put(i, tmpSet);
		}

		Cursor cursor = helper.getAllSms();
		// The do-while reads the row at the cursor's present position before moving on; with no
		// rows, InitService is started instead.
		if (cursor.getCount() != 0) {
			do {
				long id = cursor.getLong(cursor.getColumnIndex(mapKey[1]));
				int count = cursor.getInt(cursor.getColumnIndex(mapKey[2]));
				String name = cursor.getString(cursor
						.getColumnIndex(mapKey[0]));
				String phone = cursor.getString(cursor
						.getColumnIndex(mapKey[4]));
				String date_o = cursor.getString(cursor
						.getColumnIndex(mapKey[3]));
				// The part after the space is kept as the row's time. The part before it is split
				// on "-" into year, month and day: the label is month + 月 + day + 日, with year + 年
				// in front only when the year differs from the current one. Month and day pass
				// through CommonUtil.deleteZero first.
				String date = date_o.split(" ")[1];
				String[] date_s = date_o.split(" ")[0].split("-");
				date_o = "";
				if (Integer.parseInt(date_s[0]) != cur_year) {
					date_o += date_s[0] + "年";
				}
				date_o += CommonUtil.deleteZero(date_s[1]) + "月"
						+ CommonUtil.deleteZero(date_s[2]) + "日";
				// 添加上不同日期
				int type = cursor.getInt(cursor.getColumnIndex("type"));
				// The header map holds only the date key, so its size of one is how the adapters
				// tell headers from conversation rows.
				if (!tmpMap.get(type).contains(date_o)) {
					tmpMap.get(type).add(date_o);
					HashMap<String, Object> dateMap = new HashMap<String, Object>();
					dateMap.put(mapKey[3], date_o);
					getList(type).add(dateMap);
				}

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put(mapKey[1], id);
				map.put(mapKey[2], count);
				map.put(mapKey[4], phone);

				// A name longer than five characters shows its first five plus "..."; showName
				// always keeps the full text. An empty or null name falls back to the phone, cut
				// at fourteen characters.
				if (name != null && name.length() > 0) {
					if (name.length() > 5) {
						map.put(mapKey[0], name.substring(0, 5) + "...");
					} else {
						map.put(mapKey[0], name);
					}
					map.put(mapKey[5], name);
				} else {
					if (phone.length() > 14) {
						map.put(mapKey[0], phone.substring(0, 14) + "...");
					} else {
						map.put(mapKey[0], phone);
					}
					map.put(mapKey[5], phone);
				}
				// Headers store the day label under this key and conversation rows store the time.
				map.put(mapKey[3], date);
				getList(type).add(map);
			} while (cursor.moveToNext());
		} else {
			startService(new Intent(MessageActivity.this, InitService.class));
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		// Hides the progress bar and refreshes any adapter already created so visible pages show
		// the filled lists.
		bar.setVisibility(View.GONE);

		for (int i = 0; i < 3; i++) {
			if (adapter[i] != null) {
				adapter[i].notifyDataSetChanged();
			}
		}
	}

	/**
	 * Each page object is the ListView itself, which is why isViewFromObject compares identity.
	 * Every instantiateItem call builds a new adapter over the list current at that moment.
	 */
	private class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mViewItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes by position; the object argument is not used, so onResume can pass null.
			container.removeView(mViewItems.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			ListView convertView = mViewItems.get(position);
			switch (position) {
			case 0:
				adapter[0] = new ContentAdapter(relativeArrayList);
				break;
			case 1:
				adapter[1] = new ContentAdapter(contactArrayList);
				break;
			case 2:
				// The third page uses the adapter whose rows carry an add button.
				adapter[2] = new ContentAddAdapter(strangerArrayList);
				break;
			default:
				break;
			}

			convertView.setAdapter(adapter[position]);
			convertView.setOnItemClickListener(itemClickListener);

			container.addView(convertView);
			return convertView;
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The clicked position indexes the list of the current page, since that page's adapter
			// is built over the same list; header rows are disabled and never reach here.
			HashMap<String, Object> map = getList(viewPager.getCurrentItem())
					.get(position);

			Intent mIntent = new Intent(MessageActivity.this,
					MessageDetailActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putString("msgName", (String) map.get(mapKey[5]));
			mBundle.putString("msgPhone", (String) map.get(mapKey[4]));
			mIntent.putExtras(mBundle);

			// Marking the thread read runs on its own thread; any exception is printed and the
			// detail screen still opens.
			try {
				readMsg((Long) map.get(mapKey[1]));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Zeroing the count in the map hides the badge at once; changeCount then stores 0 for
			// this phone.
			if ((Integer) map.get(mapKey[2]) != 0) {
				map.put(mapKey[2], 0);
				adapter[viewPager.getCurrentItem()].notifyDataSetChanged();
			}

			helper.changeCount(0, (String) map.get(mapKey[4]));

			CommonUtil.log(Tag, "start the sms chat");
			startActivity(mIntent);
		}
	};

	/**
	 * Maps a page or type index to its list; any value outside 0–2 gives null.
	 */
	private ArrayList<HashMap<String, Object>> getList(int position) {
		ArrayList<HashMap<String, Object>> list = null;
		switch (position) {
		case 0:
			list = relativeArrayList;
			break;
		case 1:
			list = contactArrayList;
			break;
		case 2:
			list = strangerArrayList;
			break;
		}

		return list;
	}

	/**
	 * Recycles row views through a ContentHolder kept in the view tag. One-entry maps are date
	 * headers, which are disabled and drawn as a label.
	 */
	private class ContentAdapter extends BaseAdapter {

		private ArrayList<HashMap<String, Object>> mArrayList;

		public ContentAdapter(ArrayList<HashMap<String, Object>> mList) {
			this.mArrayList = mList;
		}

		@Override
		public int getCount() {
			return mArrayList.size();
		}

		@Override
		public HashMap<String, Object> getItem(int position) {
			return mArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItem(position).size() == 1 ? false : super
					.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try {
				final HashMap<String, Object> map = getItem(position);
				// 判断是否是日期标签
				boolean isTag = false;
				if (map.size() == 1) {
					isTag = true;
				}
				ContentHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.message_item, null);
					holder = new ContentHolder(convertView);
					convertView.setTag(holder);
				} else {
					holder = (ContentHolder) convertView.getTag();
				}
				holder.updateData(map, false, isTag);
			} catch (Exception e) {
				Log.e(Tag, e.toString());
			}
			return convertView;
		}
	}

	/**
	 * Same as ContentAdapter, but inflates the row layout with an add button and passes hasAdd
	 * true so the holder shows it and wires it to ContactAddActivity.
	 */
	private class ContentAddAdapter extends BaseAdapter {

		private ArrayList<HashMap<String, Object>> mArrayList;

		public ContentAddAdapter(ArrayList<HashMap<String, Object>> mList) {
			this.mArrayList = mList;
		}

		@Override
		public int getCount() {
			return mArrayList.size();
		}

		@Override
		public HashMap<String, Object> getItem(int position) {
			return mArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItem(position).size() == 1 ? false : super
					.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try {
				final HashMap<String, Object> map = getItem(position);
				// 判断是否是日期标签
				boolean isTag = false;
				if (map.size() == 1) {
					isTag = true;
				}
				ContentHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.message_item_add,
							null);
					holder = new ContentHolder(convertView);
					convertView.setTag(holder);
				} else {
					holder = (ContentHolder) convertView.getTag();
				}
				holder.updateData(map, true, isTag);
			} catch (Exception e) {
				Log.e(Tag, e.toString());
			}
			return convertView;
		}
	}

	/**
	 * Caches the views of one row. updateData sets every visibility on each bind, because a
	 * recycled view may last have shown either a header or a conversation.
	 */
	private class ContentHolder {

		private TextView nameTextView, timeTextView, numTextView, addTextView,
				dateTextView, lineTextView;
		private LinearLayout numLayout;

		public ContentHolder(View view) {
			nameTextView = (TextView) view.findViewById(R.id.msg_item_name);
			timeTextView = (TextView) view.findViewById(R.id.msg_item_time);
			numTextView = (TextView) view.findViewById(R.id.msg_item_num);
			numLayout = (LinearLayout) view
					.findViewById(R.id.msg_item_num_wrap);
			addTextView = (TextView) view.findViewById(R.id.msg_item_add);
			dateTextView = (TextView) view.findViewById(R.id.date_tag_item);
			lineTextView = (TextView) view.findViewById(R.id.listview_divider);
		}

		public void updateData(final HashMap<String, Object> data,
				boolean hasAdd, boolean isTag) {
			// 如果是标签
			if (isTag) {
				nameTextView.setVisibility(View.GONE);
				timeTextView.setVisibility(View.GONE);
				numTextView.setVisibility(View.GONE);
				numLayout.setVisibility(View.GONE);
				lineTextView.setVisibility(View.GONE);
				// Only rows from the add adapter pass hasAdd true, so the add view is touched only
				// there.
				if (hasAdd) {
					addTextView.setVisibility(View.GONE);
				}
				dateTextView.setVisibility(View.VISIBLE);
				dateTextView.setText((String) data.get(mapKey[3]));
			} else {
				nameTextView.setVisibility(View.VISIBLE);
				timeTextView.setVisibility(View.VISIBLE);
				numTextView.setVisibility(View.VISIBLE);
				numLayout.setVisibility(View.VISIBLE);
				lineTextView.setVisibility(View.VISIBLE);
				if (hasAdd) {
					addTextView.setVisibility(View.VISIBLE);
				}
				dateTextView.setVisibility(View.GONE);
				nameTextView.setText((String) data.get(mapKey[0]));
				timeTextView.setText((String) data.get(mapKey[3]));
				int count = (Integer) data.get(mapKey[2]);
				// Overrides the visibility set above: a count of zero hides the badge.
				if (count == 0) {
					numLayout.setVisibility(View.GONE);
				} else {
					numLayout.setVisibility(View.VISIBLE);
					numTextView.setText(count + "");
				}
				if (hasAdd) {
					// Set on every bind so the click uses this row's phone rather than that of a
					// row shown earlier in the recycled view.
					addTextView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent mIntent = new Intent(
									MessageActivity.this,
									ContactAddActivity.class);
							mIntent.putExtra("phone",
									(String) data.get(mapKey[4]));
							startActivity(mIntent);
						}
					});
				}
			}
		}
	}

	/**
	 * Runs ReadSmsRunnable on a new thread so the database check and CommonUtil.readSms stay off
	 * the UI thread.
	 */
	private void readMsg(long id) {
		ReadSmsRunnable readRunnable = new ReadSmsRunnable(id);
		Thread t = new Thread(readRunnable);
		t.start();
	}

	class ReadSmsRunnable implements Runnable {
		long id;

		ReadSmsRunnable(long i) {
			this.id = i;

		}

		@Override
		public void run() {
			// An id of -1 is skipped. The id is cast to int, recorded with addSmsState, and
			// readSms is called only when smsExist reports false for it.
			if (id != -1 && !helper.smsExist((int) id)) {
				helper.addSmsState((int) id);
				CommonUtil.readSms(MessageActivity.this, "" + id);
			}
		}
	}
}
