/*
 * Shows the SMS conversation with one phone number as a chat list and lets the user send a reply.
 * onCreate reads the number and name from the launching intent, wires up the list, edit box and
 * send button, then calls queryMessage. queryMessage starts an asynchronous query of the SMS
 * provider, and its callback fills dataArrayList in date order and refreshes ContentAdapter. The
 * text watcher keeps canSend in step with the edit box, and the send button appends the sent text
 * to the same list so it shows without a requery. The DbHelper opened in onCreate is reopened
 * before each write if needed and closed in onDestroy.
 */
package com.pelverio.pelverio;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelverio.util.CommonUtil;
import com.pelverio.util.DbHelper;
import com.pelverio.util.SosUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MessageDetailActivity extends BaseActivity {

	private static final String Tag = "MessageDetailActivity";

	private ListView mListView;
	private LinearLayout footLayout;
	private TextView mTextView;
	private EditText mEditText;

	private DbHelper helper;
	private LayoutInflater inflater;

	/**
	 * Shared row store: every row is a map with name, content, type and date keys. The query
	 * callback and the send button fill it, and ContentAdapter and the item click handler read it.
	 */
	private ArrayList<HashMap<String, String>> dataArrayList;
	private ContentAdapter adapter;
	private String phoneString;
	private String nameString;

	private ProgressBar bar;
	/**
	 * True only while the edit box holds text. The watcher sets it and the send button checks it,
	 * so an empty message is never sent.
	 */
	private boolean canSend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_detail);

		canSend = false;

		helper = new DbHelper(this);
		helper.open();

		inflater = LayoutInflater.from(this);

		Bundle mBundle = getIntent().getExtras();
		// Without a bundle the activity shows an error and closes before any view or query is set
		// up, so the list, adapter and view fields stay null.
		if (mBundle == null) {
			ShowMessage(R.string.msg_error);
			finish();
		} else {
			phoneString = mBundle.getString("msgPhone");
			nameString = mBundle.getString("msgName");
			GetHeadBack(nameString);

			bar = (ProgressBar) findViewById(R.id.bar);

			dataArrayList = new ArrayList<HashMap<String, String>>();
			mListView = (ListView) findViewById(R.id.msg_detail_list);
			adapter = new ContentAdapter();
			mListView.setAdapter(adapter);
			mListView.setOnItemClickListener(itemClickListener);

			mEditText = (EditText) findViewById(R.id.msg_detail_edit);
			mEditText.addTextChangedListener(watcher);
			mTextView = (TextView) findViewById(R.id.msg_detail_send);
			mTextView.setOnClickListener(onClickListener);

			footLayout = (LinearLayout) findViewById(R.id.msg_detail_foot);
			footLayout.setFocusable(true);
			footLayout.setFocusableInTouchMode(true);

			queryMessage();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A fresh list before the requery keeps rows loaded earlier from being added a second time
		// when the user comes back to this screen.
		dataArrayList = new ArrayList<HashMap<String, String>>();
		queryMessage();
	}

	@Override
	protected void onDestroy() {
		if (helper != null && helper.isOpen()) {
			helper.close();
		}
		super.onDestroy();
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (canSend) {
				// The send time is taken once, so the list row and the date passed to
				// helper.changeDate carry the same value.
				long time = new Date().getTime();
				String msg = mEditText.getText().toString();

				new SosUtil(MessageDetailActivity.this).sendSms(msg, phoneString, true);

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", nameString);
				map.put("content", msg);
				// Type 2 is the SMS provider's value for a sent message, so ContentAdapter draws
				// this row on the same side as queried sent messages.
				map.put("type", "2");
				map.put("date", time + "");
				dataArrayList.add(map);
				adapter.notifyDataSetChanged();
				mListView.setSelection(adapter.getCount() - 1);
				// Clearing the box fires the watcher, which resets canSend and the button
				// background.
				mEditText.setText("");

				// The write needs an open helper, so it is reopened if it has been closed.
				if (!helper.isOpen()) {
					helper.open();
				}
				helper.changeDate(phoneString, CommonUtil.formatDate(time + "", "yyyy-MM-dd HH:mm"));
			}
		}
	};

	private TextWatcher watcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			if (s.toString().length() == 0) {
				canSend = false;
				mTextView.setBackgroundResource(R.drawable.send_msg);
			} else {
				canSend = true;
				mTextView.setBackgroundResource(R.drawable.send_msg_down);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The click position maps straight into dataArrayList, the same list the adapter
			// draws, and only the message body is passed on to MessageBigActivity.
			HashMap<String, String> map = dataArrayList.get(position);
			Intent mIntent = new Intent(MessageDetailActivity.this, MessageBigActivity.class);
			mIntent.putExtra("content", map.get("content"));
			startActivity(mIntent);
		}
	};

	private void queryMessage() {
		String[] projection = new String[] { "_id", "address", "person", "body", "date", "type" };
		queryHandler = new QueryHandler(getContentResolver());
		// Matches the number as given or as returned by CommonUtil.get86String, sorted by the date
		// column ascending. Token and cookie are unused, and the rows arrive in onQueryComplete.
		queryHandler.startQuery(0, null, Uri.parse("content://sms"), projection, "address = ? OR address = ?", new String[] {
				phoneString, CommonUtil.get86String(phoneString) }, "date");
	}

	private QueryHandler queryHandler;

	private class QueryHandler extends AsyncQueryHandler {

		public QueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			super.onQueryComplete(token, cookie, cursor);
			// The progress bar is hidden even when the cursor is null. The adapter is still
			// refreshed below, so an empty conversation shows as an empty list.
			bar.setVisibility(View.GONE);

			if (cursor != null) {
				// Column indexes are looked up once, outside the row loop.
				int nameFieldColumnIndex = cursor.getColumnIndex("person");
				int numberFieldColumnIndex = cursor.getColumnIndex("address");
				int smsbodyColumn = cursor.getColumnIndex("body");
				int dateColumn = cursor.getColumnIndex("date");
				int typeColumn = cursor.getColumnIndex("type");
				while (cursor.moveToNext()) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("name", cursor.getString(nameFieldColumnIndex));
					map.put("content", cursor.getString(smsbodyColumn));
					map.put("type", cursor.getString(typeColumn));
					map.put("date", cursor.getString(dateColumn));

					if (!helper.isOpen()) {
						helper.open();
					}
					// For every row, helper.changeCount gets 0 and that row's address, so the call
					// repeats once per message.
					helper.changeCount(0, cursor.getString(numberFieldColumnIndex));

					dataArrayList.add(map);
				}
				cursor.close();
			}
			adapter.notifyDataSetChanged();
			// Jumps to the last row, which is the newest because rows come in ascending date
			// order.
			mListView.setSelection(adapter.getCount() - 1);
		}

	}

	/**
	 * Caches the three text views of a row so recycled rows skip findViewById.
	 */
	static class Holder {
		TextView timeTextView;
		TextView oTextView;
		TextView cTextView;
	}

	private class ContentAdapter extends BaseAdapter {

		public int getCount() {
			return dataArrayList.size();
		}

		public HashMap<String, String> getItem(int position) {
			return dataArrayList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				HashMap<String, String> map = getItem(position);

				Holder holder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.msg_detail_item, null);
					holder = new Holder();
					holder.timeTextView = (TextView) convertView.findViewById(R.id.msg_detail_time);
					holder.cTextView = (TextView) convertView.findViewById(R.id.msg_detail_text);
					holder.oTextView = (TextView) convertView.findViewById(R.id.msg_detail_text_own);
					convertView.setTag(holder);
				} else {
					holder = (Holder) convertView.getTag();
				}

				// Rows of any type other than 2 use cTextView, and sent rows use oTextView. Both
				// branches set both visibilities because a recycled row may still show the other
				// side.
				if (Integer.valueOf(map.get("type")) != 2) {
					holder.cTextView.setVisibility(View.VISIBLE);
					holder.cTextView.setText(map.get("content"));
					holder.oTextView.setVisibility(View.GONE);
				} else {
					holder.oTextView.setVisibility(View.VISIBLE);
					holder.oTextView.setText(map.get("content"));
					holder.cTextView.setVisibility(View.GONE);
				}

				// The date is epoch milliseconds as text, from the provider or from the send
				// button, and is shown as month, day and time.
				holder.timeTextView.setText(CommonUtil.formatDate(map.get("date"), "MM-dd HH:mm"));
			} catch (Exception e) {
				Log.e(Tag, e.toString());
			}
			return convertView;
		}
	}
}
