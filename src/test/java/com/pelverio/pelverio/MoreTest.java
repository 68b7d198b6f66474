package com.pelverio.pelverio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelverio.host.Phone;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * 更多：SOS 设置、检查更新、意见反馈、帮助他人、关于；SOS 与看图
 */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	private static final String NUMBER = "13912345678";

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private Phone phone;

	@Before
	public void setUp() throws Exception {
		phone = Phone.boot();
	}

	@After
	public void tearDown() {
		phone.shutdown();
	}

	/** 16 更多：五项各自打开其界面，检查更新提示新版本 */
	@Test
	public void more() throws Exception {
		Activity more = open(new Intent(app, MoreActivity.class));
		assertTrue(Phone.texts(more).containsAll(List.of("SOS设置", "检查更新", "意见反馈", "帮助他人", "关于我们")));
		Class<?>[] screens = { SmsSetActivity.class, null, AdviseActivity.class, HelpOtherActivity.class, AboutActivity.class };
		for (int i = 0; i < screens.length; i++) {
			if (screens[i] == null) {
				continue;
			}
			tapItem(more, i);
			phone.follow();
			assertEquals(screens[i], phone.top().getClass());
			back(phone.top());
			phone.follow();
			assertTrue(phone.top() == more);
		}
		tapItem(more, 1);
		phone.follow();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		assertEquals(app.getString(R.string.version_2), shadowOf(offer).getMessage().toString());

		// 装着 1.9，服务器有 1.10：按数字比较是新版本
		PackageInfo own = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		own.versionName = "1.9";
		shadowOf(app.getPackageManager()).installPackage(own);
		phone.server().answer("/API/GetLatestVersion", "\"1.10,http://api.example/download/pelverio_1.10.apk\"");
		tapItem(more, 1);
		phone.follow();
		offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		assertEquals(app.getString(R.string.version_2), shadowOf(offer).getMessage().toString());
	}

	/** 16 更新：确定后下载安装包，是本应用且签名相同，交给安装程序 */
	@Test
	public void update() throws Exception {
		File apk = signedAs("a1b2c3");
		Activity more = open(new Intent(app, MoreActivity.class));
		tapItem(more, 1);
		phone.follow();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.follow();

		assertTrue(Files.mismatch(apk.toPath(), Paths.get("stubs/server/files/download/pelverio_1.1.apk")) == -1);
		Intent install = phone.outside().get(phone.outside().size() - 1);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertFalse(phone.activities().contains(more));
	}

	/** 16 更新失败：签名不同的包被删掉，下载地址上没有文件；都提示网络错误，不安装 */
	@Test
	public void updateRefused() throws Exception {
		File apk = signedAs("d4e5f6");
		Activity more = open(new Intent(app, MoreActivity.class));
		tapItem(more, 1);
		phone.follow();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.follow();
		assertFalse(apk.exists());
		assertEquals(app.getString(R.string.net_err), ShadowToast.getTextOfLatestToast());
		assertTrue(phone.outside().isEmpty());
		assertTrue(phone.top() == more);

		// 文件不在了：下载地址答 404
		tapItem(more, 1);
		phone.follow();
		HttpServer missing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		missing.createContext("/", e -> {
			e.sendResponseHeaders(404, -1);
			e.close();
		});
		missing.start();
		System.setProperty("http.proxyPort", String.valueOf(missing.getAddress().getPort()));
		try {
			ShadowToast.reset();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			phone.follow();
		} finally {
			missing.stop(0);
		}
		assertEquals(app.getString(R.string.net_err), ShadowToast.getTextOfLatestToast());
		assertTrue(phone.outside().isEmpty());
		assertTrue(phone.top() == more);
	}

	/** 17 SOS 设置：保存号码和短信；从 SOS 打开时保存后重新开始 SOS */
	@Test
	public void smsSet() {
		Activity set = open(new Intent(app, SmsSetActivity.class));
		assertTrue(Phone.texts(set).contains(app.getString(R.string.sms_msg)));
		save(set, NUMBER, "快来帮我");
		phone.follow();
		assertEquals(NUMBER, prefs.getString("phone_key", null));
		assertEquals("快来帮我", prefs.getString("sms_key", null));
		assertFalse(phone.activities().contains(set));

		set = open(new Intent(app, SmsSetActivity.class).putExtra(SosActivity.ISSOS, true));
		assertTrue(Phone.texts(set).contains(NUMBER));
		save(set, "13700001111", "快来帮我");
		phone.follow();
		assertEquals("13700001111", prefs.getString("phone_key", null));
		assertTrue(phone.top() instanceof SosActivity);
		assertFalse(phone.activities().contains(set));
	}

	/** 18 SOS：找到位置，十秒后拨号并发出带位置的短信 */
	@Test
	public void sos() {
		prefs.edit().putString("phone_key", NUMBER).commit();
		open(new Intent(app, SosActivity.class));
		assertTrue(phone.outside().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		phone.follow();

		Intent call = phone.outside().get(0);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(NUMBER, call.getData().getSchemeSpecificPart().replace(" ", ""));
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(NUMBER, sms.getDestinationAddress());
		assertTrue(sms.getText(), sms.getText().startsWith(app.getString(R.string.sms_msg) + "我的位置："));
		assertTrue(sms.getText(), sms.getText().contains("深圳"));
		assertEquals(1, sent());
	}

	/** 18 SOS 取消：不拨号、不发短信，回到主界面的首页；没有号码时先去设置 */
	@Test
	public void sosCancelledOrNoNumber() {
		prefs.edit().putString("phone_key", NUMBER).commit();
		Activity sos = open(new Intent(app, SosActivity.class));
		sos.findViewById(R.id.sos_cancel).performClick();
		phone.follow();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		phone.follow();
		assertTrue(phone.outside().isEmpty());
		assertEquals(0, sent());
		assertTrue(phone.top() instanceof MainTabActivity);
		assertEquals(3, phone.top().getIntent().getIntExtra("back_tag", -1));
		assertTrue(((MainTabActivity) phone.top()).getCurrentActivity() instanceof HomeActivity);
		assertFalse(phone.activities().contains(sos));

		phone.closeApp();
		prefs.edit().remove("phone_key").commit();
		Activity set = open(new Intent(app, SosActivity.class));
		assertTrue(set instanceof SmsSetActivity);
		assertTrue(set.getIntent().getBooleanExtra(SosActivity.ISSOS, false));
		assertEquals(List.of(set), phone.activities());
		assertEquals(app.getString(R.string.set_hint), ShadowToast.getTextOfLatestToast());
		assertTrue(phone.outside().isEmpty());
	}

	/** 18 SOS 十秒内按返回离开：不拨号、不发短信，表盘不再转 */
	@Test
	public void sosLeftByBack() {
		prefs.edit().putString("phone_key", NUMBER).commit();
		Activity sos = open(new Intent(app, SosActivity.class));
		back(sos);
		phone.follow();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(phone.outside().isEmpty());
		assertEquals(0, sent());
		assertFalse(((Handler) ReflectionHelpers.getField(sos, "mHandler")).hasMessages(101));
	}

	/** 19 帮助他人：向输入的号码发出求助短信并确认 */
	@Test
	public void helpOther() {
		Activity help = open(new Intent(app, HelpOtherActivity.class));
		((EditText) help.findViewById(R.id.other_tel)).setText("13700001111");
		help.findViewById(R.id.send).performClick();
		phone.follow();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13700001111", sms.getDestinationAddress());
		assertEquals(app.getString(R.string.help), sms.getText());
		assertEquals(app.getString(R.string.other_4), ShadowToast.getTextOfLatestToast());
	}

	/** 20 意见反馈：内容和联系方式送到服务器，确认后关闭 */
	@Test
	public void advise() {
		Activity advise = open(new Intent(app, AdviseActivity.class));
		((EditText) advise.findViewById(R.id.advise_msg)).setText("字再大一点");
		((EditText) advise.findViewById(R.id.advise_c)).setText("13700001111");
		advise.findViewById(R.id.submit).performClick();
		phone.follow();
		List<Map<String, String>> stored = phone.server().stored("message");
		assertEquals(1, stored.size());
		assertEquals("字再大一点|13700001111", stored.get(0).get("message"));
		assertEquals(app.getString(R.string.advise_s), ShadowToast.getTextOfLatestToast());
		assertFalse(phone.activities().contains(advise));
	}

	/** 20 意见反馈：空内容不送；没有网络时提示网络错误 */
	@Test
	public void adviseRefused() {
		Activity advise = open(new Intent(app, AdviseActivity.class));
		advise.findViewById(R.id.submit).performClick();
		phone.follow();
		assertEquals(app.getString(R.string.advise_empty), ShadowToast.getTextOfLatestToast());

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((EditText) advise.findViewById(R.id.advise_msg)).setText("字再大一点");
		advise.findViewById(R.id.submit).performClick();
		phone.follow();
		assertEquals(app.getString(R.string.net_err), ShadowToast.getTextOfLatestToast());
		assertTrue(phone.server().stored("message").isEmpty());
		assertTrue(phone.top() == advise);
	}

	/** 21 关于：显示版本号 */
	@Test
	public void about() {
		assertTrue(Phone.texts(open(new Intent(app, AboutActivity.class))).contains("1.0"));
	}

	/** 22 看图：别的应用以 VIEW 给出图片的 content 地址；返回键和“返回”都到主界面的首页 */
	@Test
	public void showImage() {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri photo = Uri.parse("content://com.example.gallery/photos/1");
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(photo, "image/png");

		Activity show = open(new Intent(view));
		assertTrue(show instanceof ShowImgActivity);
		assertTrue(((ImageView) show.findViewById(R.id.show_img)).getDrawable() != null);
		show.findViewById(R.id.show_img_back).performClick();
		phone.follow();
		assertHome();

		phone.closeApp();
		show = open(new Intent(view));
		back(show);
		phone.follow();
		assertHome();
		assertFalse(phone.activities().contains(show));
	}

	// ---- 小工具 ----

	/** The app asks for the screen; the phone starts it. */
	private Activity open(Intent intent) {
		app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		phone.follow();
		return phone.top();
	}

	private void assertHome() {
		assertTrue(phone.top() instanceof MainTabActivity);
		assertEquals(3, phone.top().getIntent().getIntExtra("back_tag", -1));
		assertTrue(((MainTabActivity) phone.top()).getCurrentActivity() instanceof HomeActivity);
	}

	/**
	 * The app installed with this signature, and the package MoreActivity downloads to (its path as
	 * MoreActivity makes it) described as this app's, version 1.1, signed with archiveSignature.
	 */
	private File signedAs(String archiveSignature) throws Exception {
		PackageManager pm = app.getPackageManager();
		PackageInfo own = pm.getPackageInfo(app.getPackageName(), 0);
		own.signatures = new Signature[] { new Signature("a1b2c3") };
		shadowOf(pm).installPackage(own);
		File apk = new File(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				? app.getExternalCacheDir() : app.getCacheDir(), "pelverio.apk");
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.versionName = "1.1";
		archive.signatures = new Signature[] { new Signature(archiveSignature) };
		shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
		return apk;
	}

	/** Messages in the phone's sent box */
	private int sent() {
		try (Cursor c = app.getContentResolver().query(Telephony.Sms.Sent.CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	private void save(Activity set, String number, String message) {
		((EditText) set.findViewById(R.id.sms_phone)).setText(number);
		((EditText) set.findViewById(R.id.sms_msg)).setText(message);
		set.findViewById(R.id.sms_finish).performClick();
	}

	private static void tapItem(Activity more, int position) {
		ListView list = (ListView) more.findViewById(R.id.more_list);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	/** The Back key pressed and released. */
	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
