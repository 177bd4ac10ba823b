/*
 * Starts the game activity and checks its first behaviour without the story: the view tree, the
 * worker's first install question, pausing on screen broadcasts, and error logs. Each test owns a
 * harness whose start returns the activity, and tearDown stops it.
 */
package jp.evdavio.jokei3trial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Harness harness = new Harness();

	@After
	public void tearDown() {
		harness.stop();
	}

	@Test
	public void startShowsGameViewAndAsksToInstall() throws Exception {
		final AI6Activity activity = harness.start();
		// The content view's first child is the root RelativeLayout, and the GameView singleton
		// must be its first child, below anything added later.
		final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		final RelativeLayout root = (RelativeLayout) content.getChildAt(0);
		assertSame(GameView.getInstance(), root.getChildAt(0));
		// The worker thread runs GameEngine.initialize up to the install's first question.
		harness.waitForDialog("ゲームデータのダウンロードを行います", 10000);
		// The worker is still alive, blocked on the dialog's answer rather than finished or
		// crashed.
		assertTrue(GameEngine.getInstance().getThread().isAlive());
	}

	@Test
	public void screenOffPausesAndUserPresentResumes() throws Exception {
		final AI6Activity activity = harness.start();
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Lets the main looper run the broadcast receiver before the pause flag is read.
		harness.step();
		assertTrue(activity.getStateFlags().hasFlag(AI6Activity.F_PAUSED));
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		harness.step();
		assertFalse(activity.getStateFlags().hasFlag(AI6Activity.F_PAUSED));
	}

	@Test
	public void errorsAreLoggedUnderTheRootPath() throws Exception {
		harness.start();
		AppLogger.logThrowableWithMessage(new IllegalStateException("boom"), "while testing");
		// Log files are found by their log_ prefix in the root path; the first one listed is read
		// as UTF-8 and must hold both the message and the exception's text.
		final File[] logs = new File(GameSettings.rootPath).listFiles((dir, name) -> name.startsWith("log_"));
		final String text = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
		assertTrue(text.contains("while testing"));
		assertTrue(text.contains("boom"));
	}
}
