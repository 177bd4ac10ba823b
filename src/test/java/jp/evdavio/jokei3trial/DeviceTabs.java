package jp.evdavio.jokei3trial;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's tabbed screens (the config screen) under Robolectric. Robolectric's own stand-ins
 * for ActivityGroup, TabActivity, TabHost and TabSpec only list the tabs and never start a tab's
 * activity; these shadows give those classes back to Android's code, where LocalActivityManager
 * starts each tab's activity inside the screen. A tab's activity finishing (its back key) finishes
 * the screen, as Android's Activity.finish does for a child (Robolectric's only marks the child).
 * Android 15 asks there whether the activity belongs to the SDK sandbox, which Robolectric's
 * package manager can't answer: the program's own never do.
 */
public final class DeviceTabs {
	@Implements(Activity.class)
	public static class Child extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected void finish() {
			// Set when the activity runs as a tab inside a host screen, and null for an ordinary
			// activity.
			final Activity parent = ReflectionHelpers.getField(activity, "mParent");
			if (parent != null) {
				// The host finishes in turn, so a back key on a tab closes the whole config
				// screen.
				parent.finishFromChild(activity);
			} else {
				// A top-level activity keeps Robolectric's own finish.
				super.finish();
			}
		}
	}

	@Implements(ActivityGroup.class)
	public static class Group extends Child {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Group {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class Sandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// false for every intent, so each activity starts as an ordinary one.
			return false;
		}
	}
}
