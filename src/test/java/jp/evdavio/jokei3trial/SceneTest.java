/*
 * Plays the sample scenes through the installed game and checks what they put on the 800x480
 * screen and into the audio tracks. openScene installs the game, walks the title twice, and hands
 * control to the scene script. From then on step and next pace each test by primary 252, the
 * scene's step number, with a tap between steps. Pixels are read straight from Harness.screen()
 * and compared with the colours the scene data paints. The worker thread's stack and a task put on
 * its queue show where the game is and let the test run code on it.
 */
package jp.evdavio.jokei3trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import jp.evdavio.jokei3trial.audio.PendingStore;
import jp.evdavio.jokei3trial.layer.FadeSprite;
import jp.evdavio.jokei3trial.layer.Layer;
import jp.evdavio.jokei3trial.layer.LayerManager;
import jp.evdavio.jokei3trial.layer.ScreenTransition;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/**
 * The sample scenes (stubs/scripts/scene.txt), reached as a user does: install, then title mode 1's
 * item; scene.mes stops at numbered steps (primary 252) until a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
	/** bg01's sky at y 10 and ch01's body (stubs/make_data.py); colours the scenes paint. */
	private static final int SKY = 0xFF295CC8;
	private static final int BODY = 0xFF6040A0;
	/**
	 * RED, SLATE and BLACK are compared exactly, so a change of even one level in a painted colour
	 * fails the asserts; only near allows slack.
	 */
	private static final int RED = 0xFFFF0000;
	private static final int SLATE = 0xFF203040;
	private static final int BLACK = 0xFF000000;
	private final Harness harness = new Harness();
	/**
	 * Filled by the media player create listener as the game makes players; a copy-on-write list
	 * lets playerOf read it by index while new players are added.
	 */
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

	@After
	public void tearDown() {
		harness.stop();
	}

	private static int pixel(int x, int y) {
		return Harness.screen().getPixel(x, y);
	}

	/**
	 * Masks off alpha so only the RGB channels must be zero; a transparent black pixel counts as
	 * well.
	 */
	private static boolean black(int x, int y) {
		return (pixel(x, y) & 0xFFFFFF) == 0;
	}

	/** Whether the pixel is the colour, give or take the high-colour mode's RGB565 rounding. */
	private static boolean near(int x, int y, int colour) {
		// RGB565 keeps 5 bits of red and blue (steps of 8) and 6 bits of green (steps of 4), hence
		// the two tolerances.
		final int p = pixel(x, y);
		return Math.abs(Color.red(p) - Color.red(colour)) < 8 && Math.abs(Color.green(p) - Color.green(colour)) < 4
				&& Math.abs(Color.blue(p) - Color.blue(colour)) < 8;
	}

	/** Whether something bright (text, the tap mark) shows in the rectangle. */
	private static boolean lit(int left, int top, int right, int bottom) {
		// Right and bottom are exclusive; the first pixel with red above 0xA0 ends the scan, and
		// an all-dark rectangle scans every pixel and returns false.
		final Bitmap screen = Harness.screen();
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				if (Color.red(screen.getPixel(x, y)) > 0xA0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Installs, then picks the title's scenes (mode 1's item 10) and in the title that follows
	 * mode 1's item (7 to 11); main.mes calls scene.mes, which plays it.
	 */
	private void openScene(int item) throws Exception {
		// The harness must be started before install, and the title must be up before the sub-menu
		// is tapped; each step below waits for the previous one.
		harness.start();
		harness.install(0);
		pickSubMenuItem(10);
		final Thread worker = GameEngine.getInstance().getThread();
		// Primary 240 at 10 alone is not enough: the worker's stack must also be inside
		// TitleScreen.openWithMode, so the tap lands while the title is waiting for input.
		harness.waitFor("the title again", 60000, () -> GameEngine2.getInstance().getGameState().primary.get(240).getNumber() == 10
				&& Arrays.toString(worker.getStackTrace()).contains("TitleScreen.openWithMode"));
		pickSubMenuItem(item);
	}

	/** The title's buttons, once faded in (a-title_t_p in stubs/make_data.py): mode 0's third button opens mode 1, whose rows start at y 130. */
	private void pickSubMenuItem(int item) {
		// Waits for the faded-in mode 0 button colour at its third row; the null check covers the
		// time before the first frame exists.
		harness.waitFor("the title menu", 60000, () -> Harness.screen() != null && near(600, 205, 0xFF3070B0));
		harness.tap(600, 205);
		harness.waitFor("the title's mode 1", 20000, () -> near(600, 149, 0xFF7070B0));
		// Rows are 56 px apart from y 149 for item 7, so item 10 is at 149 + 3 * 56 = 317 and item
		// 11 at 373.
		harness.tap(600, 149 + (item - 7) * 56);
	}

	/** Waits until the scene stops at step n. */
	private void step(int n) {
		// The wait is on the script variable, not the screen, so a drawing asserted right after it
		// must already be finished at that step.
		harness.waitFor("scene step " + n, 20000,
				() -> GameEngine2.getInstance().getGameState().primary.get(252).getNumber() == n);
	}

	private void next(int n) {
		// The centre tap releases the current step's wait; step(n) then blocks until the script
		// has set the next number.
		harness.tap(400, 240);
		step(n);
	}

	@Test
	public void layerImagesAndSpritesComposeTheScreen() throws Exception {
		openScene(7);
		step(1);
		// Steps 1 to 6 alternate the top-left pixel among sky, red and black as the scene swaps
		// layer images and sprites.
		assertEquals(SKY, pixel(10, 10));
		next(2);
		assertEquals(RED, pixel(10, 10));
		next(3);
		assertEquals(SKY, pixel(10, 10));
		next(4);
		assertEquals(RED, pixel(10, 10));
		next(5);
		assertEquals(BLACK, pixel(10, 10));
		next(6);
		assertEquals(RED, pixel(10, 10));
		next(7);
		assertEquals(SKY, pixel(10, 10));
		assertEquals(BODY, pixel(400, 300));
		// Step 8 covers the sky with black: 0x29, 0x5C and 0xC8 times 155 / 255, truncated, give
		// 0x18, 0x37 and 0x79.
		next(8);
		// The sky under black at alpha 100: each channel times 155 / 255.
		assertEquals(0xFF183779, pixel(10, 10));
	}

	@Test
	public void highColourModeLoadsA16Images() throws Exception {
		// The preference is committed before openScene, so it is already set when the game starts
		// and the layers are made.
		RuntimeEnvironment.getApplication().getSharedPreferences("jp.evdavio.jokei3trial", 0).edit()
				.putInt("Display_UseHighColor", 1).commit();
		openScene(7);
		step(1);
		assertTrue(LayerManager.getInstance().isHighColor());
		assertTrue(near(10, 10, SKY));
	}

	@Test
	public void transitionsFadeWipeDarkenAndShakeTheScreen() throws Exception {
		openScene(8);
		step(1);
		// Step 1 is a plain white screen, before any image is faded in.
		assertEquals(0xFFFFFFFF, pixel(10, 10));
		next(2);
		assertEquals(SKY, pixel(10, 10));
		next(3);
		assertEquals(BODY, pixel(400, 300));
		// This tap is not followed by step(4) at once, because the wipe must be caught mid-way:
		// the left edge already slate, the right edge not yet.
		harness.tap(400, 240);
		harness.waitFor("the rule wipe half way", 20000, () -> pixel(10, 240) == SLATE && pixel(790, 240) != SLATE);
		step(4);
		assertEquals(SLATE, pixel(790, 240));
		next(5);
		assertEquals(BLACK, pixel(400, 240));
		next(6);
		assertEquals(SLATE, pixel(400, 240));
		next(7);
		// The curtain animates after the step number changes, so the black centre is waited for
		// rather than asserted.
		harness.waitFor("the curtain closed", 20000, () -> pixel(400, 240) == BLACK);
		next(8);
		// A frame shaken down shows black at the top row while the middle still shows the slate
		// image; step 9 puts the top row back to slate.
		harness.waitFor("a frame shaken down", 20000, () -> black(400, 2) && pixel(400, 240) == SLATE);
		next(9);
		assertEquals(SLATE, pixel(400, 2));

		// A cross fade of the right half while the buffer shows starts from that half of the screen.
		final ScreenTransition transition = FadeSprite.getInstance().getTransition();
		final AtomicReference<Object> got = new AtomicReference<>();
		// The task runs on the game's worker, where the layers and the transition are driven, and
		// removes itself first so it runs only once.
		GameEngine.getInstance().getTaskQueue().add(new TimedTask() {
			@Override
			public void execute() {
				GameEngine.getInstance().getTaskQueue().remove(this);
				final Layer screen = LayerManager.getInstance().getLayer(0);
				// The left half red and the right half black; only the right half is cross-faded,
				// so a black result means the fade started from the screen's own right half.
				screen.paintRect(0, 0, 400, 480, RED);
				screen.paintRect(400, 0, 400, 480, BLACK);
				// The buffer is made visible before crossFade, as the case under test is a fade
				// that starts while the buffer already shows.
				transition.getBuffer().setVisible(true);
				try {
					transition.crossFade(400, 0, 400, 480, -1, 1, 0);
					// Index 240 * 800 + 600 is row 240, column 600 of the 800-wide buffer, inside
					// the faded right half.
					got.set(transition.getBuffer().getLayer().getFullColorPixels()[240 * 800 + 600]);
				} catch (Throwable e) {
					// Any throwable is stored as the result, so the wait below ends and the assert
					// reports it instead of timing out.
					got.set(e);
				}
				// Stops the transition whether the fade returned or threw, leaving the screen to
				// the scene.
				transition.stop();
			}
		});
		harness.waitFor("the cross fade on the worker", 20000, () -> got.get() != null);
		assertEquals(BLACK, got.get());
	}

	@Test
	public void fullScreenTextAndTimedPanelsDimTheScene() throws Exception {
		openScene(9);
		step(1);
		harness.waitFor("the panel's two lines and its tap mark", 20000,
				() -> lit(30, 52, 400, 74) && lit(30, 74, 400, 96) && lit(700, 420, 800, 480));
		// The sky under black at alpha 128: each channel times 127 / 255.
		assertEquals(0xFF142D63, pixel(10, 10));
		harness.tap(400, 240);
		step(2);
		// Step 2 still shows the panel's dimming: 0x29, 0x5C and 0xC8 times 127 / 255, truncated,
		// give 0x14, 0x2D and 0x63; only at step 3 does the sky return.
		assertEquals(0xFF142D63, pixel(10, 10));
		step(3);
		assertEquals(SKY, pixel(10, 10));
	}

	@Test
	public void animeCellsCopyTheirPicturesOntoTheScreen() throws Exception {
		openScene(10);
		step(1);
		// The two anime cells put red left of centre and green right of it, while the background
		// sky stays at the corner.
		assertEquals(RED, pixel(300, 240));
		assertEquals(0xFF00FF00, pixel(500, 240));
		assertEquals(SKY, pixel(10, 10));
	}

	@Test
	public void aRestartedTrackKeepsOneFadeThread() throws Exception {
		// A track built with no context, only to start its named thread twice.
		final PendingStore track = new PendingStore(null, 0);
		track.startThread("AI6And Restarted");
		track.startThread("AI6And Restarted");
		// Gives a second thread time to start before the live threads are counted by name.
		Thread.sleep(500);
		assertEquals(1, Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("AI6And Restarted")).count());
		// Resets the track so its thread does not stay running into later tests.
		track.reset();
	}

	/** The newest media player playing for the track (its completion listener). */
	private ShadowMediaPlayer playerOf(PendingStore track) {
		// Scans from the end so a player made later for the same track, such as after the activity
		// restarts, wins.
		for (int i = players.size() - 1; i >= 0; i--) {
			if (players.get(i).getOnCompletionListener() == track) {
				return players.get(i);
			}
		}
		return null;
	}

	@Test
	public void musicEffectAndVoicePlayAtTheirVolumesFadeLoopAndPauseWithTheActivity() throws Exception {
		// Three different volumes make each track's gain distinct, so a track played at another
		// track's gain fails.
		RuntimeEnvironment.getApplication().getSharedPreferences("jp.evdavio.jokei3trial", 0).edit()
				.putInt("Music_Volume", 40).putInt("Effect_Volume", 80).putInt("Voice_Volume", 120).commit();
		// Set before openScene so players made on the worker are recorded from the first one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		openScene(11);
		step(1);
		final GameEngine2 engine = GameEngine2.getInstance();
		final PendingStore music = engine.getMusicTrack(0);
		final PendingStore effect = engine.getEffectTrack(0);
		final PendingStore voice = engine.getVoiceTrack(0);
		// The music fades in, so its left volume is waited for; the effect and the voice must
		// already be at their full gains.
		harness.waitFor("the music faded in", 5000, () -> playerOf(music).getLeftVolume() == GameSettings.musicGain());
		assertEquals(GameSettings.effectGain(), playerOf(effect).getLeftVolume(), 0f);
		assertEquals(GameSettings.voiceGain(), playerOf(voice).getLeftVolume(), 0f);
		harness.waitFor("the effect and the voice at their ends", 5000,
				() -> playerOf(effect).getState() == State.END && playerOf(voice).getState() == State.END);
		// The music loops, so it is still playing after the one-shot effect and voice have ended.
		assertEquals(State.STARTED, playerOf(music).getState());
		next(2);
		// Step 2 fades the music out until its player ends; step 3 starts it again on a new
		// player.
		harness.waitFor("the music faded out", 5000, () -> playerOf(music).getState() == State.END);
		next(3);
		assertEquals(State.STARTED, playerOf(music).getState());
		// Pausing and stopping the activity ends the music player; restart, start and resume give
		// a new player that playerOf finds as the newest.
		harness.controller.pause().stop();
		assertEquals(State.END, playerOf(music).getState());
		harness.controller.restart().start().resume();
		assertEquals(State.STARTED, playerOf(music).getState());
	}
}
