// Host stand-in for the phone around the app: its contacts, call log and messages, the permissions
// granted at install, its position, the app's server, the launcher icon, and the system's part in
// starting the activities and services the app asks for (Robolectric only records those).
package com.pelverio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The phone for the device start and the tests. boot() makes it ready, launch() taps the app's
 * icon, follow() lets time pass and starts what the app asks for until nothing more happens. Each
 * screen that opens is printed with its visible texts.
 */
public class Phone {
	/** 南山区 */
	private static final double LATITUDE = 22.5333, LONGITUDE = 113.9304;
	/** Clock step of follow() */
	private static final Duration STEP = Duration.ofMillis(100);

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppServer server;
	/** Live activities, bottom first: the last one is the screen. */
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	/** Running services by class name */
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();
	/** Intents the app sent to other apps (calls, views, the installer), recorded, not started */
	private final List<Intent> outside = new ArrayList<Intent>();
	private int startId;

	private Phone() throws Exception {
		// The phone's clock shows today; Robolectric's starts in 1970 unless a test set it.
		if (SystemClock.uptimeMillis() < 24 * 60 * 60 * 1000L) {
			SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		}
		// 系统的通讯录、通话记录和短信
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(SmsProvider.class, "sms;mms-sms");
		// targetSdk 22: every permission of the manifest is granted at install
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		// Robolectric's connectivity manager starts connected, as the phone is.
		server = AppServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// 位置：深圳市南山区
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(LATITUDE);
		location.setLongitude(LONGITUDE);
		location.setAccuracy(30);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Only a last known network fix is set: the GPS provider has none and no location updates
		// reach listeners, unlike a phone, which keeps reporting positions.
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		Address address = new Address(Locale.CHINA);
		address.setCountryName("中国");
		address.setAdminArea("广东省");
		address.setLocality("深圳市");
		address.setSubLocality("南山区");
		address.setThoroughfare("深南大道");
		address.setLatitude(LATITUDE);
		address.setLongitude(LONGITUDE);
		Places.addresses.clear();
		Places.addresses.add(address);
	}

	/**
	 * The phone ready for the app: its providers, the permissions, the position, and the server
	 * stand-in reached through the JVM's http proxy.
	 */
	public static Phone boot() throws Exception {
		return new Phone();
	}

