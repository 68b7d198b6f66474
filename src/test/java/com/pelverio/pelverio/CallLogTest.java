/*
 * Drives the call log screen in Robolectric on a simulated Phone. Each test boots the phone, seeds
 * contacts and call records through Phone.addCall, launches the app and taps through to the call
 * log. It then reads the rows that the on-screen ListView has laid out. The relatives, contacts
 * and strangers tabs are compared as lists of date headers and names with badges, and one person's
 * history as time, duration and type rows. Every tap is followed by phone.follow so posted work
 * and new activities settle before any view is read.
 */
package com.pelverio.pelverio;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 通话记录页（亲人、联系人、陌生人，日期标题，未接角标）和一个人的通话记录（类型、时长、回拨）。
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class CallLogTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Calls placed last year get a header that carries the year, while today's header shows only
	 * month and day, so the expected rows need this value.
	 */
	private final int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
	private Phone phone;

	@Before
	public void setUp() throws Exception {
		phone = Phone.boot();
		// With "first" false, launching skips first-start handling and goes to the main tabs.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first", false).commit();
		// These app-wide and static flags are set before launch so the call log loads the contacts
		// and calls seeded by this test.
		pelverioApp.getInstance().SetContactUpdate(true);
		DbHelper.SHOULDRELOADCALL = true;
	}

	@After
	public void tearDown() {
		// Shutting the phone down after every test keeps activities and seeded records from
		// reaching the next test.
		phone.shutdown();
	}

	@Test
	public void callLogTab() {
		// Mum is both a phone contact and a fast contact before her calls are added, so her calls
		// file under the relatives tab.
		addMum();
		// 妈妈：同一人三次来电只占一行；未接的新来电才计数（今天一次、去年一次）
		Phone.addCall(app, "+8613800138000", "妈妈", Calls.INCOMING_TYPE, true, at(0, 0, 10), 185);
		// A bare number and its +86 form count as one person, so her three calls collapse into the
		// single row "妈妈 2".
		Phone.addCall(app, "13800138000", "妈妈", Calls.MISSED_TYPE, true, at(0, 0, 9), 0);
		Phone.addCall(app, "+8613800138000", "妈妈", Calls.MISSED_TYPE, true, at(lastYear, 3, 8), 0);
		// The false flag marks Zhang's missed call as not new, so her row on the contacts tab
		// shows no badge.
		Phone.addCall(app, "13612345678", "张阿姨", Calls.MISSED_TYPE, false, at(0, 0, 8), 0);
		Phone.addCall(app, "13922220000", "李医生", Calls.OUTGOING_TYPE, true, at(lastYear, 3, 5), 30);
		// With a null name the number itself labels the stranger row, and its one new missed call
		// badges it 1.
		Phone.addCall(app, "13511112222", null, Calls.MISSED_TYPE, true, at(0, 0, 7), 0);
		CallLogActivity log = openCallLog();
		String today = day(Calendar.getInstance());

		// The relatives tab has only today's header, although Mum also called last year, because
		// her one row sits under her latest call's day.
		assertEquals(asList(today, "妈妈 2"), rows(log));
		tapTab(log, R.id.home_call_contact);
		assertEquals(asList(today, "张阿姨", lastYear + "年3月5日", "李医生"), rows(log));
		tapTab(log, R.id.home_call_stranger);
		assertEquals(asList(today, "13511112222 1"), rows(log));

		// The add button on a stranger row opens ContactAddActivity with the number already filled
		// in, and back returns to the log.
		row(shown(log), "13511112222").findViewById(R.id.call_item_add).performClick();
		phone.follow();
		ContactAddActivity add = (ContactAddActivity) phone.top();
		assertEquals("13511112222", ((EditText) add.findViewById(R.id.contact_new_phone)).getText().toString());
		add.onBackPressed();
		phone.follow();

		tapTab(log, R.id.home_call_relative);
		// Her history lists every call newest first and grouped by day: 185 seconds reads 3分5秒,
		// and missed calls read 响铃 with their duration.
		CalllogDetailActivity detail = openHistory(log, "妈妈");
		assertEquals("妈妈", ((TextView) detail.findViewById(R.id.head_back_title)).getText().toString());
		assertEquals(asList(today, "10:00 3分5秒 呼入", "09:00 响铃0秒 未接", lastYear + "年3月5日", "08:00 响铃0秒 未接"),
				history(detail));
	}

	@Test
	public void callHistory() {
		addMum();
		// Worked durations: 125 reads 2分5秒, exactly 60 stays "60秒", a missed 7 reads 响铃7秒, and the
		// negative -5 is expected as 0秒.
		Phone.addCall(app, "+8613800138000", "妈妈", Calls.INCOMING_TYPE, false, at(0, 0, 10), 125);
		Phone.addCall(app, "+8613800138000", "妈妈", Calls.OUTGOING_TYPE, false, at(0, 0, 9), 60);
		Phone.addCall(app, "+8613800138000", "妈妈", Calls.MISSED_TYPE, false, at(0, 0, 8), 7);
		Phone.addCall(app, "+8613800138000", "妈妈", Calls.INCOMING_TYPE, false, at(0, 0, 7), -5);
		CalllogDetailActivity detail = openHistory(openCallLog(), "妈妈");
		String today = day(Calendar.getInstance());
		assertEquals(asList(today, "10:00 2分5秒 呼入", "09:00 60秒 呼出", "08:00 响铃7秒 未接", "07:00 0秒 呼入"),
				history(detail));

		// 回拨：接通、挂断，回到这一页时最上面多一条呼出
		detail.findViewById(R.id.head_btn).performClick();
		phone.follow();
		// phone.outside collects intents that left the app. The redial is an ACTION_CALL whose
		// number drops +86 and is spaced 3-4-4.
		assertEquals("calls dialled", 1, phone.outside().size());
		Intent call = phone.outside().get(0);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:138 0013 8000", call.getDataString());
		TelephonyManager telephony = (TelephonyManager) detail.getSystemService(Context.TELEPHONY_SERVICE);
		// Going off hook and then idle is a finished call. The detail page stays on top and
		// reloads, so the header plus four rows become six, with the new outgoing call first.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		phone.follow();
		assertSame(detail, phone.top());
		List<String> rows = history(detail);
		assertEquals(6, rows.size());
		assertEquals(today, rows.get(0));
		// The new call's duration is whatever the simulated call took, so only the row's shape is
		// checked.
		assertTrue(rows.get(1), rows.get(1).matches("\\d\\d:\\d\\d \\d+秒 呼出"));
	}

	/** 妈妈在手机通讯录里，也是亲人。 */
	private void addMum() {
		long mum = Phone.addContact(app, "妈妈", "+8613800138000");
		// The contact id from the phone is passed as an int to ContactUtil, which ties the fast
		// contact to that phone contact.
		new ContactUtil(app).addFastContact((int) mum, "+8613800138000", "妈妈", DbHelper.FAST);
	}

	/** Starts the app and taps the call log button of the main tabs. */
	private CallLogActivity openCallLog() {
		phone.launch();
		phone.follow();
		MainTabActivity tabs = (MainTabActivity) phone.top();
		// home_more opens the call log inside the tab host, so it is taken from getCurrentActivity
		// rather than phone.top.
		tabs.findViewById(R.id.home_more).performClick();
		phone.follow();
		return (CallLogActivity) tabs.getCurrentActivity();
	}

	private void tapTab(CallLogActivity log, int tab) {
		log.findViewById(tab).performClick();
		phone.follow();
	}

	private CalllogDetailActivity openHistory(CallLogActivity log, String name) {
		ListView list = shown(log);
		View row = row(list, name);
		// performItemClick needs the row's adapter position. If the name is not laid out, row
		// returns null and this call throws.
		list.performItemClick(row, list.getPositionForView(row), 0);
		phone.follow();
		return (CalllogDetailActivity) phone.top();
	}

	/** The list of the page the pager shows. */
	private static ListView shown(CallLogActivity log) {
		ViewPager pager = (ViewPager) log.findViewById(R.id.call_viewpager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// A page is the visible one when its left edge equals the pager's scroll offset. If no
			// child matches, the result is null.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return (ListView) pager.getChildAt(i);
			}
		}
		return null;
	}

	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only the name view is compared, so a badged row still matches by its plain name.
			if (name.equals(text(list.getChildAt(i), R.id.call_item_name))) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The shown page's rows: a date header, or the name with its badge when one shows. */
	private static List<String> rows(CallLogActivity log) {
		ListView list = shown(log);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// A visible date tag makes the row a header, and only its text is recorded.
			if (row.findViewById(R.id.date_tag_item).getVisibility() == View.VISIBLE) {
				rows.add(text(row, R.id.date_tag_item));
			} else if (row.findViewById(R.id.calllog_item_num_wrap).getVisibility() == View.VISIBLE) {
				rows.add(text(row, R.id.call_item_name) + " " + text(row, R.id.calllog_item_num));
			} else {
				rows.add(text(row, R.id.call_item_name));
			}
		}
		return rows;
	}

	/** The history's rows: a date header, or time, duration and the type its image shows. */
	private static List<String> history(CalllogDetailActivity detail) {
		ListView list = (ListView) detail.findViewById(R.id.calllog_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.findViewById(R.id.date_tag_item).getVisibility() == View.VISIBLE) {
				rows.add(text(row, R.id.date_tag_item));
			} else {
				// The call type comes from the resource id of the icon's background. Any image
				// other than incoming or outgoing reads as 未接.
				int image = shadowOf(row.findViewById(R.id.call_item_type).getBackground()).getCreatedFromResId();
				String type = image == R.drawable.calllog_incoming ? "呼入" : image == R.drawable.calllog_outgoing ? "呼出" : "未接";
				rows.add(text(row, R.id.call_item_time) + " " + text(row, R.id.call_item_duration) + " " + type);
			}
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** That day of that year (0: this year, month 0: today) at hour:00. */
	private static long at(int year, int month, int hour) {
		// Example: at(lastYear, 3, 8) sets month index 2 (March), day 5, at 08:00. A year of 0
		// keeps today and ignores month. Seconds and milliseconds keep their current values.
		Calendar c = Calendar.getInstance();
		if (year != 0) {
			c.set(year, month - 1, 5);
		}
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		return c.getTimeInMillis();
	}

	private static String day(Calendar c) {
		// Calendar.MONTH counts from zero, hence the +1; March 5 gives "3月5日".
		return (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日";
	}
}
