// The device start: the phone with a little data of its own, the app launched from its icon and
// taken through its first run and a second launch; every screen that opens is printed.
// Run: mvn -q test -Dtest=Device
package com.pelverio.host;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.Telephony;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.MotionEvent;

import com.pelverio.pelverio.FastContactActivity;
import com.pelverio.pelverio.GuidanceActivity;
import com.pelverio.pelverio.MainTabActivity;
import com.pelverio.pelverio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Device {
	private static final long HOUR = 60 * 60 * 1000L;

	@Test
	public void start() throws Exception {
		Phone phone = Phone.boot();
		try {
			seed(RuntimeEnvironment.getApplication());

			// 第一次启动：欢迎页，然后引导页
			phone.launch();
			phone.follow();
			assertTrue(phone.top() instanceof GuidanceActivity);

			// 滑到最后一页，点“进入”区域
			GuidanceActivity guide = (GuidanceActivity) phone.top();
			ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
			pager.setCurrentItem(4, false);
			phone.follow(500);
			Display display = guide.getWindowManager().getDefaultDisplay();
			tap(pager, display.getWidth() * 0.5f, display.getHeight() * 0.8f);
			phone.follow();
			assertTrue(phone.top() instanceof MainTabActivity);

			// 第二次启动：欢迎页，然后主界面的通讯录
			phone.closeApp();
			phone.launch();
			phone.follow();
			MainTabActivity tabs = (MainTabActivity) phone.top();
			assertTrue(tabs.getCurrentActivity() instanceof FastContactActivity);
			assertTrue(Phone.texts(tabs).contains("妈妈"));
			// 通讯录的“全部”
			tabs.getCurrentActivity().findViewById(R.id.home_contact_all).performClick();
			phone.follow(500);
			assertTrue(Phone.texts(tabs).contains("李医生"));
		} finally {
			phone.shutdown();
		}
	}

	/** 五个联系人（妈妈和大儿子是亲人），几次通话，几段短信 */
	private static void seed(Context ctx) {
		long now = System.currentTimeMillis();
		Phone.addContact(ctx, "妈妈", "+8613800138000");
		Phone.addContact(ctx, "大儿子", "139-2233-4455");
		Phone.addContact(ctx, "张阿姨", "13612345678");
		Phone.addContact(ctx, "李医生", "0755-26001234", "13922220000");
		Phone.addContact(ctx, "王师傅", "13798765432");

		Phone.addCall(ctx, "+8613800138000", "妈妈", CallLog.Calls.INCOMING_TYPE, false, now - 26 * HOUR, 185);
		Phone.addCall(ctx, "13922334455", "大儿子", CallLog.Calls.OUTGOING_TYPE, false, now - 3 * HOUR, 62);
		Phone.addCall(ctx, "13511112222", null, CallLog.Calls.MISSED_TYPE, true, now - HOUR, 0);
		Phone.addCall(ctx, "13612345678", "张阿姨", CallLog.Calls.MISSED_TYPE, false, now - 50 * HOUR, 0);

		Phone.addSms(ctx, "+8613800138000", "晚上回家吃饭吗？", Telephony.Sms.MESSAGE_TYPE_INBOX, true, now - 5 * HOUR);
		Phone.addSms(ctx, "13800138000", "回，六点到。", Telephony.Sms.MESSAGE_TYPE_SENT, true, now - 4 * HOUR);
		Phone.addSms(ctx, "+8613800138000", "记得带伞。", Telephony.Sms.MESSAGE_TYPE_INBOX, false, now - 2 * HOUR);
		Phone.addSms(ctx, "13922334455", "周末回来看您。", Telephony.Sms.MESSAGE_TYPE_INBOX, true, now - 30 * HOUR);
		Phone.addSms(ctx, "10086", "您的话费余额为35.20元。", Telephony.Sms.MESSAGE_TYPE_INBOX, false, now - 90 * 60 * 1000L);
	}

	/** A finger down and up at (x, y) of the view. */
	private static void tap(ViewPager view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}
}
