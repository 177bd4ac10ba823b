/*
 * Runs the app's main activity inside a test and lets the test act on it like a user, with this
 * thread running the main looper itself. Call start first, because every other instance method
 * reads controller. The input methods (tap, swipe, menu, back, answer, install) each end with
 * step, and waitFor, run and the other wait helpers call step in a loop. So step is the one place
 * where looper time moves and sub-screens open and close. The server process and its base URL are
 * static and shared by every Harness in the JVM, while controller, sub and lastStep belong to one
 * instance; stop should follow every start.
 */
package jp.evdavio.jokei3trial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.evdavio.jokei3trial.common.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Drives the program under Robolectric as a device would: the worker thread posts to the main
 * looper, which this thread runs; activities started for a result are launched and their results
 * handed back; the game's server is stubs/server.py serving the data set that stubs/make_data.py
 * builds.
 */
public final class Harness {
	/**
	 * Set once by serveData and kept for the whole JVM, so the data set is built and the server
	 * started only for the first caller.
	 */
	private static String baseUrl;
	public ActivityController<AI6Activity> controller;
	/** The sub-screen now on top (install, config, save/load, backlog), or null. */
	public ActivityController<? extends Activity> sub;
	/**
	 * Wall-clock time of the previous step, in ms. 0 means no step has run yet, so the first step
	 * idles the looper for zero time.
	 */
	private long lastStep;
	/** Pages the program opened by intent (a web page: no component), oldest first. */
	public final List<Intent> opened = new ArrayList<>();

	/** Builds the sample data set once and serves it from 127.0.0.1; returns the base URL. */
	public static synchronized String serveData() throws Exception {
		// Synchronized and null-checked, so repeated or concurrent callers all get the one server.
		if (baseUrl == null) {
			final File data = new File("target/stubdata");
			// waitFor blocks until the data builder exits, so the files exist before the server
			// starts serving them.
			run("python3", "stubs/make_data.py", data.getPath()).waitFor();
			final Process server = run("python3", "stubs/server.py", data.getPath(), "0");
			// The server's first line of standard output carries the port after its last colon.
			// readLine blocks until that line is written, so the URL is built only once the server
			// has announced itself.
			final String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			// The server lives until the JVM exits, and the hook destroys it then.
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			baseUrl = "http://127.0.0.1:" + line.substring(line.lastIndexOf(':') + 1).trim() + "/";
		}
		return baseUrl;
	}

