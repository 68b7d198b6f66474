/*
 * Empty shadows for the tab classes let their framework methods run unshadowed, and the sandbox
 * check always answers false, whatever its arguments.
 */
package com.pelverio.host;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host stand-in: Robolectric's own shadows of the tab host fake it and never start a tab's
 * activity. These plain shadows let the framework's TabActivity, ActivityGroup and TabHost run as
 * on a phone, so MainTabActivity starts and switches its tabs' activities. Listed for every run
 * and test in robolectric.properties.
 */
public class TabHostShadows {
	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	/** On SDK 35 the framework asks this with a null context while it launches a tab. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false, minSdk = 34)
	public static class NoSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context c, Intent i) {
			return false;
		}
	}
}
