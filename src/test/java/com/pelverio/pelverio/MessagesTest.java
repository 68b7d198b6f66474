/*
 * These Robolectric tests cover the messages tab, the chat screen and the daily re-sort alarm.
 * Each test seeds the simulated contact and SMS providers through Phone, enters the app, and
 * compares what the list adapters render against the expected text. setUp puts the static guide
 * and DbHelper flags into a fresh-install state and boots a new Phone. Message dates are offsets
 * from t0. Most tests enter through enterMainTabs, the first-launch guide path. page picks one of
 * the three message pages by its heading, and rows flattens each adapter row into its visible
 * text. sorted reads the app's sorted threads, and count queries the system SMS provider directly.
 */
package com.pelverio.pelverio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverio.host.Phone;
import com.pelverio.service.InitService;
import com.pelverio.util.Constant;
import com.pelverio.util.DbHelper;
import com.pelverio.util.UserActionUtil;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 (messages tab), 9 (chat) and 27 (sorting and daily update); the list's date headers and truncation. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * MINUTE is 60,000 ms and DAY is 86,400,000 ms.
	 */
	private static final long MINUTE = 60 * 1000L, DAY = 24 * 60 * MINUTE;

	private final Application app = RuntimeEnvironment.getApplication();
	private Phone phone;
	/** Today 09:00 */
	private long t0;

	@Before
	public void setUp() throws Exception {
		// 每个测试如同新装的应用
		GuidanceActivity.isfinishAutoLoad = false;
		GuidanceActivity.isEntry = false;
		DbHelper.SHOULDRELOAD = true;
		pelverioApp.getInstance().SetContactUpdate(true);
		// t0 is today's 09:00 in the default zone, so times render predictably. For example, t0 -
		// 90 * MINUTE shows as "07:30".
		t0 = LocalDate.now().atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		phone = Phone.boot();
	}

	@After
	public void tearDown() {
		phone.shutdown();
	}

	/**
	 * Adds a message of type MESSAGE_TYPE_INBOX with the given read flag and date.
	 */
	private void inbox(String address, String body, boolean read, long date) {
		Phone.addSms(app, address, body, Telephony.Sms.MESSAGE_TYPE_INBOX, read, date);
	}

	@Test
	public void messagesTabListsThreadsOpensChatAndAddsStranger() {
		// The contact is saved with +86, the same form as the sender address, so this thread
		// appears on the relative page under 妈妈.
		Phone.addContact(app, "妈妈", "+8613800138000");
		Phone.addContact(app, "张阿姨", "13612345678");
		inbox("+8613800138000", "晚上回家吃饭吗？", true, t0 - 60 * MINUTE);
		inbox("+8613800138000", "记得带伞。", false, t0);
		// 自己发出的短信不算未读
		Phone.addSms(app, "+8613800138000", "好的", Telephony.Sms.MESSAGE_TYPE_SENT, false, t0 - 30 * MINUTE);
		inbox("13612345678", "明早一起买菜", true, t0 - 90 * MINUTE);
		inbox("10086", "您的话费余额为35.20元。", false, t0 - 30 * MINUTE);
		MainTabActivity tabs = enterMainTabs();
		tabs.findViewById(R.id.home_message).performClick();
		phone.follow(1000);
		String today = header(t0);

		// The 妈妈 thread has one unread inbox message at t0. Its row therefore shows the badge "1"
		// and the latest time "09:00".
		assertEquals(Arrays.asList(today, "妈妈", "1", "09:00"), rows(page(tabs, R.id.home_sms_relative)));
		assertEquals(Arrays.asList(today, "张阿姨", "07:30"), rows(page(tabs, R.id.home_sms_contact)));
		// 10086 is not saved as a contact, so its row shows "添加". Its one unread message gives the
		// "1".
		assertEquals(Arrays.asList(today, "10086", "1", "08:30", "添加"), rows(page(tabs, R.id.home_sms_stranger)));

		// 点亲人一行：打开对话，会话标为已读，角标消失
		tapRow(page(tabs, R.id.home_sms_relative), "妈妈");
		phone.follow(1000);
		assertTrue(phone.top() instanceof MessageDetailActivity);
		assertTrue(Phone.texts(phone.top()).contains("妈妈"));
		// LIKE '%13800138000' matches the number with and without +86. The loop polls for up to
		// 2000 ms, yielding, until none are unread, and only then asserts.
		String unread = "read=0 AND address LIKE '%13800138000'"; // 在另一个线程里标记
		for (long end = System.currentTimeMillis() + 2000; count(unread) > 0 && System.currentTimeMillis() < end;) {
			Thread.yield();
		}
		assertEquals(0, count(unread));
		phone.top().onBackPressed();
		phone.follow(1000);
		// After returning, the badge is gone, because collect skips empty or hidden text.
		assertEquals(Arrays.asList(today, "妈妈", "09:00"), rows(page(tabs, R.id.home_sms_relative)));

		// 陌生人的“添加”
		row(page(tabs, R.id.home_sms_stranger), "10086").findViewById(R.id.msg_item_add).performClick();
		phone.follow(1000);
		assertTrue(phone.top() instanceof ContactAddActivity);
		assertEquals("10086", ((EditText) phone.top().findViewById(R.id.contact_new_phone)).getText().toString());
	}

	@Test
	public void chatShowsThreadInOrderSendsOnlyTextAndEnlarges() throws Exception {
		// The messages are inserted out of date order. The chat must list them oldest first: t0,
		// t0 + 1 min, t0 + 2 min. The sent message's address has no +86 yet still joins the
		// thread, while 10086 stays out.
		inbox("+8613800138000", "记得带伞。", true, t0 + 2 * MINUTE);
		inbox("+8613800138000", "晚上回家吃饭吗？", true, t0);
		Phone.addSms(app, "13800138000", "回，六点到。", Telephony.Sms.MESSAGE_TYPE_SENT, true, t0 + MINUTE);
		inbox("10086", "您的话费余额为35.20元。", true, t0);
		// 与短信列表一行的点击相同的参数
		app.startActivity(new Intent(app, MessageDetailActivity.class).putExtra("msgName", "妈妈")
				.putExtra("msgPhone", "13800138000").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		phone.follow(1000);
		MessageDetailActivity chat = (MessageDetailActivity) phone.top();
		assertEquals(Arrays.asList("他:晚上回家吃饭吗？", "我:回，六点到。", "他:记得带伞。"), bubbles(chat));

		// 没有字时发送键不发
		View send = chat.findViewById(R.id.msg_detail_send);
		// With an empty edit box, the click must send nothing, so no text-message params are
		// recorded.
		send.performClick();
		SmsManager sms = SmsManager.getDefault();
		assertNull(shadowOf(sms).getLastSentTextMessageParams());
		((EditText) chat.findViewById(R.id.msg_detail_edit)).setText("带了，放心");
		send.performClick();
		phone.follow(500);
		assertEquals("13800138000", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("带了，放心", shadowOf(sms).getLastSentTextMessageParams().getText());
		assertEquals("我:带了，放心", bubbles(chat).get(3));
		// Type 2 is Telephony's MESSAGE_TYPE_SENT, so the sent text must also be written to the
		// provider.
		assertEquals(1, count("type=2 AND address='13800138000' AND body='带了，放心'"));
		assertEquals("短信已发送", ShadowToast.getTextOfLatestToast());
		// 发送回执到了，等回执的接收者随即注销
		shadowOf(sms).getLastSentTextMessageParams().getSentIntent().send();
		phone.follow(500);
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("SENT_SMS_ACTION")));

		// 点一条短信：大字显示，点一下关闭
		ListView list = chat.findViewById(R.id.msg_detail_list);
		tapRow(list, "记得带伞。");
		phone.follow(500);
		MessageBigActivity big = (MessageBigActivity) phone.top();
		TextView text = big.findViewById(R.id.msg_detail_text);
		assertEquals("记得带伞。", text.getText().toString());
		// The enlarged view must use a larger text size than the same message's row in the chat
		// list.
		assertTrue(text.getTextSize() > ((TextView) row(list, "记得带伞。").findViewById(R.id.msg_detail_text)).getTextSize());
		text.performClick();
		phone.follow(500);
		assertTrue(phone.top() == chat);
	}

	@Test
	public void dailyAlarmSortsThreadsAgainAndUploadsActions() throws Exception {
		// The expected type for each thread is 0 for 妈妈 and 爸爸, 1 for 张阿姨 and 2 for the unsaved
		// 13798765432. Numbers are stored without +86 or dashes.
		Phone.addContact(app, "妈妈", "+8613800138000");
		Phone.addContact(app, "张阿姨", "136-1234-5678");
		inbox("+8613800138000", "记得带伞。", true, t0);
		inbox("13612345678", "明早一起买菜", true, t0 - MINUTE);
		inbox("13798765432", "师傅明天到", true, t0 - 2 * MINUTE);
		// 亲人存的号码没有+86，短信来自+86的号码
		Phone.addContact(app, "爸爸", "13822223333");
		inbox("+8613822223333", "到家了", true, t0 - 3 * MINUTE);
		enterMainTabs();
		assertEquals(Arrays.asList("13800138000:0", "13612345678:1", "13798765432:2", "13822223333:0"), sorted());

		// 之后：存了王师傅的号码，来了新的陌生人短信，看了两个新闻分类
		Phone.addContact(app, "王师傅", "13798765432");
		inbox("95588", "您的账户有一笔入账", false, t0 + MINUTE);
		UserActionUtil.saveUserAction(app, Constant.news[0]);
		UserActionUtil.saveUserAction(app, Constant.news[6]);
		phone.closeApp();
		phone.launch(); // 再次启动时设定每天18:00的广播
		phone.follow();

		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Picks, among all scheduled alarms, the one whose saved intent action is the updateSms
		// action.
		ScheduledAlarm daily = shadowOf(am).getScheduledAlarms().stream()
				.filter(a -> "com.pelverio.util.updateSms".equals(shadowOf(a.operation).getSavedIntent().getAction())).findFirst().get();
		assertEquals(DAY, daily.interval);
		// 18:00 is t0 plus nine hours. The trigger time is cut to whole seconds, so 18:00:00.437
		// compares as 18:00:00.000.
		long at = t0 + 9 * 60 * MINUTE; // 今天18:00，已过则明天18:00
		assertEquals(at < ShadowSystem.currentTimeMillis() ? at + DAY : at, daily.triggerAtTime / 1000 * 1000);
		// Firing the alarm delivers its broadcast; follow lets the re-sort and the upload finish.
		shadowOf(am).fireAlarm(daily);
		phone.follow();

		assertEquals(Arrays.asList("95588:2", "13800138000:0", "13612345678:1", "13798765432:1", "13822223333:0"), sorted());
		// Exactly one "operation" upload must reach the server, holding both saved actions in
		// order.
		List<Map<String, String>> uploads = phone.server().stored("operation");
		assertEquals(1, uploads.size());
		JSONObject json = new JSONObject(uploads.get(0).get("operation"));
		assertEquals(2, json.getInt("count"));
		assertEquals("news_hot", json.getJSONArray("list").getJSONObject(0).getString("Operation"));
		assertEquals("news_health", json.getJSONArray("list").getJSONObject(1).getString("Operation"));
		// The defaults null and -1 make these asserts fail unless the upload cleared userA to ""
		// and userACount to 0.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("userA", null));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("userACount", -1));
	}

	@Test
	public void listHeadsEachDateOncePerTabAndTruncatesLongNames() {
		// 400 days is more than any year, so this date always falls in an earlier year and its
		// header carries a year prefix.
		long lastYear = t0 - 400 * DAY;
		Phone.addContact(app, "欧阳建国老师", "13611110001");
		Phone.addContact(app, "王小明同学", "13611110002");
		inbox("13611110001", "早", true, t0);
		inbox("13611110002", "早", true, t0 - 30 * MINUTE);
		inbox("106575258888888", "验证码", true, t0 - 10 * MINUTE);
		inbox("10657525888888", "验证码", true, lastYear);
		MainTabActivity tabs = enterMainTabs();
		tabs.findViewById(R.id.home_message).performClick();
		phone.follow(1000);

		// Per the expectations, the six-character name is cut to five plus "..." while the
		// five-character name stays whole. The 15-digit sender is cut to 14 digits plus "..."
		// while the 14-digit one stays whole.
		assertEquals(Arrays.asList(header(t0), "欧阳建国老...", "09:00", "王小明同学", "08:30"), rows(page(tabs, R.id.home_sms_contact)));
		// Each date is headed once per page, so the stranger page shows two headers, one for today
		// and one for the year-old message.
		assertEquals(Arrays.asList(header(t0), "10657525888888...", "08:50", "添加", header(lastYear), "10657525888888", "09:00", "添加"),
				rows(page(tabs, R.id.home_sms_stranger)));

		// 截短只为显示：对话显示完整的名字，“添加”带上完整的号码
		tapRow(page(tabs, R.id.home_sms_contact), "欧阳建国老...");
		phone.follow(1000);
		assertTrue(Phone.texts(phone.top()).contains("欧阳建国老师"));
		phone.top().finish();
		phone.follow(1000);
		row(page(tabs, R.id.home_sms_stranger), "10657525888888...").findViewById(R.id.msg_item_add).performClick();
		phone.follow(1000);
		assertEquals("106575258888888", ((EditText) phone.top().findViewById(R.id.contact_new_phone)).getText().toString());
	}

	/** 短信还没分类：关掉应用不出错；再开时离开又回来，分类完成后每个会话只列一次 */
	@Test
	public void threadsListedOnceWhenLeftBeforeSort() {
		Phone.addContact(app, "张阿姨", "13612345678");
		inbox("13612345678", "明早一起买菜", true, t0);
		// "first" is false so openMessagesTab takes the regular launch path, before InitService
		// has sorted anything.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first", false).commit();
		openMessagesTab();
		phone.closeApp();
		MainTabActivity tabs = openMessagesTab();
		android.app.Activity messages = tabs.getCurrentActivity();
		Instrumentation home = ShadowInstrumentation.getInstrumentation();
		// Pause, stop, restart, start and resume are driven by hand to simulate leaving the
		// messages tab and coming back.
		home.callActivityOnPause(messages);
		home.callActivityOnStop(messages);
		home.callActivityOnRestart(messages);
		home.callActivityOnStart(messages);
		home.callActivityOnResume(messages);
		// The sort runs only now. The assert checks that the thread then appears exactly once, not
		// once per resume.
		app.startService(new Intent(app, InitService.class));
		phone.follow();
		assertEquals(Arrays.asList(header(t0), "张阿姨", "09:00"), rows(page(tabs, R.id.home_sms_contact)));
	}

	// ---- helpers ----

	private MainTabActivity openMessagesTab() {
		// This path needs "first" = false; otherwise the top activity would be the guide and the
		// cast would fail.
		phone.launch();
		phone.follow();
		MainTabActivity tabs = (MainTabActivity) phone.top();
		tabs.findViewById(R.id.home_message).performClick();
		phone.follow(1000);
		return tabs;
	}

	/** First launch: the guide sorts the messages; a tap at its last page's entry zone enters the tabs */
	private MainTabActivity enterMainTabs() {
		phone.launch();
		phone.follow();
		GuidanceActivity guide = (GuidanceActivity) phone.top();
		ViewPager pager = guide.findViewById(R.id.viewpager);
		// The same entry as in LaunchTest: the last guide page, then a tap at half width and 80%
		// height. The guide's load sorts the messages before the tabs open.
		pager.setCurrentItem(4, false);
		phone.follow(500);
		Display display = guide.getWindowManager().getDefaultDisplay();
		long t = SystemClock.uptimeMillis();
		float x = display.getWidth() * 0.5f, y = display.getHeight() * 0.8f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		phone.follow();
		return (MainTabActivity) phone.top();
	}

	/** The list of one page of the messages tab, after tapping its heading */
	private ListView page(MainTabActivity tabs, int heading) {
		android.app.Activity messages = tabs.getCurrentActivity();
		// Tapping the heading scrolls the pager to that page. The page shown is the child whose
		// left edge equals the pager's scrollX. If none matches, the helper fails with "no page
		// shown".
		messages.findViewById(heading).performClick();
		phone.follow(500);
		ViewPager pager = messages.findViewById(R.id.sms_viewpager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return (ListView) pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}

	/** What a list shows, row by row */
	private static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh view for every position,
			// including rows off screen. row, by contrast, only sees attached children.
			collect(list.getAdapter().getView(i, null, list), texts);
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is not visible is skipped together with its children, so hidden badges or
		// buttons leave no text.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews add nothing. For example, a row with no unread messages yields no badge
		// entry.
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		// The instanceof check in the condition makes the loop run zero times for a view that is
		// not a group.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/** The row on screen that shows that text */
	private static View row(ListView list, String text) {
		// Only rows currently attached to the list are searched. A row scrolled off screen makes
		// the helper fail with "not on screen".
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> texts = new ArrayList<String>();
			collect(list.getChildAt(i), texts);
			if (texts.contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("not on screen: " + text);
	}

	/** A tap on the row that shows that text */
	private static void tapRow(ListView list, String text) {
		View row = row(list, text);
		// The click goes through performItemClick with the row's adapter position and id, the same
		// path a real tap on the list takes.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** "M月d日" of that day, with the year in front for another year */
	private static String header(long millis) {
		LocalDate d = java.time.Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
		// The year and 年 appear only for a year other than the current one. Month and day are not
		// zero-padded.
		return (d.getYear() != LocalDate.now().getYear() ? d.getYear() + "年" : "") + d.getMonthValue() + "月" + d.getDayOfMonth() + "日";
	}

	/** The chat's messages, "我:" on the own side */
	private static List<String> bubbles(MessageDetailActivity chat) {
		ListView list = chat.findViewById(R.id.msg_detail_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView own = row.findViewById(R.id.msg_detail_text_own);
			TextView other = row.findViewById(R.id.msg_detail_text);
			// A row counts as own, "我:", when msg_detail_text_own is visible; otherwise the other
			// side's text is shown with "他:".
			rows.add(own.getVisibility() == View.VISIBLE ? "我:" + own.getText() : "他:" + other.getText());
		}
		return rows;
	}

	/** The app's sorted threads (sms_content) as "phone:type" */
	private List<String> sorted() {
		DbHelper helper = new DbHelper(app).open();
		Cursor c = helper.getAllSms();
		List<String> rows = new ArrayList<String>();
		// The loop reads the current row first and then advances, reading phone and type by column
		// name.
		for (boolean more = c.getCount() > 0; more; more = c.moveToNext()) {
			rows.add(c.getString(c.getColumnIndex("phone")) + ":" + c.getInt(c.getColumnIndex("type")));
		}
		c.close();
		helper.close();
		return rows;
	}

	/** Messages in the phone's SMS provider matching the selection */
	private int count(String selection) {
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