	/**
	 * A tap on the app's icon: the launcher entry of the manifest opens as a new task.
	 */
	public Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo entry = app.getPackageManager().resolveActivity(intent, 0);
		intent.setComponent(new ComponentName(entry.activityInfo.packageName, entry.activityInfo.name));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		return open(intent);
	}

	/** follow(3000) */
	public void follow() {
		follow(3000);
	}

	/**
	 * Runs the main looper and lets the clock pass in small steps, starting each activity and
	 * service the app asks for and ending each activity that finished, until for quietMillis of
	 * clock time nothing was started or ended and no background work ran. Then prints the screen.
	 */
	public void follow(long quietMillis) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long quiet = 0;
		long deadline = System.currentTimeMillis() + 60000;
		while (quiet < quietMillis && System.currentTimeMillis() < deadline) {
			main.idle();
			if (dispatch()) {
				quiet = 0;
			} else if (busy()) {
				pause(10);
			} else {
				main.idleFor(STEP);
				draw();
				quiet += STEP.toMillis();
				pause(2);
			}
		}
		if (quiet < quietMillis) {
			System.out.println("[still busy after 60 s]");
		}
		print("now", top());
	}

	/** The screen: the top activity (for the main tabs, the TabActivity), or null. */
	public Activity top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	/** The live activities, bottom first. */
	public List<Activity> activities() {
		List<Activity> list = new ArrayList<Activity>();
		for (ActivityController<? extends Activity> c : activities) {
			list.add(c.get());
		}
		return list;
	}

	/** The running service of that class, or null. */
	public Service service(Class<? extends Service> cls) {
		ServiceController<? extends Service> s = services.get(cls.getName());
		return s == null ? null : s.get();
	}

	/** Intents meant for other apps, in order. */
	public List<Intent> outside() {
		return outside;
	}

	public AppServer server() {
		return server;
	}

	/**
	 * As removing the app from the recent tasks: every activity (top first) and service ends. The
	 * JVM, and so the app's static fields, stays.
	 */
	public void closeApp() {
		if (!activities.isEmpty()) {
			activities.get(activities.size() - 1).pause().stop();
		}
		while (!activities.isEmpty()) {
			activities.remove(activities.size() - 1).destroy();
		}
		for (ServiceController<? extends Service> s : services.values()) {
			s.destroy();
		}
		services.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** closeApp(), then stops the server and drops the proxy. */
	public void shutdown() {
		closeApp();
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** The texts on screen in an activity's window, in view order. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	// ---- 数据 ----

	/**
	 * A contact as the phone's contacts app saves it: a raw contact with a name row (given name)
	 * and a mobile number row per number. Returns its id.
	 */
	public static long addContact(Context ctx, String name, String... numbers) {
		ContentResolver resolver = ctx.getContentResolver();
		long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, id);
		values.put(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		values.put(CommonDataKinds.StructuredName.GIVEN_NAME, name);
		resolver.insert(Data.CONTENT_URI, values);
		for (String number : numbers) {
			values = new ContentValues();
			values.put(Data.RAW_CONTACT_ID, id);
			values.put(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			values.put(CommonDataKinds.Phone.NUMBER, number);
			values.put(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE);
			resolver.insert(Data.CONTENT_URI, values);
		}
		return id;
	}

	/**
	 * A call in the call log; type is CallLog.Calls.INCOMING_TYPE, OUTGOING_TYPE or MISSED_TYPE,
	 * name the cached name (null for a stranger), duration in seconds.
	 */
	public static void addCall(Context ctx, String number, String name, int type, boolean isNew, long date, long duration) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.CACHED_NAME, name);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.NEW, isNew ? 1 : 0);
		values.put(CallLog.Calls.DATE, date);
		values.put(CallLog.Calls.DURATION, duration);
		ctx.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	/**
	 * A message received (Telephony.Sms.MESSAGE_TYPE_INBOX) or sent (MESSAGE_TYPE_SENT).
	 */
	public static void addSms(Context ctx, String address, String body, int type, boolean read, long date) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("read", read ? 1 : 0);
		values.put("date", date);
		ctx.getContentResolver().insert(type == Telephony.Sms.MESSAGE_TYPE_SENT
				? Telephony.Sms.Sent.CONTENT_URI : Telephony.Sms.Inbox.CONTENT_URI, values);
	}

	// ---- 系统的一方 ----

	/**
	 * Starts the activities and services asked for and ends the finished activities and the
	 * services that stopped themselves. True when anything happened.
	 */
	private boolean dispatch() {
		boolean moved = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			moved = true;
			ComponentName target = intent.getComponent();
			if (target == null) {
				ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
				if (info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
					target = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
				}
			}
			if (target == null || !target.getPackageName().equals(app.getPackageName())) {
				outside.add(intent);
				System.out.println("[outside] " + intent);
			} else {
				open(new Intent(intent).setComponent(target));
			}
		}
		// Only intents sent with startService are taken up; a bindService request never creates or
		// binds its service here, as Android would.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			moved = true;
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> s = services.get(name);
			if (s == null) {
				s = Robolectric.buildService(load(name, Service.class), intent).create();
				services.put(name, s);
				System.out.println("[service] " + name);
			}
			// startId counts across all services together, whereas Android numbers the starts of
			// each service separately from 1.
			s.withIntent(intent).startCommand(0, ++startId);
		}
		for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(activities)) {
			if (c.get().isFinishing()) {
				moved = true;
				close(c);
			}
		}
		for (String name : new ArrayList<String>(services.keySet())) {
			if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
				moved = true;
				services.remove(name).destroy();
				System.out.println("[service ended] " + name);
			}
		}
		return moved;
	}

	/**
	 * The screen below pauses, the new one is created and shown, then the one below stops. A single
	 * top intent for the activity already on top goes to it (onNewIntent) instead.
	 */
	private Activity open(Intent intent) {
		ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
		// No flag other than FLAG_ACTIVITY_SINGLE_TOP and no manifest launch mode is honoured:
		// CLEAR_TOP, NEW_TASK, singleTask and singleInstance still push a new instance on the one
		// stack, unlike Android, which clears, reuses or keeps tasks apart.
		if (below != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
				&& below.get().getClass().getName().equals(intent.getComponent().getClassName())) {
			below.newIntent(intent);
			print("new intent", below.get());
			return below.get();
		}
		if (below != null) {
			below.pause();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(load(intent.getComponent().getClassName(), Activity.class), intent).setup();
		activities.add(c);
		if (below != null) {
			below.stop();
		}
		print("open", c.get());
		return c.get();
	}

	/** A finished activity ends; when it was the screen, the one below comes back first. */
	private void close(ActivityController<? extends Activity> c) {
		boolean wasTop = c == activities.get(activities.size() - 1);
		activities.remove(c);
		if (wasTop) {
			c.pause();
			if (!activities.isEmpty()) {
				activities.get(activities.size() - 1).restart().resume();
				print("back", top());
			}
			c.stop();
		}
		// A finished activity's result is never handed to the activity below, so its
		// onActivityResult does not run, unlike Android, which delivers the result before resuming
		// it.
		c.destroy();
		System.out.println("[closed] " + c.get().getClass().getSimpleName());
	}

	/**
	 * A frame of the screen, as the display draws one: what moves while drawn (a pager's scroll)
	 * goes on. Robolectric itself does not draw.
	 */
	private void draw() {
		View decor = top() == null ? null : top().getWindow().getDecorView();
		if (decor != null && decor.getWidth() > 0 && decor.getHeight() > 0) {
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	/** Background work still running: AsyncTasks, or a background looper handling a message. */
	private static boolean busy() {
		if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
			ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
				return true;
			}
		}
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
				return true;
			}
		}
		return false;
	}

	private static void print(String what, Activity activity) {
		if (activity == null) {
			System.out.println("[" + what + "] no screen");
			return;
		}
		String name = activity.getClass().getSimpleName();
		if (activity instanceof ActivityGroup && ((ActivityGroup) activity).getCurrentActivity() != null) {
			name += " / " + ((ActivityGroup) activity).getCurrentActivity().getClass().getSimpleName();
		}
		System.out.println("[" + what + "] " + name + ": " + String.join(" | ", texts(activity)));
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
			texts.add(((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static <T> Class<? extends T> load(String name, Class<T> kind) {
		try {
			return Class.forName(name).asSubclass(kind);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The phone's geocoder: Android's Geocoder answers from these places, nearest first. Robolectric
	 * keeps a geocoder's answer per instance, so this shadow is listed for every run and test.
	 */
	@Implements(Geocoder.class)
	public static class Places {
		static final List<Address> addresses = new ArrayList<Address>();

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(final double latitude, final double longitude, int maxResults) {
			List<Address> found = new ArrayList<Address>(addresses);
			found.sort(Comparator.comparingDouble((Address a) -> distance(a, latitude, longitude)));
			// Every call answers from the fixed list, nearest first however far away, instead of
			// asking a geocoding service as Android's Geocoder does.
			return found.subList(0, Math.min(maxResults, found.size()));
		}

		private static float distance(Address a, double latitude, double longitude) {
			float[] result = new float[1];
			Location.distanceBetween(latitude, longitude, a.getLatitude(), a.getLongitude(), result);
			return result[0];
		}
	}
}
