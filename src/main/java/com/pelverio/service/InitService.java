package com.pelverio.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.pelverio.pelverio.MessageActivity;
import com.pelverio.util.CommonUtil;
import com.pelverio.util.DbHelper;

import java.util.ArrayList;

/**
 * 读取手机的短信会话，按亲人、联系人、陌生人分类后写入sms_content表。
 * Runs on the IntentService worker thread, so requests from GuidanceActivity and MessageActivity
 * are handled one after another. When done, "msg_first" becomes false, which MessageActivity polls
 * for, and the service stops itself.
 */
public class InitService extends IntentService {
	private static final String Tag = "InitService";
	private static final Uri SMS_URI = Uri.parse("content://sms");

	public InitService() {
		super(Tag);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		DbHelper helper = new DbHelper(this);
		helper.open();
		ArrayList<ContentValues> values = new ArrayList<ContentValues>();
		// 会话按时间倒序，MessageActivity按此顺序分日期
		Cursor threadCursor = getContentResolver().query(MessageActivity.THREADS_URI,
				new String[] { "_id", "date", "recipient_ids" }, null, null, "date DESC");
		while (threadCursor.moveToNext()) {
			long threadId = threadCursor.getLong(0);
			String date = CommonUtil.formatDate(threadCursor.getString(1), "yyyy-MM-dd HH:mm");
			// recipient_ids holds the canonical address id of the thread's number.
			Cursor addrCursor = getContentResolver().query(MessageActivity.ADDR_URI,
					new String[] { "address" }, "_id=?", new String[] { threadCursor.getString(2) }, null);
			if (addrCursor.moveToFirst()) {
				String phone = addrCursor.getString(0);
				String name = CommonUtil.getContactName(this, phone);
				int type;
				if (helper.isRelative(phone.replace("+86", ""))) {
					type = DbHelper.SMS_TYPE_RELATIVE;
				} else if (name != null) {
					type = DbHelper.SMS_TYPE_CONTACT;
				} else {
					type = DbHelper.SMS_TYPE_STRANGER;
				}
				values.add(helper.createValue(name, threadId, getUnreadCount(threadId), date, phone, type));
			}
			addrCursor.close();
		}
		threadCursor.close();
		helper.clearSms();
		helper.batchAddSms(values);
		helper.close();
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
				.putBoolean("msg_first", false).commit();
		DbHelper.SHOULDRELOAD = true;
		// IntentService stops itself once the queued requests are handled.
	}

	//会话中收到的未读短信的条数
	private int getUnreadCount(long threadId) {
		Cursor cursor = getContentResolver().query(SMS_URI, new String[] { "_id" },
				"thread_id=? and type=1 and read=0", new String[] { String.valueOf(threadId) }, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
