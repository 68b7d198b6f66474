/*
 * Shows the call history with one contact from a serialized list of maps passed in the intent. In
 * that list, one-key maps are date headers and fuller maps are call rows; the adapter and holder
 * draw both kinds from one layout. The call button stores a start time and dials through SosUtil
 * with a StateListener. When that listener sees off-hook followed by idle, it sets shouldRefresh
 * and starts an intent for this class. The next onResume with the flag set inserts an outgoing row
 * with the measured duration. isPhoneCalling is static, so it is shared across instances.
 */
package com.pelverio.pelverio;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverio.util.CommonUtil;
import com.pelverio.util.DbHelper;
import com.pelverio.util.HeadBackUtil;
import com.pelverio.util.SosUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CalllogDetailActivity extends BaseActivity {

	private static final String Tag = "CalllogDetailActivity";
	/**
	 * Row keys by index: 0 type, 1 name, 2 header date text or call time, 3 duration in seconds, 4
	 * phone; type and duration are stored as strings and parsed when drawn.
	 */
	private static String[] mapkey = { "type", "name", "date", "duration",
			"phone" };
	/**
	 * Set only on off-hook, so an idle state reported before any call is ignored.
	 */
	private static boolean isPhoneCalling = false;
	private ContentAdapter adapter;
	private ArrayList<HashMap<String, Object>> dataArrayList;
	/**
	 * Indexed by call type minus one: 1 incoming, 2 outgoing, 3 missed.
	 */
	private int[] imgIds = { R.drawable.calllog_incoming,
			R.drawable.calllog_outgoing, R.drawable.calllog_missed };
	private int[] typeIds = { R.string.call_in, R.string.call_out,
			R.string.call_miss };
	private HeadBackUtil headback;
	private String nameString;
	private String phoneString;
	private TextView callTextView;
	private LayoutInflater inflater;
	/**
	 * Set by StateListener after a call ends, then consumed and reset in onResume.
	 */
	private boolean shouldRefresh;
	/**
	 * Wall-clock time of the tap, so the inserted duration also counts dialing and ringing time.
	 */
	private long callStartTime;
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calllog_detail);
		shouldRefresh = false;
		pelverioApp.getInstance().addActivity(this);
		inflater = LayoutInflater.from(this);
		Bundle mBundle = getIntent().getExtras();
		// With no extras there is nothing to show, so the screen reports an error and finishes
		// before any view is wired.
		if (mBundle == null) {
			CommonUtil.showMsg(this, getResources().getString(R.string.msg_error));
			back();
		} else {
			nameString = mBundle.getString("callName");
			headback = new HeadBackUtil(this);
			headback.init(nameString);
			headback.setBackPath(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					back();
				}
			});
			// The extra must be an ArrayList of HashMap with at least two entries, because index 1
			// is read next.
			dataArrayList = (ArrayList<HashMap<String, Object>>) mBundle
					.getSerializable("callDetail");
			// The first entry is the date header; the second, the latest call, carries the number.
			phoneString = (String) dataArrayList.get(1).get(mapkey[4]);
			mListView = (ListView) findViewById(R.id.calllog_list);
			adapter = new ContentAdapter();
			mListView.setAdapter(adapter);
			callTextView = (TextView) findViewById(R.id.head_btn);
			callTextView.setBackgroundResource(R.drawable.ic_action_call);
			callTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callStartTime = System.currentTimeMillis();
					// Each tap builds a new SosUtil and a new StateListener.
					new SosUtil(CalllogDetailActivity.this,new StateListener()).call(phoneString);
				}
			});
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (shouldRefresh) {
			// After a call, this puts a new outgoing row at the top, under today's date header: a new
			// one when today's text differs from the date of the current first entry, else that entry.
			ArrayList<HashMap<String, Object>> tmpArrayList = (ArrayList<HashMap<String, Object>>) dataArrayList.clone();
			// The adapter reads the field, so swapping in a new list and notifying is enough to
			// redraw; the clone is shallow, so the old maps are reused as they are.
			dataArrayList = new ArrayList<HashMap<String, Object>>();
			// Cleared first so a later resume does not insert the same call again.
			shouldRefresh = false;
			SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// 拆分为年、月、日、时间
			String[] date_o = sfd.format(new Date()).split("[- ]");
			// "yyyy-MM-dd HH:mm" split on '-' or space gives four parts, so date_o[3] is the
			// "HH:mm" time and parts 1 and 2 build the header text.
			String date = CommonUtil.deleteZero(date_o[1]) + "月"
					+ CommonUtil.deleteZero(date_o[2]) + "日";
			// Exact text comparison, so today's header is reused only if it was built in this same
			// form.
			if (!date.equals(tmpArrayList.get(0).get(mapkey[2]))) {
				HashMap<String, Object> dateMap = new HashMap<String, Object>();
				dateMap.put(mapkey[2], date);
				dataArrayList.add(dateMap);
			} else {
				// Keeping the existing header avoids two headers for the same day.
				dataArrayList.add(tmpArrayList.remove(0));
			}
			HashMap<String, Object> map = new HashMap<String, Object>();	
			// Type "2" maps to index 1, the outgoing icon; the name key is left out, so the row
			// has four keys and never passes as a header.
			map.put(mapkey[0], "2");
			map.put(mapkey[2], date_o[3]);
			// Integer division truncates, e.g. 95,400 ms becomes "95".
			map.put(mapkey[3], String.valueOf((System.currentTimeMillis() - callStartTime) / 1000));
			map.put(mapkey[4], phoneString);
			dataArrayList.add(map);
			// The older rows follow the new call in their previous order.
			dataArrayList.addAll(tmpArrayList);
			adapter.notifyDataSetChanged();
		}
	}

	private void back() {
		pelverioApp.isHomePress = false;
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivity in onCreate.
		pelverioApp.getInstance().removeActivity(this);
	}

	private class ContentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataArrayList.size();
		}

		@Override
		public HashMap<String, Object> getItem(int position) {
			return dataArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// One-key maps are date headers, so they cannot be clicked.
			if (getItem(position).size() == 1)
				return false;
			else
				return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row with a non-numeric type or duration throws inside updateData; the error is
			// printed and the view is returned as it stands.
			try {
				HashMap<String, Object> map = dataArrayList.get(position);
				ContentHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.calllog_detail_item,
							null);
					holder = new ContentHolder(convertView);
					// The holder rides on the view so recycled rows skip the lookups.
					convertView.setTag(holder);
				} else {
					holder = (ContentHolder) convertView.getTag();
				}
				holder.updateData(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Holds the views of one item layout that serves both headers and call rows; updateData
	 * switches visibility by row kind.
	 */
	private class ContentHolder {
		private TextView timeTextView;
		private TextView typeTextView;
		private TextView durationTextView;
		private TextView dateTextView;
		private TextView lineTextView;

		public ContentHolder(View view) {
			typeTextView = (TextView) view.findViewById(R.id.call_item_type);
			timeTextView = (TextView) view.findViewById(R.id.call_item_time);
			durationTextView = (TextView) view
					.findViewById(R.id.call_item_duration);
			dateTextView = (TextView) view.findViewById(R.id.date_tag_item);
			lineTextView = (TextView) view.findViewById(R.id.listview_divider);
		}

		public void updateData(HashMap<String, Object> data) {
			if (data.size() == 1) {
				timeTextView.setVisibility(View.GONE);
				typeTextView.setVisibility(View.GONE);
				durationTextView.setVisibility(View.GONE);
				dateTextView.setVisibility(View.VISIBLE);
				lineTextView.setVisibility(View.GONE);
				dateTextView.setText((CharSequence) data.get(mapkey[2]));
			} else {
				timeTextView.setVisibility(View.VISIBLE);
				typeTextView.setVisibility(View.VISIBLE);
				durationTextView.setVisibility(View.VISIBLE);
				dateTextView.setVisibility(View.GONE);
				lineTextView.setVisibility(View.VISIBLE);
				// Type "1".."3" becomes 0..2; any other number falls back to 2, the missed-call
				// icon.
				int index = Integer.valueOf((String) data.get(mapkey[0])) - 1;
				if (index > 2 || index < 0)
					index = 2;
				typeTextView.setBackgroundResource(imgIds[index]);
				String time = (String) data.get(mapkey[2]);
				timeTextView.setText(time);
				int duration = Integer.valueOf((String) data.get(mapkey[3]));
				if (duration < 0)
					duration = 0;
				StringBuilder builder = new StringBuilder();
				// Missed calls get a ringing label before the duration.
				if (index == 2)
					builder.append("响铃");
				// Only durations over 60 are split, so 60 prints as "60秒" and 125 as "2分5秒".
				if (duration > 60) {
					int minutes = duration / 60;
					duration = duration % 60;
					builder.append(minutes).append("分").append(duration).append("秒");
				} else {
					builder.append(duration).append("秒");
				}
				durationTextView.setText(builder.toString());
			}
		}

	}

	private class StateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				isPhoneCalling = true;
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				if (isPhoneCalling) {
					// Also raises the shared reload flag in DbHelper.
					DbHelper.SHOULDRELOADCALL = true;
					shouldRefresh = true;
					Intent mIntent = new Intent(getApplicationContext(), CalllogDetailActivity.class);
					startActivity(mIntent);
					// Reset so a later idle without a new call does nothing.
					isPhoneCalling = false;
				}
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}
}