	private static Process run(String... command) throws Exception {
		// Standard error goes straight to the test's own output, while standard output stays piped
		// so serveData can read the server's port line.
		return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	/**
	 * Starts AI6Activity against the stand-in server, with external storage mounted and the
	 * media player knowing the sample sounds (half-second tones).
	 */
	public AI6Activity start() throws Exception {
		// These are set before the activity is built, so its first onCreate already sees mounted
		// storage, 500 ms sounds and the download URL.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source reports a 500 ms duration and a zero preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// commit writes synchronously, so the preference is in place before setup runs.
		RuntimeEnvironment.getApplication().getSharedPreferences("jp.evdavio.jokei3trial", 0).edit()
				.putString("Android_DownloadUrl", serveData()).commit();
		// setup drives the activity through create, start and resume in one call.
		controller = Robolectric.buildActivity(AI6Activity.class).setup();
		return controller.get();
	}

	/**
	 * One turn of the host: runs the main looper with its clock kept to real time, opens a
	 * requested sub-screen, returns a finished one's result.
	 */
	public void step() {
		final long now = System.currentTimeMillis();
		// Advances the looper's clock by the real time since the last step and runs whatever falls
		// due. Steps 30 ms apart move it 30 ms, so delayed posts fire at about their wall-clock
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lastStep == 0 ? 0 : now - lastStep));
		lastStep = now;
		final GameView view = GameView.getInstance();
		if (view != null) {
			((DeviceSurface) Shadow.extract(view)).layout(view);
		}
		final ShadowActivity main = shadowOf(controller.get());
		// Only the main activity's requests are checked, and only while no sub-screen is open, so
		// one sub-screen at a time is supported.
		final ShadowActivity.IntentForResult next = sub == null ? main.getNextStartedActivityForResult() : null;
		// An intent with no component is a page to view, not a screen of this program: it is
		// recorded and nothing is launched.
		if (next != null && next.intent.getComponent() == null) {
			opened.add(next.intent);
		} else if (next != null) {
			// Pause the main activity, bring up the sub-screen, then stop the main one, in the
			// order a device uses when one screen covers another.
			controller.pause();
			sub = Robolectric.buildActivity(classOf(next.intent), next.intent).setup();
			controller.stop();
		} else if (sub != null && sub.get().isFinishing()) {
			final ShadowActivity finished = shadowOf(sub.get());
			sub.pause();
			// The sub-screen's starting intent tells the main activity which request this result
			// answers.
			main.receiveResult(new Intent(sub.getIntent()), finished.getResultCode(), finished.getResultIntent());
			// The main activity is back in front before the finished sub-screen is stopped and
			// destroyed, as on a device.
			controller.restart().start().resume();
			sub.stop().destroy();
			sub = null;
		}
		// Runs, without moving the clock, whatever the lifecycle changes above posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			// A component naming a class missing from the test classpath fails the test through
			// the AssertionError below.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the host for the given time. */
	public void run(long millis) {
		final long end = System.currentTimeMillis() + millis;
		// The extra second of timeout lets the time condition come true before waitFor gives up,
		// unless a single step takes over a second.
		waitFor("time", millis + 1000, () -> System.currentTimeMillis() >= end);
	}

