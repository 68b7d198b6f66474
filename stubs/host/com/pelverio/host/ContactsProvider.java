// Host stand-in for the phone's contacts provider (authority com.android.contacts): raw contacts
// and their data rows in SQLite, read through the phones and phone-lookup views as on a phone.
package com.pelverio.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;

/**
 * raw_contacts, data, data/phones and phone_lookup/&lt;number&gt;. A contact is its raw contact:
 * contact_id is the raw contact id and the display name is the given name of its name row. Every
 * change is announced on RawContacts.CONTENT_URI.
 */
public class ContactsProvider extends ContentProvider {
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, deleted INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
						+ " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
				// 每个号码一行，带上所属联系人的名字
				db.execSQL("CREATE VIEW phones AS SELECT p.*, p.raw_contact_id AS contact_id, NULL AS photo_id,"
						+ " (SELECT IFNULL(n.data2, n.data1) FROM data n WHERE n.raw_contact_id = p.raw_contact_id"
						+ " AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name"
						+ " FROM data p WHERE p.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
				// 按号码查人：去掉空格、横线和+86后比较
				db.execSQL("CREATE VIEW phone_lookup AS SELECT contact_id AS _id, display_name, data1 AS number,"
						+ " data2 AS type, photo_id, REPLACE(REPLACE(REPLACE(data1, ' ', ''), '-', ''), '+86', '') AS normalized"
						+ " FROM phones");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		if (uri.getPathSegments().get(0).equals("phone_lookup")) {
			// Numbers match only with spaces, dashes and "+86" stripped, so other forms (brackets,
			// a leading 86) miss, unlike the phone's loose number matching.
			String number = uri.getLastPathSegment().replace(" ", "").replace("-", "").replace("+86", "");
			return db.query("phone_lookup", projection, "normalized = ?", new String[] { number }, null, null, sortOrder);
		}
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(table(uri), "_id", values);
		changed();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
		changed();
		return count;
	}

	/**
	 * raw_contacts/&lt;id&gt;: the raw contact and all its data rows.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The selection is ignored and rows are removed outright, whereas the phone's provider
		// only marks a raw contact deleted unless a sync adapter asks.
		String[] id = { uri.getLastPathSegment() };
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("data", "raw_contact_id = ?", id);
		int count = db.delete("raw_contacts", "_id = ?", id);
		changed();
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** raw_contacts, data or data/phones */
	private String table(Uri uri) {
		return uri.getPathSegments().size() > 1 && uri.getPathSegments().get(1).equals("phones") ? "phones"
				: uri.getPathSegments().get(0);
	}

	private void changed() {
		getContext().getContentResolver().notifyChange(RawContacts.CONTENT_URI, null);
	}
}
