/*
 * Reads, writes and merges contacts from the system contacts provider, the SIM card provider and
 * the app's own DbHelper database. The phone and SIM readers fill a caller's list with maps keyed
 * by DbHelper.CONTACT_COL, folding adjacent rows that share a contact id into one comma-joined
 * number string. SortAndRemoveRepeat then orders those maps by name and merges entries with equal
 * names. The helper-backed methods share one DbHelper: each reopens it if it is closed and closes
 * it when done, so any call order works after construction.
 */
package com.pelverio.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ContactUtil {
	/**
	 * Column order here must match the four index constants below, since rows are read by
	 * position.
	 */
	private final String[] PHONES_PROJECTION = new String[] {
			Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID, Phone.CONTACT_ID };
	private final int PHONES_DISPLAY_NAME_INDEX = 0;
	private final int PHONES_NUMBER_INDEX = 1;
	private final int PHONES_PHOTO_ID_INDEX = 2;
	private final int PHONES_CONTACT_ID_INDEX = 3;
	/**
	 * Keys for the maps built by getFastContacts and getTotalContacts, which differ from the
	 * DbHelper.CONTACT_COL keys used elsewhere.
	 */
	public final String NAME = "name";
	public final String ID = "id";
	public final String NUM = "number";
	public final String STATE = "state";

	private Context m_context;
	public DbHelper helper;

	public ContactUtil(Context context) {
		m_context = context;
		helper = new DbHelper(m_context);
		helper.open();
	}

	/**
	 * Inserts an empty raw contact to obtain its id, then adds a name row and a mobile-number row
	 * to the data table, both linked by that id.
	 */
	public void AddContact(String name, String number) {

		ContentValues values = new ContentValues();
		Uri rawContactUri = m_context.getContentResolver().insert(
				RawContacts.CONTENT_URI, values);
		// The new raw contact's id is the last path segment of the returned URI, and both data
		// rows below need it.
		long rawContactId = ContentUris.parseId(rawContactUri);

		// 往data表入姓名数据
		values.clear();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);// 内容类型
		values.put(StructuredName.GIVEN_NAME, name);
		m_context.getContentResolver().insert(
				android.provider.ContactsContract.Data.CONTENT_URI, values);

		// 往data表入电话数据
		values.clear();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, number);
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		m_context.getContentResolver().insert(
				android.provider.ContactsContract.Data.CONTENT_URI, values);

	}

	/**
	 * For a name row DATA2 holds the given name and for a phone row DATA1 holds the number;
	 * ContactId is matched against raw_contact_id, so every phone row of that raw contact gets the
	 * same number.
	 */
	public void ChangeContact(String name, String number, String ContactId) {
		Log.i("huahua", name);
		ContentValues values = new ContentValues();
		values.put(Data.DATA2, name);
		// name是我们修改后的字符串
		m_context.getContentResolver().update(Data.CONTENT_URI, values,
				"raw_contact_id=? and mimetype=?",
				new String[] { ContactId, StructuredName.CONTENT_ITEM_TYPE });
		// 更新电话号码
		values.clear();
		values.put(Data.DATA1, number);
		m_context.getContentResolver().update(Data.CONTENT_URI, values,
				"raw_contact_id=? and mimetype=?",
				new String[] { ContactId, Phone.CONTENT_ITEM_TYPE });
	}

	/**
	 * 删除一个联系人
	 */
	public void DeleteContact(String ContactId) {
		// Deleting through the raw-contact URI with the id appended removes that raw contact and
		// its data rows.
		Uri uri = Uri.withAppendedPath(RawContacts.CONTENT_URI, ContactId);
		m_context.getContentResolver().delete(uri, null, null);
	}

	/**
	 * 得到手机通讯录联系人信息
	 * */
	public void getPhoneContacts(ArrayList<HashMap<String, Object>> mContactArrList) {
		// isRepeat holds the contact id of the previous kept row, and pos counts maps this call
		// has added, so pos - 1 is the last one.
		long isRepeat = 0;
		int pos = 0;
		ContentResolver resolver = m_context.getContentResolver();
		// 获取手机联系人
		Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,
				PHONES_PROJECTION, null, null, null);

		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {

				// 得到手机号码
				String phoneNumber = phoneCursor
						.getString(PHONES_NUMBER_INDEX);
				// 当手机号码为空的或者为空字段 跳过当前循环
				if (TextUtils.isEmpty(phoneNumber))
					continue;

				// 得到联系人名称
				String contactName = phoneCursor
						.getString(PHONES_DISPLAY_NAME_INDEX);

				// 得到联系人ID
				Long contactid = phoneCursor.getLong(PHONES_CONTACT_ID_INDEX);

				// Only adjacent rows are merged: rows for contact 7 with numbers "111" then "222"
				// give one map whose number is "111,222", while rows with another contact between
				// them stay separate.
				if (contactid == isRepeat) {
					HashMap<String, Object> temp = mContactArrList.get(pos - 1);
					temp.put(DbHelper.CONTACT_COL[1],
							temp.get(DbHelper.CONTACT_COL[1]) + ","
									+ phoneNumber);
				} else {
					isRepeat = contactid;
					// 得到联系人头像ID
					Long photoid = phoneCursor.getLong(PHONES_PHOTO_ID_INDEX);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put(DbHelper.CONTACT_COL[0], contactid);
					map.put(DbHelper.CONTACT_COL[1], phoneNumber);
					map.put(DbHelper.CONTACT_COL[2], contactName);
					// Index 3 of CONTACT_COL is not filled here.
					map.put(DbHelper.CONTACT_COL[4], photoid);
					mContactArrList.add(map);
					pos++;
				}

			}

			phoneCursor.close();
		}
	}

	/**
	 * 得到SIM卡通讯录联系人信息
	 * */
	public void getSIMContacts(ArrayList<HashMap<String, Object>> mContactArrList) {
		// Starts at -1 rather than 0, so a first SIM row whose id reads as 0 still creates a map.
		long isRepeat = -1;
		int pos = 0;
		ContentResolver resolver = m_context.getContentResolver();
		// 获取Sims卡联系人
		Uri uri = Uri.parse("content://icc/adn");
		Cursor phoneCursor = resolver.query(uri, PHONES_PROJECTION, null, null,
				null);

		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {

				// 得到手机号码
				String phoneNumber = phoneCursor
						.getString(PHONES_NUMBER_INDEX);
				// 当手机号码为空的或者为空字段 跳过当前循环
				if (TextUtils.isEmpty(phoneNumber))
					continue;
				// 得到联系人名称
				String contactName = phoneCursor
						.getString(PHONES_DISPLAY_NAME_INDEX);

				Long contactid = phoneCursor.getLong(PHONES_CONTACT_ID_INDEX);
				if (contactid == isRepeat) {
					HashMap<String, Object> temp = mContactArrList.get(pos - 1);
					temp.put(DbHelper.CONTACT_COL[1],
							temp.get(DbHelper.CONTACT_COL[1]) + ","
									+ phoneNumber);
				} else {
					isRepeat = contactid;
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put(DbHelper.CONTACT_COL[0], contactid);
					map.put(DbHelper.CONTACT_COL[1], phoneNumber);
					map.put(DbHelper.CONTACT_COL[2], contactName);
					// No photo id is read for SIM rows, so -1 is stored in the photo slot.
					map.put(DbHelper.CONTACT_COL[4], -1);

					mContactArrList.add(map);
					pos++;
				}

			}

			phoneCursor.close();
		}
	}

	/**
	 * Sorts the given list in place by name, merges entries with equal names, then removes
	 * repeated numbers within each entry; the merged entries are returned in a new list.
	 */
	public ArrayList<HashMap<String, Object>> SortAndRemoveRepeat(
			ArrayList<HashMap<String, Object>> mContactArrList) {
		ArrayList<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
		// 排序
		Collections.sort(mContactArrList, new Comparator<HashMap<String, Object>>() {

			@Override
			public int compare(HashMap<String, Object> object1,
					HashMap<String, Object> object2) {
				// Names are compared with Chinese-locale collation, and a null name would throw at
				// toString.
				Collator collator = Collator.getInstance(Locale.CHINA);
				CollationKey key1 = collator.getCollationKey(object1.get(
						DbHelper.CONTACT_COL[2]).toString());
				CollationKey key2 = collator.getCollationKey(object2.get(
						DbHelper.CONTACT_COL[2]).toString());
				return key1.compareTo(key2);

			}
		});
		// 去重
		String isRepeatName = "";
		// index is the position of the first entry in the current run of equal names, which
		// receives the numbers of the later ones.
		int index = 0;
		ArrayList<Integer> removeList = new ArrayList<Integer>();
		// Sorted names A, A, B with numbers "1", "2", "3" leave entry 0 as "1,2" and mark index 1
		// for removal.
		for (int i = 0; i < mContactArrList.size(); i++) {
			String Name = mContactArrList.get(i).get(DbHelper.CONTACT_COL[2])
					.toString();
			if (i != 0) {
				if (Name.equals(isRepeatName)) {
					HashMap<String, Object> temp = mContactArrList.get(index);
					String phoneNumber = mContactArrList.get(i)
							.get(DbHelper.CONTACT_COL[1]).toString();
					temp.put(DbHelper.CONTACT_COL[1],
							temp.get(DbHelper.CONTACT_COL[1]) + ","
									+ phoneNumber);
					removeList.add(i);
				} else {
					isRepeatName = Name;
					index = i;
				}
			} else
				isRepeatName = Name;
		}
		// Second pass: entries marked for removal are skipped, and each kept entry has its numbers
		// deduplicated in first-seen order, so "1,2,1" becomes "1,2".
		for (int i = 0; i < mContactArrList.size(); i++) {
			if (!removeList.contains(i)) {
				HashMap<String, Object> temp = mContactArrList.get(i);
				// 号码去重
				String[] nums = temp.get(DbHelper.CONTACT_COL[1]).toString()
						.split(",");
				List<String> numList = new ArrayList<String>();
				String phoneNumberResult = "";
				for (int j = 0; j < nums.length; j++) {
					if (!numList.contains(nums[j])) {
						numList.add(nums[j]);
						if (phoneNumberResult.equals(""))
							phoneNumberResult = phoneNumberResult + nums[j];
						else
							phoneNumberResult = phoneNumberResult + ","
									+ nums[j];
					}
				}
				temp.put(DbHelper.CONTACT_COL[1], phoneNumberResult);
				resultList.add(temp);
			}
		}
		return resultList;
	}

	/**
	 * Appends the helper's FAST rows to the list without clearing it; column 0 is the id, 1 the
	 * number and 2 the name, and every entry starts with STATE false.
	 */
	public void getFastContacts(ArrayList<HashMap<String, Object>> mContactArrList) {
		if (!helper.isOpen()) {
			helper.open();
		}
		Cursor mContactCursor = helper.getFastContact(DbHelper.FAST);

		helper.close();

		if (mContactCursor != null) {
			// On an empty cursor moveToFirst leaves it after the last row, so the loop adds
			// nothing.
			mContactCursor.moveToFirst();
			while (!mContactCursor.isAfterLast()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put(NAME, mContactCursor.getString(2));
				map.put(ID, mContactCursor.getInt(0));
				map.put(NUM, mContactCursor.getString(1));
				map.put(STATE, false);
				mContactArrList.add(map);
				mContactCursor.moveToNext();
			}
			mContactCursor.close();
		}
	}

	/**
	 * Same as getFastContacts, but reads the full contact table and replaces the list's contents,
	 * clearing it only when the cursor is not null.
	 */
	public void getTotalContacts(ArrayList<HashMap<String, Object>> mContactArrList) {
		if (!helper.isOpen()) {
			helper.open();
		}
		Cursor mContactCursor = helper.getTotalContact(0);

		helper.close();

		if (mContactCursor != null) {
			if (mContactArrList.size() > 0) {
				mContactArrList.clear();
			}
			mContactCursor.moveToFirst();
			while (!mContactCursor.isAfterLast()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put(NAME, mContactCursor.getString(2));
				map.put(ID, mContactCursor.getInt(0));
				map.put(NUM, mContactCursor.getString(1));
				map.put(STATE, false);
				mContactArrList.add(map);
				mContactCursor.moveToNext();
			}
			mContactCursor.close();
		}
	}

	/**
	 * Builds one ContentValues per map through the helper with flag 0 and passes the whole batch
	 * with type to the helper in one call.
	 */
	public void BanchUpdateContact(ArrayList<HashMap<String, Object>> mContactArrList,
			boolean type) {
		if (!helper.isOpen()) {
			helper.open();
		}
		try {

			ArrayList<ContentValues> Values = new ArrayList<ContentValues>();

			for (int i = 0; i < mContactArrList.size(); i++) {

				HashMap<String, Object> mapselect = mContactArrList.get(i);
				// Going through String.valueOf accepts an id stored as Long or Integer; a value
				// outside int range throws NumberFormatException, which is caught below, so no
				// part of the batch is sent.
				String tempID = String.valueOf(mapselect
						.get(DbHelper.CONTACT_COL[0]));
				int contact_id = Integer.parseInt(tempID);
				// Number and name must be Strings, otherwise the cast throws and the catch below
				// closes the helper.
				String num = (String) mapselect.get(DbHelper.CONTACT_COL[1]);
				String name = (String) mapselect.get(DbHelper.CONTACT_COL[2]);
				int flag = 0;
				ContentValues initialValues = helper.SetContentValues(contact_id, num, name,
						flag);
				Values.add(initialValues);
			}
			helper.BanchUpdateContact(Values, type);
			helper.close();
		} catch (Exception e) {
			CommonUtil.log(e.getMessage());
			helper.close();
		}
	}

	/**
	 * Removes the fast entry, then sets the number's SMS type back to ordinary contact.
	 */
	public void DeleteFastContact(long ContactId, String Number) {
		if (!helper.isOpen()) {
			helper.open();
		}
		helper.deleteItem(ContactId, DbHelper.FAST);
		helper.changeType(DbHelper.SMS_TYPE_CONTACT, Number);
		helper.close();
	}

	/**
	 * Mirror of DeleteFastContact: stores the fast entry, then sets the number's SMS type to
	 * relative.
	 */
	public void addFastContact(int contact_id, String num, String name, int flag) {
		if (!helper.isOpen()) {
			helper.open();
		}
		helper.addFastContact(contact_id, num, name, flag);
		helper.changeType(DbHelper.SMS_TYPE_RELATIVE, num);
		helper.close();
	}
}
