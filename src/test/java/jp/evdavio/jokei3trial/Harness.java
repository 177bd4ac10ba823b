package jp.evdavio.jokei3trial;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Drives the activity under Robolectric: the worker thread posts to the main looper, which the test thread runs. */
public final class Harness {
	public ActivityController<AI6Activity> controller;

	/** Starts AI6Activity as a device would, with external storage mounted. */
	public AI6Activity start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(AI6Activity.class).setup();
		return controller.get();
	}

	/** Runs the main looper until the condition holds; fails after the timeout. */
	public static void waitFor(String what, long millis, BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The dialog now showing, or null. */
	public static AlertDialog dialog() {
		final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Waits for a showing dialog whose message contains the text, and returns it. */
	public static AlertDialog waitForDialog(String text, long millis) {
		waitFor("dialog \"" + text + "\"", millis, () -> dialog() != null
				&& String.valueOf(shadowOf(dialog()).getMessage()).contains(text));
		return dialog();
	}

	/** Stops the worker and the activity. */
	public void stop() {
		final GameEngine engine = GameEngine.getInstance();
		if (engine != null) {
			engine.getLoader().setFlag(1);
		}
		final AlertDialog d = dialog();
		if (d != null) {
			d.dismiss();
		}
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().stop().destroy();
	}
}
