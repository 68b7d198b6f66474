package com.pelverio.pelverio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverio.host.Phone;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * 新闻：分类、列表、正文与朗读
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Phone phone;

	@Before
	public void setUp() throws Exception {
		pelverioApp.isFirst = true;
		phone = Phone.boot();
	}

	@After
	public void tearDown() {
		phone.shutdown();
	}

	/** 13 新闻分类：两页八个分类，点第二页的“军事”记下用户行为并打开该分类的列表 */
	@Test
	public void categories() {
		NewsActivity news = (NewsActivity) open(new Intent(app, NewsActivity.class));
		assertTrue(Phone.texts(news).containsAll(List.of("热点", "社会", "娱乐", "体育")));
		ViewPager pager = (ViewPager) news.findViewById(R.id.viewpager);
		pager.setCurrentItem(1, false);
		phone.follow(500);
		assertTrue(Phone.texts(news).containsAll(List.of("科技", "军事", "健康", "生活")));

		tapItem((AbsListView) pager.getChildAt(1), 1);
		phone.follow();
		Activity list = phone.top();
		assertTrue(list instanceof NewsDetailActivity);
		assertEquals(5, list.getIntent().getIntExtra(NewsActivity.NEWS, -1));
		assertEquals(5, list.getIntent().getIntExtra(NewsActivity.NEWSP, -1));
		assertTrue(Phone.texts(list).contains("军事"));
		assertFalse(phone.activities().contains(news));
		String userA = PreferenceManager.getDefaultSharedPreferences(app).getString("userA", "");
		assertTrue(userA, userA.matches("news_military,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	/** 14 新闻列表：先显示缓存，服务器第一页替换之；滑过最后一页取下一页；点一条打开正文；返回到分类 */
	@Test
	public void newsList() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastList6",
				"{\"ID\":\"1999\",\"sort\":\"0\",\"Title\":\"缓存里的旧新闻\",\"Source\":\"旧报\",\"CreateTime\":\"2025-05-01\"},")
				.commit();
		// 服务器的回答先不到，只见缓存
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Activity list = open(new Intent(app, NewsDetailActivity.class).putExtra(NewsActivity.NEWS, 6).putExtra(NewsActivity.NEWSP, 6));
		assertTrue(Phone.texts(list).containsAll(List.of("健康", "缓存里的旧新闻", "旧报", "2025-05-01")));
		ShadowPausedAsyncTask.overrideExecutor(null);
		Executor pool = AsyncTask.THREAD_POOL_EXECUTOR;
		held.forEach(pool::execute);
		phone.follow();
		List<String> texts = Phone.texts(list);
		assertTrue(texts.toString(), texts.containsAll(List.of("夏季养生：清淡饮食最相宜", "老年人每天走多少步合适", "2025-06-12")));
		assertFalse(texts.contains("缓存里的旧新闻"));
		// 第一页只显示四条
		assertFalse(texts.contains("喝水也有讲究：少量多次最好"));

		// 向左滑过最后一页：没有网络时取不到，有网络再滑就取服务器的第二页
		ViewPager pager = (ViewPager) list.findViewById(R.id.item_viewpager);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager net = shadowOf(cm);
		NetworkInfo online = cm.getActiveNetworkInfo();
		net.setActiveNetworkInfo(null);
		swipeLeft(pager);
		phone.follow();
		net.setActiveNetworkInfo(online);
		swipeLeft(pager);
		phone.follow();
		texts = Phone.texts(list);
		assertTrue(texts.toString(), texts.contains("常做手指操，活动筋骨又健脑"));

		tapItem((AbsListView) pager.getChildAt(pager.getChildCount() - 1), 0);
		phone.follow();
		assertTrue(phone.top() instanceof NewsItemActivity);
		assertEquals("2011", phone.top().getIntent().getStringExtra("id"));
		assertTrue(Phone.texts(phone.top()).contains("常做手指操，活动筋骨又健脑"));

		back(phone.top());
		phone.follow();
		assertTrue(phone.top() == list);
		back(list);
		phone.follow();
		assertTrue(phone.top() instanceof NewsActivity);
		assertFalse(phone.activities().contains(list));
	}

	/** 15 正文：标题、来源与日期、缩进的段落；播放朗读，再点暂停，再点继续 */
	@Test
	public void article() {
		// 手机上有语音引擎
		ComponentName engine = new ComponentName("com.example.tts", "com.example.tts.Engine");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(engine);
		shadowOf(app.getPackageManager()).addIntentFilterForService(engine, new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE));

		// 新闻还没到时点播放：没有可读的，仍是播放图标
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Activity item = open(article("1001"));
		ImageView play = (ImageView) item.findViewById(R.id.news_item_play);
		play.performClick();
		assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		phone.follow();
		List<String> texts = Phone.texts(item);
		assertTrue(texts.toString(), texts.contains("【关注】全市社区食堂扩容，老人就近吃上热乎饭"));
		assertTrue(texts.contains("市民生活报     2025-06-12"));
		String content = "　　记者从市民政局获悉，今年全市新增社区食堂四十家，覆盖所有街道。\n"
				+ "　　社区食堂为六十岁以上老人提供优惠套餐，八十岁以上老人还可预约送餐上门。\n"
				+ "　　工作人员介绍，食堂菜单每周更新，少油少盐，兼顾“好吃”和“健康”。\n";
		assertEquals(content, ((TextView) item.findViewById(R.id.content)).getText().toString());

		// Robolectric's engine ends a text at the next turn of the main looper, so the taps come before that.
		play.performClick();
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals(content, tts.getLastSpokenText());
		assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog == null || !dialog.isShowing());

		play.performClick();
		assertTrue(tts.isStopped());
		assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
		phone.follow(500);

		play.performClick();
		assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		assertEquals(List.of(content, content), tts.getSpokenTextList());

		// 读完后再点：从头再读
		phone.follow(500);
		play.performClick();
		assertEquals(List.of(content, content, content), tts.getSpokenTextList());
	}

	/** 15 没有语音引擎：提示安装，确定后从服务器下载 SpeechService.apk 并交给安装程序 */
	@Test
	public void noSpeechEngine() throws Exception {
		Activity item = open(article("1002"));
		item.findViewById(R.id.news_item_play).performClick();
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		offer.findViewById(R.id.ok).performClick();
		phone.follow();

		File apk = new File(Environment.getExternalStorageDirectory(), "ybb/download/SpeechService.apk");
		assertTrue(apk.exists());
		assertTrue(Files.mismatch(apk.toPath(), Paths.get("stubs/server/files/s/SpeechService.apk")) == -1);
		Intent install = phone.outside().get(phone.outside().size() - 1);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
	}

	// ---- 小工具 ----

	/** The intent NewsDetailActivity puts for a row of type 8, page 1. */
	private Intent article(String id) {
		return new Intent(app, NewsItemActivity.class).putExtra("sort", "0").putExtra("id", id).putExtra("type", 8)
				.putExtra("page", 1).putExtra("home", false);
	}

	/** The app asks for the screen; the phone starts it. */
	private Activity open(Intent intent) {
		app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		phone.follow();
		return phone.top();
	}

	private static void tapItem(AbsListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	/** The Back key pressed and released. */
	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** A finger drawn from the right to the left across the view, in ten moves. */
	private static void swipeLeft(ViewPager view) {
		float y = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 11; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, view.getWidth() * (0.9f - Math.min(i, 10) * 0.08f), y, 0);
			view.dispatchTouchEvent(e);
			e.recycle();
		}
	}
}
