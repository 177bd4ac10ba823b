/*
 * Runs the first-launch download against the served sample data: a full install, a minimal
 * install, an abort from the install screen, and a retry after one file fails. Each test starts
 * its own Harness, answers the install dialogs through it, and waits for the engine to reach
 * main.mes or for the activity to end. The teardown stops the worker and the activities so the
 * next test can start the engine again.
 */
package jp.evdavio.jokei3trial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import java.io.File;

import jp.evdavio.jokei3trial.view.InstallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
	private final Harness harness = new Harness();

	@After
	public void tearDown() {
		harness.stop();
	}

	@Test
	public void fullInstallPutsEveryFileOnDiskAndRunsTheFirstScript() throws Exception {
		harness.start();
		harness.install(0);
		harness.waitForScript("main.mes");
		assertTrue(Harness.onDisk("Mes.jarc"));
		assertTrue(Harness.onDisk("bg01.akb"));
		// Only the full install also puts the sound file on disk.
		assertTrue(Harness.onDisk("sys00.ogg"));
		assertTrue(GameSettings.streamDataDownload.isEnabled());
	}

	@Test
	public void minimalInstallFetchesOnlyTheScriptsAndStreamsTheRest() throws Exception {
		harness.start();
		harness.install(1);
		harness.waitForScript("main.mes");
		assertTrue(Harness.onDisk("Mes.jarc"));
		assertTrue(Harness.onDisk("Data.jarc"));
		// The minimal install keeps both archives but leaves sys00.ogg off the disk.
		assertFalse(Harness.onDisk("sys00.ogg"));
		assertTrue(GameSettings.streamDataDownload.isEnabled());
	}

	@Test
	public void abortAsksThenEndsTheInstallAndTheProgram() throws Exception {
		final AI6Activity activity = harness.start();
		// The options menu before the game's engine exists: an item does nothing.
		harness.waitForDialog("ダウンロードを開始しますか", 20000);
		assertNull(GameEngine2.getInstance());
		// The menu reports the item as handled even though nothing acts on it yet.
		assertTrue(harness.menu("Config"));
		harness.install(0);
		// The back key is sent only once the install screen is on top, so it reaches that screen
		// and not the main activity.
		harness.waitFor("install screen", 20000, () -> harness.sub != null);
		harness.back();
		harness.answer("処理を中断しますか", DialogInterface.BUTTON_POSITIVE);
		harness.answer("データダウンロードを中断しました", DialogInterface.BUTTON_POSITIVE);
		harness.waitFor("the activity to finish", 20000, activity::isFinishing);
		// After the abort the engine was never created.
		assertTrue(GameEngine2.getInstance() == null);
	}

	@Test
	public void failedFileOffersRetryAndYesFetchesItAgain() throws Exception {
		// Makes sure the data set exists on disk before one of its files is moved aside.
		Harness.serveData();
		// The served name is the hashed one (AppUtils.hashIfEnabled): the name's bytes in hex.
		final File served = new File("target/stubdata", "626730312e616b62");
		final File away = new File(served.getPath() + ".away");
		// With the file moved away its download fails, which brings up the retry question.
		assertTrue(served.renameTo(away));
		try {
			harness.start();
			harness.install(0);
			harness.waitForDialog("再接続しますか", 60000);
		} finally {
			// Put back in finally, before the retry is answered, so the retry finds the file and
			// the shared data set stays whole for later tests even if the wait fails.
			assertTrue(away.renameTo(served));
		}
		harness.answer("再接続しますか", DialogInterface.BUTTON_POSITIVE);
		harness.waitForScript("main.mes");
		assertTrue(Harness.onDisk("bg01.akb"));
	}
}
