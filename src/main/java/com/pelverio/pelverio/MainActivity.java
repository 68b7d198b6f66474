package com.pelverio.pelverio;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelverio.util.DbHelper;
import com.pelverio.util.SosUtil;
import com.pelverio.util.TransitionUtil;
import com.pelverio.view.RotateRelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 锁屏界面，由LockService在灭屏时打开。第0页是RotateRelativeLayout：向右拖动解锁，向左滑到第1页的亲人列表，
 * 在第1页向右滑回到第0页。
 */
public class MainActivity extends BaseActivity {
	/**
	 * Static, read by RotateRelativeLayout to decide what a gesture means. 0 is the lock page,
	 * 1 the family contacts.
	 */
	public static int curPage;
	public static final int MSG_LEFT = 0;
	public static final int MSG_RIGHT = 1;
	public static final int MSG_LOCK_SUCESS = 2;

	private LinearLayout centerLayout;
	private ListView contactListView;
	private ArrayList<HashMap<String, Object>> contactList;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LEFT:
				curPage = 1;
				fillContacts();
				centerLayout.setVisibility(View.VISIBLE);
				break;
			case MSG_RIGHT:
				curPage = 0;
				centerLayout.setVisibility(View.GONE);
				break;
			case MSG_LOCK_SUCESS:
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// 每次锁屏都从第0页开始
		curPage = 0;
		((RotateRelativeLayout) findViewById(R.id.rotate_layout)).setHandler(mHandler);
		findViewById(R.id.lock_icon).setOnClickListener(sosClickListener);
		centerLayout = (LinearLayout) findViewById(R.id.lock_center_wrap);
		contactListView = (ListView) findViewById(R.id.lock_contact_list);
		contactListView.setEmptyView(findViewById(R.id.lock_no_contact));
		contactListView.setOnItemClickListener(contactClickListener);
	}

	/**
	 * Reads the family contacts (flag 0) each time page 1 opens.
	 */
	private void fillContacts() {
		contactList = new ArrayList<HashMap<String, Object>>();
		DbHelper helper = new DbHelper(this);
		helper.open();
		Cursor cursor = helper.getFastContact(DbHelper.FAST);
		if (cursor.getCount() != 0) {
			do {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("number", cursor.getString(1));
				map.put("name", cursor.getString(2));
				contactList.add(map);
			} while (cursor.moveToNext());
		}
		cursor.close();
		helper.close();
		contactListView.setAdapter(new SimpleAdapter(this, contactList, R.layout.lock_contact_item,
				new String[] { "name" }, new int[] { R.id.tv }));
	}

	//拨打亲人的第一个号码
	private AdapterView.OnItemClickListener contactClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String number = (String) contactList.get(position).get("number");
			new SosUtil(MainActivity.this, new PhoneStateListener()).call(number.split(",")[0]);
		}
	};

	//打开一键求助
	private View.OnClickListener sosClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TransitionUtil ts = new TransitionUtil();
			ts.Make(MainActivity.this, SosActivity.class);
			ts.IsFinishFrom(false);
			ts.Execute();
		}
	};

	/**
	 * 锁屏时返回键不起作用，只能拖动解锁。
	 */
	@Override
	public void onBackPressed() {
	}
}
