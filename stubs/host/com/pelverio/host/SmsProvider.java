// Host stand-in for the phone's messaging providers (authorities sms and mms-sms): SMS rows in
// SQLite, with the conversations and canonical addresses derived from them.
package com.pelverio.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Telephony;

/**
 * sms, sms/inbox and sms/sent (inserting there sets type 1 or 2); mms-sms/conversations (one row
 * per thread: _id, date of the newest message, message_count, recipient_ids, snippet, read) and
 * mms-sms/canonical-addresses. Each address has one thread, matched with "+86" stripped; the
 * thread id is the id of the address's canonical address, so recipient_ids is the thread id.
 */
public class SmsProvider extends ContentProvider {
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
						+ " person INTEGER, body TEXT, date INTEGER, type INTEGER, read INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
				db.execSQL("CREATE VIEW threads AS SELECT thread_id AS _id, MAX(date) AS date, COUNT(*) AS message_count,"
						+ " CAST(thread_id AS TEXT) AS recipient_ids, (SELECT b.body FROM sms b WHERE b.thread_id = s.thread_id"
						+ " ORDER BY b.date DESC, b._id DESC LIMIT 1) AS snippet, MIN(read) AS read FROM sms s GROUP BY thread_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues row = new ContentValues(values);
		String box = uri.getLastPathSegment();
		if ("inbox".equals(box)) {
			row.put("type", Telephony.Sms.MESSAGE_TYPE_INBOX);
		} else if ("sent".equals(box)) {
			row.put("type", Telephony.Sms.MESSAGE_TYPE_SENT);
		}
		String address = row.getAsString("address");
		Cursor c = db.query("canonical_addresses", new String[] { "_id" }, "REPLACE(address, '+86', '') = ?",
				new String[] { address.replace("+86", "") }, null, null, null);
		long threadId;
		if (c.moveToFirst()) {
			threadId = c.getLong(0);
		} else {
			ContentValues canonical = new ContentValues();
			canonical.put("address", address);
			threadId = db.insert("canonical_addresses", null, canonical);
		}
		c.close();
		row.put("thread_id", threadId);
		return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, db.insert("sms", null, row));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The URI is ignored: an sms/<id> or conversations URI still updates only by the selection
		// over sms rows, unlike the phone's provider, which narrows to that message or thread.
		return helper.getWritableDatabase().update("sms", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deleting through a conversations URI with no selection removes every message here, not
		// just that thread's messages as on a phone.
		return helper.getWritableDatabase().delete("sms", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** sms, threads or canonical_addresses */
	private String table(Uri uri) {
		if (uri.getAuthority().equals("mms-sms")) {
			return uri.getPathSegments().get(0).equals("conversations") ? "threads" : "canonical_addresses";
		}
		return "sms";
	}
}
