/*
 * Plays the sample story through the installed game and checks what the title, message window,
 * choices, interpreter and trial screen draw and do. startAtTitle installs and waits for the
 * title; taps then go to fixed positions, and the results are read from screen pixels, primary
 * variables, settings and the activities the harness records. row and jumpTo turn button numbers
 * into positions on the title and its sub-menu. Waits poll the screen, because drawing happens on
 * the game's worker thread.
 */
package jp.evdavio.jokei3trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import jp.evdavio.jokei3trial.audio.ValueList;
import jp.evdavio.jokei3trial.view.BackLogActivity;
import jp.evdavio.jokei3trial.view.BacklogItem;
import jp.evdavio.jokei3trial.view.SaveLoadActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sample story (stubs/scripts/main.txt) played through the program: title, message window,
 * choices, interpreter, trial screen. Positions are those of the 800x480 game screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryTest {
	/** Title buttons of the placeholder art (make_data.py title_parts): mode 0, mode 1, off. */
	private static final int BUTTON = 0xFF3070B0;
	/**
	 * SUB_BUTTON marks the sub-menu's rows, and BUTTON_OFF a title button that is drawn disabled.
	 */
	private static final int SUB_BUTTON = 0xFF7070B0;
	private static final int BUTTON_OFF = 0xFFB07030;
	/** The message window's text area: lines 22 px apart from y 391. */
	private static final int LINE1 = 391;
	private static final int LINE2 = 413;
	/**
	 * LINE3 is LINE1 plus 2 * 22 px.
	 */
	private static final int LINE3 = 435;

	private final Harness harness = new Harness();

	@After
	public void tearDown() {
		harness.stop();
	}

	private static int pixel(int x, int y) {
		return Harness.screen().getPixel(x, y);
	}

	/** Whether the rectangle of the screen holds light (text) pixels. */
	private static boolean lit(int x, int y, int w, int h) {
		return lit(Harness.screen(), x, y, w, h);
	}

	/**
	 * Tests the green channel against 128; rectangles are x, y, width and height, and the first
	 * bright pixel ends the scan.
	 */
	private static boolean lit(Bitmap b, int x, int y, int w, int h) {
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				if ((b.getPixel(i, j) >> 8 & 0xFF) > 128) {
					return true;
				}
			}
		}
		return false;
	}

	private static int primary(int index) {
		return GameEngine2.getInstance().getGameState().primary.get(index).getNumber();
	}

	/** Title button of mode 0, row 0-6 (rows 5 and 6 are drawn swapped). */
	private static int row(int row) {
		// Rows are 56 px apart from y 93; row 5 maps to slot 6 (y 429) and row 6 to slot 5 (y
		// 373).
		return 93 + (row == 5 ? 6 : row == 6 ? 5 : row) * 56;
	}

	/** Waits until a message is shown in full (its last character at x, y) with the cursor. */
	private void waitForMessageEnd(String what, int x, int y) {
		// The full-message test needs both the last character's cell and the cursor area at 740,
		// 450 to be lit.
		harness.waitFor(what, 20000, () -> lit(x, y, 22, 22) && lit(740, 450, 26, 26));
	}

	private void waitForPixel(String what, int x, int y, int argb) {
		harness.waitFor(what, 20000, () -> Harness.screen() != null && pixel(x, y) == argb);
	}

	/** Installs the sample data and waits for the title menu. */
	private void startAtTitle() throws Exception {
		harness.start();
		harness.install(0);
		// The title counts as up once the row 1 button shows its on colour.
		harness.waitFor("the title", 60000, () -> Harness.screen() != null && pixel(600, row(1)) == BUTTON);
	}

	/** From the title: the sub-menu (row 2), then its item (7 choices, 8 interpreter, 9 trial). */
	private void jumpTo(int item) {
		harness.tap(600, row(2));
		waitForPixel("the sub-menu", 600, 149, SUB_BUTTON);
		// Sub-menu rows are 56 px apart from y 149, so item 8 is at 205 and item 9 at 261.
		harness.tap(600, 149 + (item - 7) * 56);
	}

	@Test
	public void titleShowsItsButtonsAndStartBeginsTheStory() throws Exception {
		startAtTitle();
		// Continue (row 0) needs an interrupt save and load (row 3) a save: both drawn off.
		harness.waitFor("the title's buttons", 20000, () -> {
			int on = 0;
			// Rows 1, 2, 4, 5 and 6 must all be on at the same time, while rows 0 and 3 stay off.
			for (int r : new int[] {1, 2, 4, 5, 6}) {
				on += pixel(600, row(r)) == BUTTON ? 1 : 0;
			}
			return on == 5 && pixel(600, row(0)) == BUTTON_OFF && pixel(600, row(3)) == BUTTON_OFF;
		});
		harness.tap(600, row(1));
		harness.waitFor("the first message", 20000, () -> lit(37, LINE2, 300, 22));
		// Once the story starts, the title is gone and the button's spot is black.
		assertEquals(0xFF000000, pixel(600, row(1)));
	}

	@Test
	public void subMenuAndItsBackButtonAndTheManualPage() throws Exception {
		startAtTitle();
		harness.tap(600, row(2));
		// 149 + 5 * 56 = 429 is the sub-menu's sixth row, which takes the game back to the title.
		waitForPixel("the sub-menu", 600, 149 + 5 * 56, SUB_BUTTON);
		harness.tap(600, 149 + 5 * 56);
		waitForPixel("the title menu again", 600, row(6), BUTTON);
		harness.tap(600, row(6));
		// The manual opens through an intent that the harness records in opened rather than
		// launching.
		harness.waitFor("the manual page", 10000, () -> !harness.opened.isEmpty());
		assertEquals("http://www.studio.example/game/android/manual.html", harness.opened.get(0).getDataString());
	}

	@Test
	public void continueNeedsTheInterruptSaveAndLoadOpensTheSaveScreen() throws Exception {
		startAtTitle();
		harness.tap(600, row(1));
		harness.waitFor("the first message", 20000, () -> lit(37, LINE2, 300, 22));
		// Q.Save makes the interrupt save that enables continue; Title, once confirmed, goes back
		// to the title.
		assertTrue(harness.menu("Q.Save"));
		assertTrue(harness.menu("Title"));
		harness.answer("タイトルに戻りますか", DialogInterface.BUTTON_POSITIVE);
		harness.waitFor("continue and load on", 20000, () -> pixel(600, row(0)) == BUTTON && pixel(600, row(3)) == BUTTON);
		harness.tap(600, row(3));
		// harness.sub holds the activity the game opened and goes null again after back.
		harness.waitFor("the load screen", 20000, () -> harness.sub != null);
		assertTrue(harness.sub.get() instanceof SaveLoadActivity);
		harness.back();
		harness.waitFor("the title again", 20000, () -> harness.sub == null && pixel(600, row(3)) == BUTTON);
		harness.tap(600, row(0));
		harness.waitFor("the first message again", 20000, () -> lit(37, LINE2, 300, 22));
		// The state is the interrupt save's, taken at the savepoint after "start" (2) was chosen.
		assertEquals(2, primary(240));
	}

	@Test
	public void messagesRevealLineByLineWrapWithKinsokuAndTheBacklogKeepsThem() throws Exception {
		startAtTitle();
		// Speed 0 is the slowest reveal; it is set before start so the first line can be caught
		// alone.
		GameSettings.msgShowSpeed.setValue(0);
		harness.tap(600, row(1));
		// At text speed 0 a character cell is revealed every 150 ms: the first line's 11 before the
		// second line, and the click-wait cursor only at the end.
		final Bitmap[] shot = new Bitmap[1];
		// The frame is kept in shot so both checks below read the same frame rather than a later
		// one.
		harness.waitFor("the first line", 20000, () -> lit(shot[0] = Harness.screen(), 37, LINE1, 726, 22));
		assertFalse(lit(shot[0], 37, LINE2, 726, 22) || lit(shot[0], 740, 450, 26, 26));
		// The reveal ends with the click-wait cursor (a-mes_p), whose frames change.
		waitForMessageEnd("the first message", 367, LINE2);
		// After the slow reveal the speed is raised so the following messages finish quickly.
		GameSettings.msgShowSpeed.setValue(100);
		final int[] frame = cursor();
		// Waits for the cursor's 26x26 pixels to differ from the copy taken before, which shows
		// its frames change.
		harness.waitFor("the next cursor frame", 5000, () -> !Arrays.equals(frame, cursor()));
		harness.tap(400, 200);
		// The 34th character, a full stop, hangs at the right edge of the first line.
		harness.waitFor("the second message", 20000, () -> lit(763, LINE1, 22, 22));
		harness.waitFor("its last line", 20000, () -> lit(37, LINE3, 100, 22));
		// 2024 in a 30 px font reaches lower than the 20 px text before it.
		harness.waitFor("the number", 20000, () -> lit(175, LINE3 + 24, 120, 8));
		// Below the text line, the left part is dark and the part from x 175 is lit, so only the
		// larger digits reach there.
		assertFalse(lit(37, LINE3 + 24, 120, 8));
		// An upward swipe opens the backlog activity, whose list items hold every message's text.
		harness.swipe(400, 300, 400, 100);
		harness.waitFor("the backlog", 20000, () -> harness.sub != null);
		final ListActivity backlog = (ListActivity) harness.sub.get();
		assertTrue(backlog instanceof BackLogActivity);
		String texts = "";
		for (int i = 0; i < backlog.getListAdapter().getCount(); i++) {
			texts += ((BacklogItem) backlog.getListAdapter().getItem(i)).getText();
		}
		assertTrue(texts.contains("体験版へようこそ") && texts.contains("２０２４"));
		harness.back();
		harness.waitFor("the game again", 20000, () -> harness.sub == null);
	}

	private static int[] cursor() {
		// Copies the same 26x26 cursor area at 740, 450 that waitForMessageEnd tests.
		final int[] px = new int[26 * 26];
		Harness.screen().getPixels(px, 0, 26, 740, 450, 26, 26);
		return px;
	}

	@Test
	public void autoModeGoesOnWithoutATap() throws Exception {
		startAtTitle();
		harness.tap(600, row(1));
		harness.waitFor("the first message", 20000, () -> lit(37, LINE2, 300, 22));
		// A right-to-left swipe turns on auto mode; the second message must then appear without a
		// tap.
		harness.swipe(600, 200, 200, 200);
		harness.waitFor("auto mode", 5000, GameSettings.autoMesEnabled::isEnabled);
		harness.waitFor("the second message", 20000, () -> lit(763, LINE1, 22, 22));
	}

	@Test
	public void skipModePassesOnlyMessagesAlreadyRead() throws Exception {
		startAtTitle();
		// The Skip menu item turns on oneMesEnabled before the story starts.
		assertTrue(harness.menu("Skip"));
		assertTrue(GameSettings.oneMesEnabled.isEnabled());
		harness.tap(600, row(1));
		// Unread: the first message waits for its tap.
		waitForMessageEnd("the first message", 367, LINE2);
		// The first message has not been read yet while it waits, so read flag bit 0 is unset.
		assertFalse(GameEngine2.getInstance().getInterpreter().getReadFlags().isBitSet(0));
		harness.tap(400, 200);
		waitForMessageEnd("the second message", 265, LINE3 + 10);
		harness.tap(400, 200);
		harness.waitFor("the choices", 20000, () -> lit(200, 90, 400, 50));
		harness.tap(400, 110);
		// The top choice sends the story back to the first message, which sets primary 242 to 1.
		harness.waitFor("back to the first message", 20000, () -> primary(242) == 1);
		// Both messages are read now: skipped through, back to the choices with no tap.
		harness.waitFor("the choices again", 20000, () -> lit(200, 90, 400, 50));
		assertTrue(GameEngine2.getInstance().getInterpreter().getReadFlags().isBitSet(1));
	}

	@Test
	public void choicesPageAndTheTappedEntryPicksTheBranch() throws Exception {
		startAtTitle();
		jumpTo(7);
		harness.waitFor("the choices", 20000, () -> lit(200, 415, 400, 40));
		// Four entries at y 75, 160, 245 and 330, each 75 px tall, plus the one checked at 415,
		// fill the first page.
		for (int y = 75; y < 400; y += 85) {
			assertTrue(lit(200, y, 400, 75));
		}
		// Tapping the bottom entry turns to the second page instead of choosing.
		harness.tap(400, 435);
		// The second page has a top line at 25 and an entry at 75 but nothing at 160.
		harness.waitFor("the second page", 20000, () -> lit(200, 25, 400, 40) && !lit(200, 160, 400, 75));
		assertTrue(lit(200, 75, 400, 75));
		harness.tap(400, 110);
		// The entry at y 110 on the second page sets primary 243 to 3 and primary 242 to 5.
		harness.waitFor("the chosen branch", 20000, () -> primary(243) == 3);
		assertEquals(5, primary(242));
	}

	@Test
	public void interpreterRunsExpressionsLibrariesCallsFlagsIniFileAndInput() throws Exception {
		startAtTitle();
		jumpTo(8);
		harness.waitFor("the prompt", 20000, () -> lit(257, LINE1, 22, 22));
		harness.tap(123, 234);
		// The press stores the tap's y in primary 250; the wait ends once 234 is there.
		harness.waitFor("the press", 20000, () -> primary(250) == 234);
		final ValueList p = GameEngine2.getInstance().getGameState().primary;
		// Primaries 243 to 250 in order; the last two are the tap's x and y.
		final int[] expected = {3, 1, 43, 1, 42, 1, 123, 234};
		for (int i = 0; i < expected.length; i++) {
			assertEquals("primary " + (243 + i), expected[i], p.get(243 + i).getNumber());
		}
		assertEquals(1, GameSettings.getPreferences().getGroupInt("Sample", "Runs", 0));
		final File copy = new File(GameSettings.rootFilePath("copy.csv"));
		// The copied file is read as Shift_JIS and must name a title part's file.
		assertTrue(new String(Files.readAllBytes(copy.toPath()), "Shift_JIS").contains("a-title_t_p.akb"));
	}

	@Test
	public void trialBannerOpensThePageAndATapElsewhereReturnsToTheTitle() throws Exception {
		startAtTitle();
		jumpTo(9);
		waitForPixel("the trial banner", 60, 190, 0xFF308030);
		harness.tap(100, 200);
		harness.waitFor("the page", 10000, () -> !harness.opened.isEmpty());
		assertEquals("http://www.studio.example/game/", harness.opened.get(0).getDataString());
		// Opening the page leaves the trial screen; the banner coming back shows the game is again
		// waiting for a tap.
		waitForPixel("the banner back up", 60, 190, 0xFF308030);
		harness.tap(600, 400);
		// Back at the title the banner's spot is black again.
		harness.waitFor("the title", 20000, () -> pixel(600, row(1)) == BUTTON && pixel(60, 190) == 0xFF000000);
	}
}
