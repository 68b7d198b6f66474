/*
 * Checks the home tab, the weather detail and the lunar calendar on a phone whose clock is set to
 * a given hour of today in Beijing. Each test boots the phone through boot, opens a screen by
 * intent, and compares texts, background drawable ids and adapter views. Expected days come from
 * LocalDate.now(BEIJING) and the lunar library's Solar and Lunar, so the checks hold on any run
 * day. setUp clears the app's static weather and news caches and HomeActivity.type. closeApp with
 * reopenHome shows what survives a restart on the same day.
 */
package com.pelverio.pelverio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nlf.calendar.Solar;
import com.pelverio.host.Phone;
import com.pelverio.util.LunarCal;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 10 (home tab), 11 (weather detail) and 12 (lunar calendar); weather-type match, temperature choice, calendar weeks, LunarCal. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Every expected day is taken at UTC+8, matching the day the app shows.
	 */
	private static final ZoneOffset BEIJING = ZoneOffset.ofHours(8);

	private final Application app = RuntimeEnvironment.getApplication();
	private Phone phone;

	@Before
	public void setUp() {
		// These statics outlive a single screen, so they are reset so that each test starts with
		// no cached weather or news and a type of 0.
		pelverioApp.WeatherContent = null;
		pelverioApp.NewsContent = null;
		pelverioApp.weatherHashMap.clear();
		ReflectionHelpers.setStaticField(HomeActivity.class, "type", 0);
	}

	@After
	public void tearDown() {
		// lunarCalTakesTheBeijingDay never boots the phone, so phone can still be null here.
		if (phone != null) {
			phone.shutdown();
		}
	}

	@Test
	public void homeTabShowsDateLocatedWeatherNewsAndOpensThem() throws Exception {
		// Noon in Beijing is 04:00 UTC of the same day, so the date here cannot differ between the
		// two zones.
		boot(12);
		HomeActivity home = openHome();
		LocalDate today = LocalDate.now(BEIJING);
		assertEquals(String.valueOf(today.getDayOfMonth()), text(home, R.id.home_date));
		assertEquals(weekday(today), text(home, R.id.home_week));
		// 没有存城市：定位到深圳并存下，天气“多云转晴”按“多云”显示
		assertEquals("深圳", PreferenceManager.getDefaultSharedPreferences(app).getString("city", null));
		assertEquals("多云", text(home, R.id.w_type));
		assertEquals(R.drawable.small_weather_1, icon(home.findViewById(R.id.home_weather)));
		ListView news = home.findViewById(R.id.home_list);
		assertEquals(Arrays.asList("关注全市社区食堂扩容，老人就近吃上热乎饭", "公交线路优化调整，新增三条社区微循环线", "高温天气来临，气象部门提醒注意防暑"),
				rows(news));

		// Tapping the second news row opens NewsItemActivity with that item's id "1002".
		news.performItemClick(news.getChildAt(1), 1, 1);
		assertEquals("1002", opened(NewsItemActivity.class).getIntent().getStringExtra("id"));
		// opened closes each screen again, so every tap starts from the home tab.
		home.findViewById(R.id.home_date_wrap).performClick();
		opened(NongCalendarActivity.class);
		home.findViewById(R.id.home_weather).performClick();
		opened(WeatherActivity.class);
		home.findViewById(R.id.home_t).performClick();
		opened(NewsActivity.class);
	}

	@Test
	public void weatherDetailShowsTodayAndNextDays() throws Exception {
		boot(12);
		// With a city already stored, the detail shows that city.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("city", "深圳").commit();
		HomeActivity home = openHome();
		home.findViewById(R.id.home_weather).performClick();
		phone.follow(500);
		WeatherActivity weather = (WeatherActivity) phone.top();
		assertEquals("深圳", text(weather, R.id.w_city));
		// Spaces are removed so the check ignores spacing between the number and ℃.
		assertEquals("31℃", text(weather, R.id.w_temp).replace(" ", ""));
		assertEquals("多云", text(weather, R.id.w_type));
		assertEquals(R.drawable.small_weather_1, icon(weather.findViewById(R.id.w_icon)));
		ListView days = weather.findViewById(R.id.temp_list);
		LocalDate today = LocalDate.now(BEIJING);
		// The list starts with tomorrow, and each row yields its weekday and a "high ~ low℃" text.
		assertEquals(Arrays.asList(weekday(today.plusDays(1)), "32 ~ 26℃", weekday(today.plusDays(2)), "30 ~ 25℃",
				weekday(today.plusDays(3)), "29 ~ 25℃"), rows(days));
		// 晴、雷阵雨、阵雨
		int[] icons = { R.drawable.small_weather_0, R.drawable.small_weather_4, R.drawable.small_weather_3 };
		for (int i = 0; i < 3; i++) {
			// Views are built fresh from the adapter for positions 0 to 2, whether or not they are
			// laid out.
			assertEquals(icons[i], icon(days.getAdapter().getView(i, null, days).findViewById(R.id.w_icon1)));
		}
	}

	@Test
	public void lunarCalendarShowsWeekHighlightsTodaySwipesAndNextTerm() throws Exception {
		boot(12);
		NongCalendarActivity calendar = openCalendar();
		LocalDate today = LocalDate.now(BEIJING);
		// Monday gives 0 and Sunday 6. This is both today's cell index and the number of days back
		// to Monday.
		int weekday = today.getDayOfWeek().getValue() - 1;
		GridView grid = calendar.findViewById(R.id.calendar);
		assertEquals("周一 周二 周三 周四 周五 周六 周日", cells(grid, R.id.week_item_weekday));
		assertEquals(days(today.minusDays(weekday)), cells(grid, R.id.week_item_day));
		int orange = calendar.getResources().getColor(R.color.home_orange);
		for (int i = 0; i < 7; i++) {
			assertEquals(i == weekday, color(grid, i) == orange);
		}
		// 左滑下一周（不标今天），右滑回来
		swipe(grid, 1);
		// minusDays(weekday - 7) is the Monday one week after the current one.
		assertEquals(days(today.minusDays(weekday - 7)), cells(grid, R.id.week_item_day));
		for (int i = 0; i < 7; i++) {
			assertTrue(color(grid, i) != orange);
		}
		swipe(grid, -1);
		assertEquals(days(today.minusDays(weekday)), cells(grid, R.id.week_item_day));
		assertEquals(orange, color(grid, weekday));

		// 下一个节气（今天就是节气时不显示）
		int ahead = 0;
		// Counts days forward until the lunar library names a solar term. If today is one, ahead
		// stays 0 and the hint is expected empty or hidden; a term three days ahead would give
		// "距…还有3天".
		while (lunar(today.plusDays(ahead)).getJieQi().isEmpty()) {
			ahead++;
		}
		TextView next = calendar.findViewById(R.id.calendar_next);
		assertEquals(ahead == 0 ? "" : "距" + lunar(today.plusDays(ahead)).getJieQi() + "还有" + ahead + "天",
				next.isShown() ? next.getText().toString() : "");
	}

	@Test
	public void weatherTypeMatchesByFirstPartAndKeepsPreviousWhenUnknown() throws Exception {
		boot(12);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("city", "北京").commit();
		HomeActivity home = openHome();
		// For 北京 the served weather is 晴, shown with small_weather_0.
		assertEquals("晴", text(home, R.id.w_type));
		assertEquals(R.drawable.small_weather_0, icon(home.findViewById(R.id.home_weather)));

		// 同一天再打开：用缓存的天气
		home = reopenHome(cachedWeather("小到中雨转阴"));
		// The part before 转 selects both the type and the icon: "小到中雨转阴" shows 小到中雨 with
		// small_weather_21.
		assertEquals("小到中雨", text(home, R.id.w_type));
		assertEquals(R.drawable.small_weather_21, icon(home.findViewById(R.id.home_weather)));
		home = reopenHome(cachedWeather("冰雹"));
		// "冰雹" is not recognised, so the type and icon from the run before stay on screen.
		assertEquals("小到中雨", text(home, R.id.w_type));
		assertEquals(R.drawable.small_weather_21, icon(home.findViewById(R.id.home_weather)));
	}

	@Test
	public void weatherDetailShowsTheHigherTemperature() throws Exception {
		// No clock is set here, since WeatherActivity is started directly with a ready map.
		phone = Phone.boot();
		// The higher value of each range is expected: "-5 ~ -15℃" gives -5 and "-3 ~ 2℃" gives 2,
		// so the values are compared as signed numbers. A single value is shown as it is.
		String[][] cases = { { "25 ~ 15℃", "25℃" }, { "15 ~ 25℃", "25℃" }, { "-5 ~ -15℃", "-5℃" }, { "-3 ~ 2℃", "2℃" },
				{ "20℃", "20℃" } };
		for (String[] c : cases) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// The map uses HomeActivity.weather_key in the shape home passes under WEATHER_DATA.
			// Keys 2 and 3 hold four-day arrays with today first.
			map.put(HomeActivity.weather_key[0], "北京");
			map.put(HomeActivity.weather_key[1], "周一");
			map.put(HomeActivity.weather_key[2], new String[] { "晴", "多云", "阴", "冰雹转晴" });
			map.put(HomeActivity.weather_key[3], new String[] { c[0], "26 ~ 16℃", "24 ~ 15℃", "21 ~ 14℃" });
			map.put(HomeActivity.weather_key[4], 0);
			app.startActivity(new Intent(app, WeatherActivity.class).putExtra(HomeActivity.WEATHER_DATA, map)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			phone.follow(200);
			assertEquals(c[0], c[1], text(phone.top(), R.id.w_temp).replace(" ", ""));
			// 不认识的“冰雹转晴”用默认图标
			ListView days = phone.top().findViewById(R.id.temp_list);
			// List position 2 is array index 3, because the list starts at tomorrow.
			assertEquals(R.drawable.weather, icon(days.getAdapter().getView(2, null, days).findViewById(R.id.w_icon1)));
			// Finishing the screen and following lets the next case start from a new
			// WeatherActivity.
			phone.top().finish();
			phone.follow(200);
		}
	}

	@Test
	public void calendarWeeksCrossMonthAndYearEnds() throws Exception {
		boot(12);
		NongCalendarActivity calendar = openCalendar();
		GridView grid = calendar.findViewById(R.id.calendar);
		LocalDate today = LocalDate.now(BEIJING);
		LocalDate monday = today.minusDays(today.getDayOfWeek().getValue() - 1);
		// Each row gives a target Monday, its seven days of the month, and seven lunar labels. The
		// rows cover a year end, a month end, a lunar new year with a term, and both a common and
		// a leap February.
		String[][] weeks = {
				{ "2026-12-28", "28 29 30 31 1 2 3", "二十 廿一 廿二 廿三 廿四 廿五 廿六" },
				{ "2026-12-21", "21 22 23 24 25 26 27", "十三 冬至 十五 十六 十七 十八 十九" },
				{ "2026-02-16", "16 17 18 19 20 21 22", "廿九 正月 雨水 初三 初四 初五 初六" },
				{ "2025-02-24", "24 25 26 27 28 1 2", "廿七 廿八 廿九 三十 二月 初二 初三" },
				{ "2024-02-26", "26 27 28 29 1 2 3", "十七 十八 十九 二十 廿一 廿二 廿三" } };
		long shown = 0;
		for (String[] week : weeks) {
			// Weeks from the current Monday to the target. Only the difference from the week
			// already shown is swiped, and it is negative when going back.
			long target = ChronoUnit.WEEKS.between(monday, LocalDate.parse(week[0]));
			swipe(grid, (int) (target - shown));
			shown = target;
			assertEquals(week[0], week[1], cells(grid, R.id.week_item_day));
			assertEquals(week[0], week[2], cells(grid, R.id.week_item_nong));
		}
	}

	@Test
	public void todayIsTheBeijingDayAfterMidnight() throws Exception {
		// At 01:00 in Beijing it is still the previous day in UTC, so the date must come from the
		// Beijing clock.
		boot(1);
		LocalDate today = LocalDate.now(BEIJING);
		HomeActivity home = openHome();
		assertEquals(String.valueOf(today.getDayOfMonth()), text(home, R.id.home_date));
		assertEquals(weekday(today), text(home, R.id.home_week));
		// The app is closed so the calendar opens as a new screen.
		phone.closeApp();
		GridView grid = openCalendar().findViewById(R.id.calendar);
		assertEquals(days(today.minusDays(today.getDayOfWeek().getValue() - 1)), cells(grid, R.id.week_item_day));
	}

	@Test
	public void lunarCalTakesTheBeijingDay() {
		// 北京时间2026-12-22 00:30（UTC还是21日）是冬至
		String[][] cases = { { "2026-12-22T00:30", "2026年12月22日 农历冬月十四", "冬至" },
				{ "2026-02-17T12:00", "2026年2月17日 农历正月初一", "" }, { "2025-08-01T23:59", "2025年8月1日 农历闰六月初八", "" } };
		for (String[] c : cases) {
			// Each local time is read at +8 and handed to LunarCal as epoch milliseconds. The last
			// case shows a leap month as 闰六月.
			LunarCal day = new LunarCal(LocalDateTime.parse(c[0]).toInstant(BEIJING).toEpochMilli());
			assertEquals(c[1], day.getHeadDayString());
			assertEquals(c[2], day.getTermString());
		}
	}

	// ---- helpers ----

	/** The phone, its clock at that hour of today in Beijing (android.text.format.Time reads it; Calendar and Date the host's) */
	private void boot(int hour) throws Exception {
		// The assert fails the test if SystemClock could not be set to the wanted time.
		assertTrue(SystemClock.setCurrentTimeMillis(LocalDate.now(BEIJING).atTime(hour, 0).toInstant(BEIJING).toEpochMilli()));
		phone = Phone.boot();
	}

	/** The main tabs on the home tab, as the app opens them from another screen (back_tag 3) */
	private HomeActivity openHome() {
		app.startActivity(new Intent(app, MainTabActivity.class).putExtra("back_tag", 3).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		phone.follow();
		return (HomeActivity) ((MainTabActivity) phone.top()).getCurrentActivity();
	}

	/** The app closed and opened again on the same day, with that weather kept from before */
	private HomeActivity reopenHome(JSONObject weather) {
		phone.closeApp();
		// The weather is set after closing and before opening, so home shows this cached value.
		pelverioApp.WeatherContent = weather;
		return openHome();
	}

	/** The weather as the server sends it for four days, today's of that type */
	private static JSONObject cachedWeather(String type) throws Exception {
		// The first of the four days is today and takes the given type; the other three are fixed.
		return new JSONObject("{\"currentCity\":\"北京\",\"weather_data\":[{\"weather\":\"" + type
				+ "\",\"temperature\":\"25 ~ 15℃\"},{\"weather\":\"晴\",\"temperature\":\"26 ~ 16℃\"},"
				+ "{\"weather\":\"阴\",\"temperature\":\"24 ~ 15℃\"},{\"weather\":\"小雨\",\"temperature\":\"21 ~ 14℃\"}]}");
	}

	private NongCalendarActivity openCalendar() {
		app.startActivity(new Intent(app, NongCalendarActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// Following 200 ms lets the calendar finish starting before it is read.
		phone.follow(200);
		return (NongCalendarActivity) phone.top();
	}

	/** The screen that opened, which is then closed again */
	private Activity opened(Class<? extends Activity> cls) {
		phone.follow(500);
		Activity top = phone.top();
		// The class check comes before finishing, so a wrong screen fails here rather than in a
		// later tap.
		assertEquals(cls, top.getClass());
		top.finish();
		phone.follow(200);
		return top;
	}

	/** Swipes across the calendar: weeks > 0 to the left (later weeks), < 0 to the right */
	private static void swipe(View grid, int weeks) {
		for (int i = 0; i < Math.abs(weeks); i++) {
			// Each step is a 200 px horizontal drag at y 20 lasting 100 ms, and a leftward drag
			// moves one week later. A count of 0 sends no touches.
			float from = weeks > 0 ? 250 : 50, to = weeks > 0 ? 50 : 250;
			long t = SystemClock.uptimeMillis();
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 20, 0));
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 20, 0));
		}
	}

	/** The texts of that view in the seven cells of the calendar */
	private static String cells(GridView grid, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < 7; i++) {
			// Views come from the adapter, not from laid-out children, so all seven cells are read
			// whatever the grid's size.
			texts.add(text(grid.getAdapter().getView(i, null, grid), id));
		}
		return String.join(" ", texts);
	}

	private static String weekday(LocalDate day) {
		// Monday (value 1) gives "周一" and Sunday (value 7) gives "周日".
		return "周" + "一二三四五六日".charAt(day.getDayOfWeek().getValue() - 1);
	}

	/** The days of the month of seven days from monday */
	private static String days(LocalDate monday) {
		List<String> days = new ArrayList<String>();
		for (int i = 0; i < 7; i++) {
			days.add(String.valueOf(monday.plusDays(i).getDayOfMonth()));
		}
		return String.join(" ", days);
	}

	private static int color(GridView grid, int cell) {
		// The day number's current text color, compared against home_orange for today.
		return ((TextView) grid.getAdapter().getView(cell, null, grid).findViewById(R.id.week_item_day)).getCurrentTextColor();
	}

	private static com.nlf.calendar.Lunar lunar(LocalDate day) {
		// The lunar library serves as a reference that does not depend on LunarCal.
		return Solar.fromYmd(day.getYear(), day.getMonthValue(), day.getDayOfMonth()).getLunar();
	}

	/** The rows of a list: the texts of each row's views */
	private static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		// Every adapter row is read, including rows that are off screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			collect(list.getAdapter().getView(i, null, list), texts);
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Empty TextViews are skipped, and texts are collected depth-first in view order.
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		// The instanceof check sits in the loop condition, so views that are not groups are never
		// cast.
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			collect(((android.view.ViewGroup) view).getChildAt(i), texts);
		}
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The drawable resource a view's background was made from */
	private static int icon(View view) {
		// Robolectric records the resource id a drawable was made from, which identifies the icon
		// shown.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}
}
