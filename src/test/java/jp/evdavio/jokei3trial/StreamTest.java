/*
 * Checks fetching files while the game plays, after a minimal install that leaves most data off
 * the device. toTitle installs and waits at the title, then can point the download URL preference
 * at another server; the title's fifth button then runs stream.mes. Helpers read the worker's
 * progress from the current script, primary 252 and the worker's stack, and count the cancelable
 * progress dialogs that show fetching. Tests answer the dialogs by their text to drive retries,
 * cancels and the return to the title.
 */
package jp.evdavio.jokei3trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.io.File;
import java.net.ServerSocket;

import jp.evdavio.jokei3trial.layer.Layer;
import jp.evdavio.jokei3trial.layer.LayerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Streaming while playing after a minimal install: the title's fifth button runs stream.mes
 * (stubs/scripts/stream.txt), whose files come from the stand-in server as the script goes.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {
	private final Harness harness = new Harness();

	@Before
	public void setUp() {
		// The device decodes the sample sounds; a long duration keeps a started voice playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	private static void serverAt(String url) {
		// Changes the server the game downloads from by committing the download URL preference.
		RuntimeEnvironment.getApplication().getSharedPreferences("jp.evdavio.jokei3trial", 0).edit()
				.putString("Android_DownloadUrl", url).commit();
	}

	/** Now Loading dialogs shown so far (the cancelable progress of DownloadManager.download). */
	private static long nowLoadingShown() {
		// The shown-dialog list only grows, so tests compare the count with one taken earlier
		// rather than an absolute count.
		return ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof ProgressDialog && shadowOf(d).isCancelable()).count();
	}

	/** The worker, in the given script, waits for a tap in a GestureLoop's own loop. */
	private void waitForTapWait(String what, String script) {
		final Thread worker = GameEngine.getInstance().getThread();
		// Each part is checked before the next so the wait does not throw while the engine or its
		// script is still missing.
		harness.waitFor(what, 60000, () -> GameEngine2.getInstance() != null
				&& GameEngine2.getInstance().getCurrentScript() != null
				&& script.equals(GameEngine2.getInstance().getCurrentScript().getName())
				&& inGestureLoop(worker.getStackTrace()));
	}

	private static boolean inGestureLoop(StackTraceElement[] stack) {
		// A frame is a caller of the frame before it, so a waitForInput called straight from
		// GestureLoop.processEvents means the worker is blocked waiting for a tap in that loop.
		for (int i = 0; i + 1 < stack.length; i++) {
			if (stack[i].getMethodName().equals("waitForInput")
					&& stack[i + 1].toString().contains("GestureLoop.processEvents")) {
				return true;
			}
		}
		return false;
	}

	/** stream.mes is at its message number n (primary 252) and waits for a tap. */
	private void waitForMessage(int n) {
		// Primary 252 can be set before the script reaches its wait, so the tap-wait check follows
		// to make sure the message is on screen.
		harness.waitFor("stream.mes message " + n, 60000, () -> GameEngine2.getInstance().getCurrentScript() != null
				&& GameEngine2.getInstance().getGameState().primary.get(252).getNumber() == n);
		waitForTapWait("stream.mes message " + n, "stream.mes");
	}

	/** Minimal install up to the title; the server is then the given one (null: the stand-in). */
	private void toTitle(String url) throws Exception {
		harness.start();
		// Install mode 1 is the minimal one; the URL is changed only afterwards, so the install
		// itself uses the default server.
		harness.install(1);
		waitForTapWait("the title", "main.mes");
		if (url != null) {
			serverAt(url);
		}
	}

	/** The title's fifth button: stream.mes. */
	private void startStreamScript() {
		// 317 is 93 + 4 * 56, the fifth title row.
		harness.tap(600, 317);
	}

	@Test
	public void voiceAndImageNotInstalledAreFetchedBehindNowLoadingWhenNeeded() throws Exception {
		toTitle(null);
		final long before = nowLoadingShown();
		startStreamScript();
		waitForMessage(1);
		// Both the voice and the figure were not installed, and must be on disk and in use at
		// message 1.
		assertTrue(Harness.onDisk("sys00.ogg"));
		assertTrue(GameEngine2.getInstance().getVoiceTrack(0).isActive());
		final Layer layer = LayerManager.getInstance().getLayer(4);
		// ch01's body colour at the middle of the figure
		assertEquals(0xFF6040A0, layer.getFullColorPixels()[300 * layer.getWidth() + 400]);
		// At least two more Now Loading dialogs, one for each file fetched.
		assertTrue(nowLoadingShown() >= before + 2);
	}

	@Test
	public void listedFilesArePrefetchedBeforeTheScriptNeedsThem() throws Exception {
		toTitle(null);
		GameSettings.msgShowSpeed.setValue(148); // text at once: one tap ends a message
		startStreamScript();
		waitForMessage(1);
		// stream.csv names bg01 at the line after this wait: the threads fetch it meanwhile.
		harness.waitFor("bg01 prefetched", 20000, () -> Harness.onDisk("bg01.akb"));
		harness.tap(400, 300);
		waitForMessage(2);
		// 31/20012 asked for stream2.csv, the next script's list, before this wait.
		harness.waitFor("j3se12 prefetched", 20000, () -> Harness.onDisk("j3se12.ogg"));
	}

	@Test
	public void failedFetchRetriesOnYesAndAMissingFileReturnsToTheTitle() throws Exception {
		// Starts serving the data so the file to hide exists under its served name.
		Harness.serveData();
		// ch01.akb under its served name (AppUtils.hashIfEnabled: the name's bytes in hex)
		final File served = new File("target/stubdata", "636830312e616b62");
		final File away = new File(served.getPath() + ".away");
		// Hiding the file makes the server answer 404 for it; finally renames it back even when
		// the test fails.
		assertTrue(served.renameTo(away));
		try {
			final int refused;
			// The socket is opened to take a free port and closed at once, so connections to that
			// port are refused.
			try (ServerSocket closed = new ServerSocket(0)) {
				refused = closed.getLocalPort();
			}
			toTitle("http://127.0.0.1:" + refused + "/");
			startStreamScript();
			harness.waitForDialog("再接続を行いますか", 60000);
			// The retry goes to a working server, set before Yes is answered.
			serverAt(Harness.serveData());
			harness.answer("再接続を行いますか", DialogInterface.BUTTON_POSITIVE);
			// The voice is fetched again; then ch01 is not on the server (404: no retry).
			harness.answer("ファイルが存在しません", DialogInterface.BUTTON_POSITIVE);
		} finally {
			assertTrue(away.renameTo(served));
		}
		assertTrue(Harness.onDisk("sys00.ogg"));
		harness.answer("タイトルに戻ります", DialogInterface.BUTTON_POSITIVE);
		waitForTapWait("the title", "main.mes");
		// The missing figure was never saved, while the voice fetched on retry stayed.
		assertFalse(Harness.onDisk("ch01.akb"));
	}

	@Test
	public void cancellingNowLoadingAsksThenReturnsToTheTitle() throws Exception {
		// A server that takes the connection and never answers: the fetch waits.
		try (ServerSocket silent = new ServerSocket(0)) {
			toTitle("http://127.0.0.1:" + silent.getLocalPort() + "/");
			final long before = nowLoadingShown();
			startStreamScript();
			harness.waitFor("Now Loading", 20000, () -> nowLoadingShown() > before);
			// Cancelling the progress dialog asks whether to stop the download; the three answers
			// confirm, acknowledge and return to the title.
			ShadowDialog.getLatestDialog().cancel();
			harness.answer("ダウンロードを中断しますか", DialogInterface.BUTTON_POSITIVE);
			harness.answer("中断しました", DialogInterface.BUTTON_POSITIVE);
			harness.answer("タイトルに戻ります", DialogInterface.BUTTON_POSITIVE);
			waitForTapWait("the title", "main.mes");
		}
	}
}
