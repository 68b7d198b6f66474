/*
 * These Robolectric tests drive the app through a Phone host that boots the simulated device,
 * launches the app and lets work run. They then check the activity stack, sent broadcasts,
 * scheduled alarms, preferences and the app's DbHelper tables. Every test starts from the same
 * static state set in setUp and a freshly booted Phone, which tearDown shuts down. A test that
 * needs the regular launch path writes "first" = false before launching; without it, launch opens
 * the guide. Helpers turn raw MotionEvents into taps and drags, and can hold the guide's
 * background AsyncTasks in a list so the waiting state is observable before they are released.
 */
package com.pelverio.pelverio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.pelverio.host.Phone;
import com.pelverio.receiver.UpdateSMSReceiver;
import com.pelverio.service.LockService;
import com.pelverio.util.AlarmManagerUtil;
import com.pelverio.util.DbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

/**
 * 启动（欢迎页）、首次引导和主界面的Tab
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/**
	 * One day in milliseconds, 86,400,000. The trailing L makes the last multiplication long.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/**
	 * The single application that all helpers use for preferences, broadcasts, system services and
	 * the contact provider.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A new Phone is assigned for every test in setUp.
	 */
	private Phone phone;

	@Before
	public void setUp() throws Exception {
		// Shared static state is put into one known start for every test: contact update pending,
		// no main tab chosen, and the guide neither finished loading nor entered.
		pelverioApp.getInstance().SetContactUpdate(true);
		pelverioApp.getInstance().SetMainTabIndex(-1);
		GuidanceActivity.isfinishAutoLoad = false;
		GuidanceActivity.isEntry = false;
		phone = Phone.boot();
	}

	@After
	public void tearDown() {
		// Removes any executor override that enterWhileLoading installed, so a later test's
		// AsyncTasks run normally. This happens before the phone is shut down.
		ShadowPausedAsyncTask.reset();
		phone.shutdown();
	}

	/** 首次启动：锁屏服务，桌面快捷方式，然后引导页 */
	@Test
	public void firstLaunchAddsShortcutAndOpensGuide() {
		// Each launch or click below is followed by phone.follow() before anything is asserted, so
		// started activities and posted work have taken effect.
		phone.launch();
		phone.follow();

		assertNotNull(phone.service(LockService.class));
		// The loop keeps the last INSTALL_SHORTCUT broadcast, so if more than one was sent, the
		// final one is the one checked.
		Intent shortcut = null;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
				shortcut = sent;
			}
		}
		assertNotNull(shortcut);
		assertEquals("Pelverio", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The shortcut's inner intent must open LoadActivity, the same entry point the launcher
		// uses.
		Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(LoadActivity.class.getName(), target.getComponent().getClassName());
		assertTrue(phone.top() instanceof GuidanceActivity);
	}

	/** 以后的启动：每天18:00的闹钟，同步通讯录，同步完才进主界面 */
	@Test
	public void laterLaunchSchedulesAlarmSyncsContactsAndOpensTabs() {
		// "first" is written false so the launch skips the guide; a fresh preference store leads
		// to the guide instead.
		prefs().edit().putBoolean("first", false).commit();
		Phone.addContact(app, "妈妈", "13800138000");
		// The number is stored with a dash, but the synced row is expected as "075526001234", so
		// separators are stripped during the sync.
		Phone.addContact(app, "李医生", "0755-26001234");

		phone.launch();
		phone.follow();

		assertTrue(phone.top() instanceof MainTabActivity);
		assertFalse(pelverioApp.getInstance().GetContactUpdate());
		// The rows are compared as sets, so the order of the total-contacts table does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("妈妈:13800138000", "李医生:075526001234")),
				new HashSet<String>(totalContacts()));

		// The next alarm must fire at 18:00 local time and repeat every DAY. Its PendingIntent
		// must target UpdateSMSReceiver.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));
		assertEquals(DAY, alarm.getIntervalMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(UpdateSMSReceiver.class.getName(), fired.getComponent().getClassName());

		// 取消后再启动，闹钟重新设定
		AlarmManagerUtil.cancelUpdateBroadcast(app);
		phone.closeApp();
		phone.launch();
		phone.follow();
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	/** 检查更新：上次检查不到7天不问服务器，超过7天问，有新版本(1.1)时弹出更新对话框 */
	@Test
	public void updateCheckAsksServerOnlyAfterSevenDays() {
		prefs().edit().putBoolean("first", false).commit();
		// A checktime one day old is inside the seven-day window. An unchanged checktime and no
		// dialog show that the server was not asked.
		long dayAgo = System.currentTimeMillis() - DAY;
		prefs().edit().putLong("checktime", dayAgo).commit();
		phone.launch();
		phone.follow();
		assertEquals(dayAgo, prefs().getLong("checktime", 0));
		assertNull(ShadowDialog.getLatestDialog());

		phone.closeApp();
		// "before" is taken before checktime is set eight days back. A stored checktime of at
		// least "before" therefore proves a new check wrote the current time.
		long before = System.currentTimeMillis();
		prefs().edit().putLong("checktime", before - 8 * DAY).commit();
		phone.launch();
		phone.follow();
		assertTrue(prefs().getLong("checktime", 0) >= before);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(offer);
		// The offered update's message must equal the version_2 string resource.
		assertEquals(app.getString(R.string.version_2), shadowOf(offer).getMessage().toString());

		// 服务器只答了版本号，没有下载地址：请求失败，不崩溃
		phone.closeApp();
		prefs().edit().putLong("checktime", before - 8 * DAY).commit();
		// The fake server answers with only a quoted version string. The expected result is the
		// net_fail toast rather than a crash.
		phone.server().answer("/API/GetLatestVersion", "\"1.1\"");
		phone.launch();
		phone.follow();
		assertEquals(app.getString(R.string.net_fail), ShadowToast.getTextOfLatestToast());
	}

	/** 引导：读取通讯录，亲人（称呼或前缀加称呼）成为亲人号码，启动InitService；加载未完时点“进入”显示等待框 */
	@Test
	public void guideMakesFamilyContactsAndWaitsForLoad() {
		// Of these four contacts, only 妈妈 and 大儿子 are expected in the FAST table; 妈妈同事 and 小王 must
		// stay out.
		Phone.addContact(app, "妈妈", "13800138000");
		Phone.addContact(app, "大儿子", "139-2233-4455");
		Phone.addContact(app, "妈妈同事", "13612345678");
		Phone.addContact(app, "小王", "13798765432");
		// 引导页的后台加载先不执行
		final List<Runnable> held = new ArrayList<Runnable>();
		// Entry is tapped while the guide's load is held, so the progress dialog is shown and the
		// guide stays on top.
		GuidanceActivity guide = enterWhileLoading(held);
		phone.follow(500);

		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		assertEquals("正在匹配亲人号码", shadowOf((ProgressDialog) wait).getMessage().toString());
		assertSame(guide, phone.top());

		// Releasing the held tasks completes the load, which must dismiss the dialog and open the
		// tabs.
		finishLoad(held);

		assertFalse(wait.isShowing());
		assertTrue(phone.top() instanceof MainTabActivity);
		assertEquals(new HashSet<String>(Arrays.asList("妈妈", "大儿子")), new HashSet<String>(fastNames()));
		// InitService分好了短信，引导不再出现
		assertFalse(prefs().getBoolean("msg_first", true));
		assertFalse(prefs().getBoolean("first", true));
	}

	/** 引导：加载未完时点了“进入”，页面随后重建，加载完成时进入主界面 */
	@Test
	public void guideRecreatedWhileWaitingEntersTabs() {
		final List<Runnable> held = new ArrayList<Runnable>();
		// The guide is recreated after entry was tapped but before loading ends. Once loading
		// finishes, exactly one activity, the tabs, must remain.
		enterWhileLoading(held).recreate();
		phone.follow(500);

		finishLoad(held);
		assertTrue(phone.top() instanceof MainTabActivity);
		assertEquals(1, phone.activities().size());
	}

	/** 引导：在最后一页继续向左滑进入主界面 */
	@Test
	public void swipePastLastGuidePageEntersTabs() {
		ViewPager pager = (ViewPager) lastGuidePage().findViewById(R.id.viewpager);

		// A leftward drag from 80% to 10% of the pager width at 30% of its height. For example,
		// with a width of 480 the drag goes from x 384 to x 48.
		int width = pager.getWidth();
		drag(pager, width * 0.8f, width * 0.1f, pager.getHeight() * 0.3f);
		phone.follow();

		assertTrue(phone.top() instanceof MainTabActivity);
	}

	/** 主界面：back_tag选Tab，底部按钮切换Tab并换成按下的图片，返回键不关闭 */
	@Test
	public void tabsSwitchByFooterAndIgnoreBack() {
		// back_tag 3 must select the HomeActivity tab. NEW_TASK is required because the start
		// comes from the application context.
		prefs().edit().putBoolean("first", false).commit();
		app.startActivity(new Intent(app, MainTabActivity.class).putExtra("back_tag", 3)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		phone.follow();
		MainTabActivity tabs = (MainTabActivity) phone.top();
		assertTrue(tabs.getCurrentActivity() instanceof HomeActivity);
		assertEquals(R.drawable.home_life_press, image(tabs, R.id.home_btn));

		// Switching tabs swaps the button images: the new tab's button shows its _press image and
		// the previous one returns to its normal image.
		tabs.findViewById(R.id.home_more).performClick();
		phone.follow(500);
		assertTrue(tabs.getCurrentActivity() instanceof CallLogActivity);
		assertEquals(R.drawable.home_call_press, image(tabs, R.id.home_more));
		assertEquals(R.drawable.home_all, image(tabs, R.id.home_btn));

		tabs.findViewById(R.id.home_message).performClick();
		phone.follow(500);
		assertTrue(tabs.getCurrentActivity() instanceof MessageActivity);
		assertEquals(R.drawable.home_message_press, image(tabs, R.id.home_message));
		assertEquals(R.drawable.home_call_all, image(tabs, R.id.home_more));

		// Both the down and the up of BACK are dispatched. The tabs must neither finish nor leave
		// the top.
		tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		phone.follow(500);
		assertFalse(tabs.isFinishing());
		assertSame(tabs, phone.top());
	}

	/** 首次启动，引导页的后台加载先留在 held 里；到最后一页点“进入” */
	private GuidanceActivity enterWhileLoading(List<Runnable> held) {
		// From here on, each AsyncTask execution is added to held instead of being run, until
		// finishLoad resets the override.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		GuidanceActivity guide = lastGuidePage();
		Display display = guide.getWindowManager().getDefaultDisplay();
		// The tap lands at half the display width and 80% of its height on the pager, where the
		// last page reacts to entry.
		tap(guide.findViewById(R.id.viewpager), display.getWidth() * 0.5f, display.getHeight() * 0.8f);
		return guide;
	}

	/** 首次启动，翻到引导的最后一页 */
	private GuidanceActivity lastGuidePage() {
		phone.launch();
		phone.follow();
		GuidanceActivity guide = (GuidanceActivity) phone.top();
		((ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(4, false);
		phone.follow(500);
		return guide;
	}

	/** 留下的后台加载这时执行完 */
	private void finishLoad(List<Runnable> held) {
		// The override is removed first so that the held runnables, handed to the real pool
		// executor, actually run.
		ShadowPausedAsyncTask.reset();
		for (Runnable r : held) {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
		}
		phone.follow();
	}

	private SharedPreferences prefs() {
		// The app's default preferences hold "first", "checktime" and "msg_first".
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** 亲人号码表里的名字 */
	private List<String> fastNames() {
		DbHelper helper = new DbHelper(app);
		helper.open();
		// Column 2 of the FAST rows holds the name. The loop adds nothing when the cursor is
		// empty.
		Cursor cursor = helper.getFastContact(DbHelper.FAST);
		List<String> names = new ArrayList<String>();
		for (boolean row = cursor.moveToFirst(); row; row = cursor.moveToNext()) {
			names.add(cursor.getString(2));
		}
		cursor.close();
		helper.close();
		return names;
	}

	/** 全部联系人表：名字:号码 */
	private List<String> totalContacts() {
		DbHelper helper = new DbHelper(app);
		helper.open();
		// Column 2 holds the name and column 1 the number, joined as "name:number" to match the
		// expectations.
		Cursor cursor = helper.getTotalContact(0);
		List<String> rows = new ArrayList<String>();
		for (boolean row = cursor.moveToFirst(); row; row = cursor.moveToNext()) {
			rows.add(cursor.getString(2) + ":" + cursor.getString(1));
		}
		cursor.close();
		helper.close();
		return rows;
	}

	private static int image(MainTabActivity tabs, int id) {
		// The resource id the drawable was inflated from, so pressed and normal images can be
		// compared as R.drawable ids.
		return shadowOf(((ImageView) tabs.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** A finger down and up at (x, y) of the view. */
	private static void tap(View view, float x, float y) {
		// Down and up share the same down time, with the up 50 ms later.
		long t = SystemClock.uptimeMillis();
		touch(view, t, t, MotionEvent.ACTION_DOWN, x, y);
		touch(view, t, t + 50, MotionEvent.ACTION_UP, x, y);
	}

	/** A finger drawn from x1 to x2 at height y in ten moves. */
	private static void drag(View view, float x1, float x2, float y) {
		// Ten moves 20 ms apart interpolate x linearly. For example, i = 5 puts the finger halfway
		// between x1 and x2. The up comes at x2 after 220 ms.
		long t = SystemClock.uptimeMillis();
		touch(view, t, t, MotionEvent.ACTION_DOWN, x1, y);
		for (int i = 1; i <= 10; i++) {
			touch(view, t, t + i * 20, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y);
		}
		touch(view, t, t + 220, MotionEvent.ACTION_UP, x2, y);
	}

	private static void touch(View view, long down, long time, int action, float x, float y) {
		// Meta state is 0. The event is recycled once dispatched, since the view does not keep it.
		MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