	/**
	 * A tap at x,y of the 800x480 game screen. The finger rests there for 200 ms of real time (the
	 * worker polls the touch state) while the main looper's clock stands still, so the gesture
	 * detector sees a tap and not a long press however slowly this host runs.
	 */
	public void tap(int x, int y) {
		// Down and up use the looper's clock, which idle() does not move, so the up's event time
		// of down + 200 is the gesture's only measure of how long the finger rested.
		final long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, down, down);
		final long end = System.currentTimeMillis() + 200;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		touch(MotionEvent.ACTION_UP, x, y, down, down + 200);
		step();
	}

	/** A quick stroke (a fling) from x1,y1 to x2,y2 of the 800x480 game screen. */
	public void swipe(int x1, int y1, int x2, int y2) {
		final long t = SystemClock.uptimeMillis();
		// Six events, i = 0 to 5: a down, four moves and an up, 10 ms apart, so the stroke lasts
		// 50 ms of event time.
		for (int i = 0; i <= 5; i++) {
			final int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Positions use integer division: from 100,240 to 600,240, the event at i = 2 lands at
			// 100 + 500 * 2 / 5 = 300.
			touch(action, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, t, t + i * 10);
		}
		step();
	}

	private void touch(int action, int x, int y, long down, long time) {
		// Scales game coordinates from 800x480 into the view's rectangle. With a rectangle from
		// 0,60 to 1600,1020, a tap at 400,240 lands at 800,540.
		final Rect r = controller.get().getViewRect();
		final float sx = r.left + x * r.width() / 800f;
		final float sy = r.top + y * r.height() / 480f;
		controller.get().dispatchTouchEvent(MotionEvent.obtain(down, time, action, sx, sy, 0));
	}

	/** Opens the options menu and picks the item with the title, as a device's menu key does. */
	public boolean menu(String title) {
		final AI6Activity activity = controller.get();
		// A fresh menu is built and prepared each time, so enabled states match the game at this
		// moment.
		final RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		boolean done = false;
		// Every enabled item with the title is selected, and the last one's result is kept. A
		// title that is missing or disabled gives false.
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			if (title.contentEquals(item.getTitle()) && item.isEnabled()) {
				done = activity.onOptionsItemSelected(item);
			}
		}
		activity.onOptionsMenuClosed(menu);
		step();
		return done;
	}

	/** The back key, pressed and released. */
	public void back() {
		// Goes to the sub-screen when one is open, since that is the activity on top.
		final Activity top = sub != null ? sub.get() : controller.get();
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		step();
	}

	/** What the game view shows (the device surface), or null before it has one. */
	public static Bitmap screen() {
		final GameView view = GameView.getInstance();
		final Bitmap b = view == null ? null : ((DeviceSurface) Shadow.extract(view)).getBitmap();
		// A copy, so the caller keeps a fixed picture while the surface goes on being drawn.
		return b == null ? null : b.copy(Bitmap.Config.ARGB_8888, false);
	}

	/** Runs the host until the condition holds; fails after the timeout. */
	public void waitFor(String what, long millis, BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + millis;
		// The condition is checked before the first step, so one that already holds returns at
		// once without pumping the looper.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			step();
			// The short sleep lets the worker thread run and real time pass between steps.
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the host until the worker runs the named script (start.mes has jumped to main.mes, say). */
	public void waitForScript(String name) {
		// Each check reads the engine afresh, since the worker changes the engine and its script
		// while this waits.
		waitFor(name, 60000, () -> GameEngine2.getInstance() != null
				&& GameEngine2.getInstance().getCurrentScript() != null
				&& name.equals(GameEngine2.getInstance().getCurrentScript().getName()));
	}

	/** A data file is on the device, under its stored name (AppUtils.hashIfEnabled). */
	public static boolean onDisk(String name) {
		// Turns the plain name into the stored name, so callers pass the plain file name.
		return new File(GameSettings.rootFilePath(AppUtils.hashIfEnabled(name))).exists();
	}

	/** The dialog now showing, or null. */
	public static AlertDialog dialog() {
		final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog counts only while it is showing; a dismissed one reads as null.
		return d != null && d.isShowing() ? d : null;
	}

	/** Waits for a showing dialog whose message contains the text, and returns it. */
	public AlertDialog waitForDialog(String text, long millis) {
		waitFor("dialog \"" + text + "\"", millis, () -> dialog() != null
				&& String.valueOf(shadowOf(dialog()).getMessage()).contains(text));
		return dialog();
	}

	/** Waits for the dialog and presses one of its buttons (DialogInterface.BUTTON_POSITIVE...). */
	public void answer(String text, int button) {
		waitForDialog(text, 20000).getButton(button).performClick();
		step();
	}

	/** Answers the install's questions: confirm, then the full (item 0) or minimal (item 1) download. */
	public void install(int item) {
		answer("ダウンロードを開始しますか", DialogInterface.BUTTON_POSITIVE);
		// The second dialog is told apart from the first by having a list view.
		waitFor("install type choice", 20000, () -> dialog() != null && dialog().getListView() != null);
		// The entry is clicked in the list before the positive button confirms the choice.
		shadowOf(dialog()).clickOnItem(item);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		step();
	}

	/**
	 * Stops the worker and the activities. The main activity finishes first, so a dialog or UI task
	 * the worker asks for afterwards is skipped (DialogUtil) instead of waiting for a host that
	 * no longer runs; otherwise the worker keeps the engine locked and the next start waits on it.
	 */
	public void stop() {
		// Flag 1 on the engine's state flags is set first, while the main activity is still alive.
		final GameEngine engine = GameEngine.getInstance();
		if (engine != null) {
			engine.getStateFlags().setFlag(1);
		}
		// start may not have run, or may have failed, by the time a test's teardown calls stop.
		if (controller != null) {
			controller.get().finish();
		}
		// A dialog still showing is dismissed before the final idle, so it does not outlive the
		// activities.
		final AlertDialog d = dialog();
		if (d != null) {
			d.dismiss();
		}
		// Runs whatever finish() and the dismissal posted before the lifecycle is torn down.
		shadowOf(Looper.getMainLooper()).idle();
		// The sub-screen goes before the main activity, the reverse of the order they were opened.
		if (sub != null) {
			sub.pause().stop().destroy();
		}
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}
}
