package com.pelverio.pelverio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.pelverio.host.Phone;
import com.pelverio.service.LockService;
import com.pelverio.util.CommonUtil;
import com.pelverio.util.Constant;
import com.pelverio.util.CustomException;
import com.pelverio.util.SosUtil;
import com.pelverio.util.TransitionUtil;
import com.pelverio.util.UserActionUtil;
import com.pelverio.util.WebServerUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 退出、异常报告、锁屏，以及它们和各功能依赖的工具类规则
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Phone phone;

	@Before
	public void setUp() throws Exception {
		pelverioApp.getInstance().SetContactUpdate(true);
		pelverioApp.getInstance().SetMainTabIndex(-1);
		pelverioApp.allMap.clear();
		pelverioApp.NewsContent = null;
		pelverioApp.WeatherContent = null;
		GuidanceActivity.isfinishAutoLoad = false;
		GuidanceActivity.isEntry = false;
		// exit() runs only once per process
		Field isExit = pelverioApp.class.getDeclaredField("isExit");
		isExit.setAccessible(true);
		isExit.setBoolean(null, false);
		phone = Phone.boot();
	}

	@After
	public void tearDown() {
		phone.shutdown();
	}

	/** 主Tab上按返回键：第一次提示，两秒内第二次缓存新闻列表、快讯和天气后退出 */
	@Test
	public void secondBackOnMainTabSavesCacheAndExits() {
		// 用户点过屏幕：触摸模式，焦点在当前Tab的界面里
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
		prefs().edit().putBoolean("first", false).commit();
		phone.launch();
		phone.follow();
		MainTabActivity tabs = (MainTabActivity) phone.top();
		tabs.findViewById(R.id.home_btn).performClick();
		phone.follow();
		// 健康新闻列表，如新闻分类页打开它
		app.startActivity(new Intent(app, NewsDetailActivity.class).putExtra("news", 6).putExtra("newsp", 6)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		phone.follow();
		phone.top().finish();
		phone.follow(500);

		back(tabs);
		assertEquals(app.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
		assertNull(prefs().getString("home_news_list", null));
		Integer status = withoutExit(() -> back(tabs));

		assertEquals(Integer.valueOf(0), status);
		assertTrue(prefs().getString("lastList6", "").contains("夏季养生"));
		assertTrue(prefs().getString("home_news_list", "").contains("社区食堂"));
		assertTrue(prefs().getString("weather_content", "").contains("深圳"));
		assertTrue(tabs.isFinishing());
	}

	/** 未捕获的异常：提示，并把带堆栈的报告发给服务器 */
	@Test
	public void crashShowsMessageAndReportsTrace() throws Exception {
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof CustomException);
		IllegalStateException crash = new IllegalStateException("测试崩溃");

		Integer status = withoutExit(() -> handler.uncaughtException(Thread.currentThread(), crash));

		assertEquals(Integer.valueOf(1), status);
		assertEquals("非常抱歉,程序出现异常,即将退出!", ShadowToast.getTextOfLatestToast());
		List<Map<String, String>> reports = phone.server().stored("exception");
		for (int i = 0; i < 100 && reports.isEmpty(); i++) {
			Thread.sleep(100);
			reports = phone.server().stored("exception");
		}
		assertEquals(1, reports.size());
		assertEquals("1.0", reports.get(0).get("version"));
		assertTrue(reports.get(0).get("trace").startsWith("java.lang.IllegalStateException: 测试崩溃"));
		assertTrue(reports.get(0).get("trace").contains("at com.pelverio.pelverio.AppTest.crashShowsMessageAndReportsTrace"));
	}

	/** 锁屏：灭屏打开；向左滑出亲人列表，点一行拨号；向右滑回；向右拖动解锁 */
	@Test
	public void lockScreenShowsFamilyAndUnlocks() {
		Phone.addContact(app, "妈妈", "13800138000");
		phone.launch();
		phone.follow();
		assertNotNull(phone.service(LockService.class));
		MainActivity lock = screenOff();
		assertSame(lock, screenOff()); // 再次灭屏：沿用已在最上面的锁屏
		View family = lock.findViewById(R.id.lock_center_wrap);

		swipe(lock, 250, 50);
		assertEquals(View.VISIBLE, family.getVisibility());
		assertTrue(Phone.texts(lock).contains("妈妈"));
		ListView list = (ListView) lock.findViewById(R.id.lock_contact_list);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		phone.follow(500);
		Intent call = phone.outside().get(phone.outside().size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("13800138000", call.getData().getSchemeSpecificPart().replace(" ", ""));

		swipe(lock, 50, 250);
		assertEquals(View.GONE, family.getVisibility());
		assertEquals(0, MainActivity.curPage);

		swipe(lock, 40, 240);
		assertEquals("解锁成功", ShadowToast.getTextOfLatestToast());
		assertTrue(lock.isFinishing());
		assertFalse(phone.activities().contains(lock));
		assertFalse(phone.top() instanceof MainActivity);
	}

	/** 锁屏上的SOS按钮打开一键求助 */
	@Test
	public void lockScreenOpensSos() {
		prefs().edit().putString(SosUtil.PHONE_KEY, "13800138000").commit();
		phone.launch();
		phone.follow();
		MainActivity lock = screenOff();

		lock.findViewById(R.id.lock_icon).performClick();
		phone.follow(500);

		assertTrue(phone.top() instanceof SosActivity);
		assertTrue(phone.activities().contains(lock));
	}

	/** CommonUtil：日期去0，定位结果取城市，温度取整数，时间格式，+86 */
	@Test
	public void commonUtilRules() {
		assertEquals("5", CommonUtil.deleteZero("05"));
		assertEquals("10", CommonUtil.deleteZero("10"));
		assertEquals("0", CommonUtil.deleteZero("00"));

		assertEquals("深圳", CommonUtil.getCity("广东省深圳市南山区深南大道"));
		assertEquals("北京", CommonUtil.getCity("北京市北京市海淀区中关村大街"));
		assertEquals("乌鲁木齐", CommonUtil.getCity("新疆维吾尔自治区乌鲁木齐市天山区"));
		assertEquals("深圳", CommonUtil.getCity("深圳市深圳市南山区"));
		assertEquals("香港", CommonUtil.getCity("香港"));

		assertEquals(31, CommonUtil.string2int("31"));
		assertEquals(26, CommonUtil.string2int("26℃"));
		assertEquals(-3, CommonUtil.string2int("-3℃"));
		assertEquals(0, CommonUtil.string2int("℃"));

		Calendar time = Calendar.getInstance();
		time.set(2025, Calendar.MARCH, 7, 8, 5, 0);
		String millis = String.valueOf(time.getTimeInMillis());
		assertEquals("2025-03-07 08:05", CommonUtil.formatDate(millis, "yyyy-MM-dd HH:mm"));
		assertEquals("03-07 08:05", CommonUtil.formatDate(millis, "MM-dd HH:mm"));

		assertEquals("+8613800138000", CommonUtil.get86String("13800138000"));
	}

	/** WebServerUtil：无网络NET_Err，服务器不可达或type为0时NET_Fail */
	@Test
	public void webServerErrors() {
		WebServerUtil server = new WebServerUtil(app);
		assertEquals("NET_Fail", server.GetNews(999999));
		assertEquals("NET_Fail", server.GetWeather("火星"));

		phone.server().stop();
		assertEquals("NET_Fail", server.GetLatestVersion());

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("NET_Err", server.GetLatestVersion());
		assertEquals("NET_Err", server.AddUserMessage("你好"));
	}

	/** TransitionUtil：键值与HashMap传到目标Intent，IsFinishFrom决定是否关闭起始页 */
	@Test
	public void transitionCarriesExtras() {
		Activity from = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TransitionUtil ts = new TransitionUtil();
		ts.Make(from, MainTabActivity.class, 1, "back_tag", 3);
		ts.Execute();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(3, started.getIntExtra("back_tag", 1));
		assertTrue(from.isFinishing());

		from = Robolectric.buildActivity(AboutActivity.class).setup().get();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("id", 12);
		map.put("name", "妈妈");
		map.put("fast", true);
		ts = new TransitionUtil();
		ts.Make(from, MessageDetailActivity.class, 0, map);
		ts.IsFinishFrom(false);
		ts.Execute();
		started = shadowOf(app).getNextStartedActivity();
		assertEquals(MessageDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(12, started.getIntExtra("id", 0));
		assertEquals("妈妈", started.getStringExtra("name"));
		assertTrue(started.getBooleanExtra("fast", false));
		assertFalse(from.isFinishing());
	}

	/** 自定义后退的头部：点后退执行传入的切换 */
	@Test
	public void customHeadBackRunsItsTransition() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TransitionUtil ts = new TransitionUtil();
		ts.Make(about, MainTabActivity.class, 1, "back_tag", 3);
		about.GetHeadBack(R.string.about_title, ts);
		about.findViewById(R.id.head_ic_back).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(about.isFinishing());
	}

	/** UserActionUtil：记录以*相连，每50条后用;另起一批；JSON为第一批的条数和列表 */
	@Test
	public void userActionRecords() throws Exception {
		assertNull(UserActionUtil.createUserActionJson(app));
		for (int i = 0; i < 51; i++) {
			UserActionUtil.saveUserAction(app, Constant.news[i % 8]);
		}
		String record = prefs().getString("userA", "");
		String[] batches = record.split(";");
		assertEquals(2, batches.length);
		String[] first = batches[0].split("\\*");
		assertEquals(50, first.length);
		assertTrue(first[0].matches("news_hot,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(first[1].startsWith("news_society,"));
		assertTrue(batches[1].startsWith(Constant.news[50 % 8] + ","));
		assertEquals(51, prefs().getInt("userACount", 0));

		JSONObject json = new JSONObject(UserActionUtil.createUserActionJson(app));
		assertEquals(50, json.getInt("count"));
		JSONArray list = json.getJSONArray("list");
		assertEquals(50, list.length());
		assertEquals("news_hot", list.getJSONObject(0).getString("Operation"));
		assertEquals(first[49].split(",")[1], list.getJSONObject(49).getString("OperationTime"));
	}

	/** 上传时用户又记下的行为留到下次，不随已上传的一起删去 */
	@Test
	public void userActionSavedDuringUploadIsKept() throws Exception {
		UserActionUtil.saveUserAction(app, Constant.news[0]);
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(20000);
			System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
			new UserActionUtil().uploadUserAction(app);
			try (Socket s = server.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
				while (!request.readLine().isEmpty()) {
				}
				UserActionUtil.saveUserAction(app, Constant.news[1]);
				s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n{\"type\":1}".getBytes());
			}
			phone.follow();
		}
		assertTrue(prefs().getString("userA", "").startsWith(Constant.news[1] + ","));
		assertEquals(1, prefs().getInt("userACount", 0));
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** 灭屏，锁屏界面打开 */
	private MainActivity screenOff() {
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		phone.follow(500);
		return (MainActivity) phone.top();
	}

	/** 返回键按下又松开 */
	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** 在锁屏上部从x1滑到x2（0.3秒，十步） */
	private void swipe(Activity activity, float x1, float x2) {
		float y = 60;
		long t = SystemClock.uptimeMillis();
		touch(activity, t, t, MotionEvent.ACTION_DOWN, x1, y);
		for (int i = 1; i <= 10; i++) {
			touch(activity, t, t + i * 25, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y);
		}
		touch(activity, t, t + 300, MotionEvent.ACTION_UP, x2, y);
		phone.follow(500);
	}

	private static void touch(Activity activity, long down, long time, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Runs the action with System.exit blocked; returns the status it was called with, or null.
	 */
	@SuppressWarnings("removal")
	private static Integer withoutExit(Runnable action) {
		final Integer[] status = new Integer[1];
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("System.exit(" + code + ") blocked");
			}
		});
		try {
			action.run();
		} catch (SecurityException e) {
			// System.exit blocked
		} finally {
			System.setSecurityManager(null);
		}
		return status[0];
	}
}
