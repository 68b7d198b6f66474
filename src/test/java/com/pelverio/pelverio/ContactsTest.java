/*
 * Exercises the contacts tab through Robolectric on a simulated Phone, then checks number and
 * merge rules of DbHelper and ContactUtil directly. The UI tests seed three phone contacts, with
 * Mum as a fast contact and Li holding two numbers, launch the app, and read the fast and all
 * lists by name. Through these lists they check search, starring, calling, messaging, long-press
 * deletion, the add-contact form, and a contact added while the app is in the background. After
 * each action phone.follow runs posted work, with 500 ms where filtering or dialogs must finish.
 * The rule tests open the database directly and register a fake SIM provider.
 */
package com.pelverio.pelverio;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverio.host.Phone;
import com.pelverio.util.ContactUtil;
import com.pelverio.util.DbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 通讯录页（亲人、全部、搜索、星号、长按删除、打电话、发短信）、添加联系人、后台时通讯录变化，
 * 以及 DbHelper 和 ContactUtil 的号码规则。
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ContactsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Phone phone;

	@Before
	public void setUp() throws Exception {
		phone = Phone.boot();
		// 不是第一次启动：启动页同步通讯录后进入主界面
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first", false).commit();
		// Starting with the observer flag false lets contactChangeInBackground see it set on stop.
		pelverioApp.getInstance().SetContactUpdate(true);
		pelverioApp.getInstance().SetObserverRegister(false);
	}

	@After
	public void tearDown() {
		phone.shutdown();
	}

	@Test
	public void contactsTab() {
		FastContactActivity tab = openContacts();
		ListView fast = (ListView) tab.findViewById(R.id.fast_contact_q);
		ListView all = (ListView) tab.findViewById(R.id.fast_contact_all);
		assertEquals(asList("妈妈"), names(fast));
		// The all list is not in the order the contacts were added, which phoneNames shows as Mum,
		// Li, Wang.
		assertEquals(asList("李医生", "妈妈", "王师傅"), names(all));

		EditText search = (EditText) tab.findViewById(R.id.contact_search);
		search.setText("师傅");
		// Following 500 ms lets the filter triggered by the text change finish before the list is
		// read. Clearing the text restores the full list.
		phone.follow(500);
		assertEquals(asList("王师傅"), names(all));
		search.setText("");
		phone.follow(500);
		assertEquals(asList("李医生", "妈妈", "王师傅"), names(all));

		// 星号：加为亲人，再点取消
		tap(all, "王师傅", R.id.contact_select);
		// The star change shows both in the fast list and in the stored fast contacts, and a
		// second tap undoes both.
		assertEquals(asList("妈妈", "王师傅"), names(fast));
		assertEquals(asList("妈妈", "王师傅"), storedFast());
		tap(all, "王师傅", R.id.contact_select);
		assertEquals(asList("妈妈"), names(fast));
		assertEquals(asList("妈妈"), storedFast());

		// 打电话拨第一个号码
		tap(all, "李医生", R.id.contact_select_phone);
		// The newest outgoing intent dials Li's first number with the dash removed.
		Intent call = phone.outside().get(phone.outside().size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:075526001234", call.getDataString());

		tap(fast, "妈妈", R.id.contact_select_message);
		Activity chat = phone.top();
		assertTrue(chat instanceof MessageDetailActivity);
		// The message button opens the chat with the stored number, +86 kept, under the extra
		// msgPhone and the name under msgName.
		assertEquals("+8613800138000", chat.getIntent().getStringExtra("msgPhone"));
		assertEquals("妈妈", chat.getIntent().getStringExtra("msgName"));
		chat.onBackPressed();
		phone.follow();

		// 长按亲人：只删快捷方式
		longPressAndConfirm(fast, "妈妈");
		assertEquals(asList(), names(fast));
		assertEquals(asList(), storedFast());
		assertEquals(asList("李医生", "妈妈", "王师傅"), names(all));
		// 长按全部里的联系人：从手机通讯录删除
		longPressAndConfirm(all, "王师傅");
		assertEquals(asList("李医生", "妈妈"), names(all));
		// phoneNames shows that Wang is gone from the phone's own contacts, not only from the
		// app's list.
		assertEquals(asList("妈妈", "李医生"), phoneNames());
		// 搜索时删除：清空搜索后列出其余的联系人
		search.setText("妈");
		phone.follow(500);
		longPressAndConfirm(all, "妈妈");
		search.setText("");
		phone.follow(500);
		// The contact deleted during the search stays gone after the search is cleared.
		assertEquals(asList("李医生"), names(all));
	}

	@Test
	public void addContact() {
		FastContactActivity tab = openContacts();
		// The add button on head_btn is used from the all tab, so the test switches tabs first.
		tab.findViewById(R.id.home_contact_all).performClick();
		phone.follow(500);
		tab.findViewById(R.id.head_btn).performClick();
		phone.follow();
		ContactAddActivity add = (ContactAddActivity) phone.top();
		View submit = add.findViewById(R.id.contact_new_submit);
		submit.performClick();
		// The name is checked before the phone. Each missing field shows a toast and keeps the
		// page open.
		assertEquals("请输入联系人姓名", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.contact_new_name)).setText("赵老师");
		submit.performClick();
		assertEquals("请输入联系人电话", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.contact_new_phone)).setText("137-0000-1111");
		submit.performClick();
		phone.follow();

		// A valid submit finishes the page and writes the contact to both the phone and the app
		// database.
		assertTrue(add.isDestroyed());
		assertEquals(asList("妈妈", "李医生", "王师傅", "赵老师"), phoneNames());
		DbHelper db = new DbHelper(app).open();
		// getTotalContact returns a cursor already on its first row, which the loop relies on.
		// Column 1 holds the number and column 2 the name. Dashes are removed, so 137-0000-1111
		// becomes 13700001111.
		Cursor c = db.getTotalContact(0);
		List<String> stored = new ArrayList<String>();
		for (; !c.isAfterLast(); c.moveToNext()) {
			stored.add(c.getString(2) + " " + c.getString(1));
		}
		c.close();
		db.close();
		assertTrue(stored.toString(), stored.contains("赵老师 13700001111"));
		assertEquals(asList("李医生", "妈妈", "王师傅", "赵老师"), names((ListView) tab.findViewById(R.id.fast_contact_all)));
	}

	@Test
	public void contactChangeInBackground() {
		FastContactActivity tab = openContacts();
		Activity tabs = phone.top();
		Instrumentation home = ShadowInstrumentation.getInstrumentation();
		// 按 Home：应用转入后台
		setForeground(false);
		// Pausing and stopping while the process record says cached registers the contacts
		// observer.
		home.callActivityOnPause(tabs);
		home.callActivityOnStop(tabs);
		assertTrue(pelverioApp.getInstance().GetObserverRegister());

		Phone.addContact(app, "赵老师", "13700001111");
		// Idling the main looper delivers the change notification for the new contact, which sets
		// the contact-update flag.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pelverioApp.getInstance().GetContactUpdate());

		// 回到应用
		setForeground(true);
		home.callActivityOnRestart(tabs);
		home.callActivityOnStart(tabs);
		home.callActivityOnResume(tabs);
		// Coming back to the foreground reloads the list, which now includes the contact added
		// meanwhile.
		phone.follow();
		assertEquals(asList("李医生", "妈妈", "王师傅", "赵老师"), names((ListView) tab.findViewById(R.id.fast_contact_all)));
	}

	@Test
	public void dbHelperNumberRules() {
		DbHelper db = new DbHelper(app).open();
		// createValue removes every "+86", not only a leading one: "+86138+86" becomes "138".
		assertEquals("138", db.createValue("某", 1, 1, "1", "+86138+86", 2).getAsString("phone"));
		db.addSms("妈妈", 1, 1, "1", "+8613800138000", DbHelper.SMS_TYPE_CONTACT);
		// changeCount reports one row changed. getCount then finds 5 under the bare number, so
		// lookups ignore the +86 prefix, and an unknown number gives 0.
		assertEquals(1, db.changeCount(5, "+8613800138000"));
		assertEquals(5, db.getCount("13800138000"));
		assertEquals(0, db.getCount("13900000000"));

		// addFastContact drops dashes but keeps +86: "+86-138-0013-8000" is stored as
		// "+8613800138000", read here from column 1.
		db.addFastContact(1, "+86-138-0013-8000", "妈妈", DbHelper.FAST);
		db.addFastContact(2, "139-1234-5678", "同事", DbHelper.URGENCY);
		Cursor c = db.getFastContact(DbHelper.FAST);
		assertEquals("+8613800138000", c.getString(1));
		c.close();
		// isRelative accepts a fragment such as "0013". The urgency contact's number without
		// dashes does not count, so only the FAST type makes a relative.
		assertTrue(db.isRelative("13800138000"));
		assertTrue(db.isRelative("0013"));
		assertFalse(db.isRelative("13912345678"));
		db.close();
	}

	@Test
	public void dbHelperTypeAndBatchRules() {
		DbHelper db = new DbHelper(app).open();
		db.addSms("妈妈", 1, 1, "1", "13800138000", DbHelper.SMS_TYPE_STRANGER);
		// Clearing both flags first proves that changeType raises them even when "10000" matches
		// nothing.
		DbHelper.SHOULDRELOAD = false;
		DbHelper.SHOULDRELOADCALL = false;
		db.changeType(DbHelper.SMS_TYPE_RELATIVE, "10000");
		assertTrue(DbHelper.SHOULDRELOAD && DbHelper.SHOULDRELOADCALL);
		assertEquals(0, count(db.getTypeSms(DbHelper.SMS_TYPE_RELATIVE)));
		// The numbers form a comma-separated list, and the +86 form still matches the stored bare
		// number, so its one message moves to the relatives.
		db.changeType(DbHelper.SMS_TYPE_RELATIVE, "10000,+8613800138000");
		assertEquals(1, count(db.getTypeSms(DbHelper.SMS_TYPE_RELATIVE)));

		// With false the rows are appended, 2 and then 1 for 3 in all. With true the table is
		// replaced, leaving only 丁.
		db.BanchUpdateContact(values(db, "甲", "乙"), false);
		db.BanchUpdateContact(values(db, "丙"), false);
		assertEquals(3, count(db.getTotalContact(0)));
		db.BanchUpdateContact(values(db, "丁"), true);
		Cursor c = db.getTotalContact(0);
		assertEquals(1, c.getCount());
		assertEquals("丁", c.getString(2));
		c.close();
		db.close();
	}

	@Test
	public void contactUtilMergeRules() {
		Phone.addContact(app, "李医生", "0755-26001234", "13922220000");
		Phone.addContact(app, "王师傅", "13798765432");
		ContactUtil util = new ContactUtil(app);
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// getPhoneContacts gives one entry per contact, with its numbers comma-joined as entered,
		// dashes kept.
		util.getPhoneContacts(list);
		assertEquals(2, list.size());
		assertEquals("李医生", list.get(0).get("name"));
		assertEquals("0755-26001234,13922220000", list.get(0).get("number"));
		assertEquals("13798765432", list.get(1).get("number"));

		// SIM卡：同一联系人连着几行，第一条记录的id是0
		ShadowContentResolver.registerProviderInternal("icc", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				// Rows are filled by position in whatever projection getSIMContacts passes, so the
				// values follow its column order.
				MatrixCursor c = new MatrixCursor(projection);
				c.addRow(new Object[] { "王师傅", "13798765432", 0, 0 });
				c.addRow(new Object[] { "王师傅", "0755-26005678", 0, 0 });
				c.addRow(new Object[] { "李医生", "13922220000", 0, 1 });
				return c;
			}
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
		list.clear();
		// The two consecutive Wang rows merge into one entry, with both numbers joined in row
		// order.
		util.getSIMContacts(list);
		assertEquals(2, list.size());
		assertEquals("13798765432,0755-26005678", list.get(0).get("number"));
		assertEquals("13922220000", list.get(1).get("number"));

		list.clear();
		list.add(contact(1, "王", "1"));
		list.add(contact(2, "李", "3"));
		list.add(contact(3, "王", "2,1"));
		// Entries merge by name even with different contact_id. Numbers "1" and "2,1" give "1,2":
		// the duplicate is dropped and first-seen order kept. The result is sorted with 李 before
		// 王.
		ArrayList<HashMap<String, Object>> merged = util.SortAndRemoveRepeat(list);
		assertEquals(2, merged.size());
		assertEquals("李 3", merged.get(0).get("name") + " " + merged.get(0).get("number"));
		assertEquals("王 1,2", merged.get(1).get("name") + " " + merged.get(1).get("number"));
	}

	/** 手机里有妈妈（亲人）、李医生（两个号码）和王师傅；点图标启动，停在通讯录页。 */
	private FastContactActivity openContacts() {
		long mum = Phone.addContact(app, "妈妈", "+8613800138000");
		Phone.addContact(app, "李医生", "0755-26001234", "13922220000");
		Phone.addContact(app, "王师傅", "13798765432");
		// Mum is also made a fast contact, so she alone fills the fast list at start.
		new ContactUtil(app).addFastContact((int) mum, "+8613800138000", "妈妈", DbHelper.FAST);
		phone.launch();
		phone.follow();
		// On launch the tab host's current activity is the contacts tab.
		return (FastContactActivity) ((MainTabActivity) phone.top()).getCurrentActivity();
	}

	/** The names shown in a contact list, top down. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only laid-out children are read, so this shows what is on screen.
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.fast_contact_t)).getText().toString());
		}
		return names;
	}

	private static View row(ListView list, String name) {
		// An absent name gives index -1, getChildAt returns null, and the caller's next call fails
		// the test.
		return list.getChildAt(names(list).indexOf(name));
	}

	private void tap(ListView list, String name, int button) {
		row(list, name).findViewById(button).performClick();
		phone.follow(500);
	}

	private void longPressAndConfirm(ListView list, String name) {
		row(list, name).performLongClick();
		// The positive button of the latest dialog confirms the deletion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.follow(500);
	}

	/** The fast contacts the app stored. */
	private List<String> storedFast() {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		new ContactUtil(app).getFastContacts(list);
		List<String> names = new ArrayList<String>();
		for (HashMap<String, Object> map : list) {
			names.add((String) map.get("name"));
		}
		return names;
	}

	/** The names in the phone's contacts, by number row. */
	private List<String> phoneNames() {
		// The phone keeps one data row per number, so Li appears twice here and is listed once.
		Cursor c = app.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI,
				new String[] { CommonDataKinds.Phone.DISPLAY_NAME }, null, null, null);
		List<String> names = new ArrayList<String>();
		while (c.moveToNext()) {
			if (!names.contains(c.getString(0))) {
				names.add(c.getString(0));
			}
		}
		c.close();
		return names;
	}

	/**
	 * The host's record of the app's process: foreground, or cached in the background. Robolectric
	 * adds a foreground record whenever a context first asks for the ActivityManager, so each tab
	 * asks before the record is set.
	 */
	private void setForeground(boolean foreground) {
		for (String tag : new String[] { "0", "1", "2", "3" }) {
			// Tags "0" to "3" are the tab host's local activity ids, and a tab not yet created is
			// skipped.
			Activity tab = ((MainTabActivity) phone.top()).getLocalActivityManager().getActivity(tag);
			if (tab != null) {
				tab.getSystemService(Context.ACTIVITY_SERVICE);
			}
		}
		RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		// A single record for this package and pid. CACHED stands for the background, FOREGROUND
		// for the app in front.
		process.importance = foreground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(asList(process));
	}

	private static ArrayList<ContentValues> values(DbHelper db, String... names) {
		ArrayList<ContentValues> values = new ArrayList<ContentValues>();
		for (String name : names) {
			// Each id is its position plus one, and every row shares the number "138-0000".
			values.add(db.SetContentValues(values.size() + 1, "138-0000", name, 0));
		}
		return values;
	}

	private static HashMap<String, Object> contact(long id, String name, String number) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("contact_id", id);
		map.put("name", name);
		map.put("number", number);
		return map;
	}

	private static int count(Cursor c) {
		// The count is read before the cursor is closed, which lets callers pass a fresh query
		// inline.
		int n = c.getCount();
		c.close();
		return n;
	}
}
