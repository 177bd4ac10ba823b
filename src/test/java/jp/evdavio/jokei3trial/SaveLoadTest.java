/*
 * Plays the sample game through the options menu and checks save and load, quick save, the save
 * made when the activity stops, and the backlog. Each test installs with a fresh Harness and
 * starts the story from the title by tapping until the message window waits. It then opens the
 * save/load or backlog screen through the menu; Harness.step turns that request into a sub-screen
 * and brings its result back. Helpers read engine state from the test thread: the backlog's entry
 * count, the title's stored choice, and whether the message window waits for a tap. The teardown
 * stops everything, so each test starts from a new engine.
 */
package jp.evdavio.jokei3trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import jp.evdavio.jokei3trial.audio.DataBlock;
import jp.evdavio.jokei3trial.audio.PendingStore;
import jp.evdavio.jokei3trial.view.BackLogActivity;
import jp.evdavio.jokei3trial.view.SaveLoadActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** The options menu, save/load, quick save, the interrupt save and the backlog, from a running game. */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
	/**
	 * The one message the sample story shows, as the backlog and a slot's summary should show it.
	 */
	private static final String TEXT = "「体験版へようこそ。」\nこれはサンプルデータの一行です。";
	private final Harness harness = new Harness();

	@After
	public void tearDown() {
		harness.stop();
	}

	private static GameEngine2 engine() {
		return GameEngine2.getInstance();
	}

	/** The message window waits for a tap (ScreenController.isActive). */
	private static boolean inMessage() {
		return engine() != null && engine().getScreenController().isActive();
	}

	/** The title's choice (main.txt stores it in primary 240). */
	private static int choice() {
		// The tests expect 2 after the story is started from title row 1, and 11 after sub-menu
		// item 11.
		return engine().getGameState().primary.get(240).getNumber();
	}

	/** The backlog's entries: each message shown adds one. */
	private static int entries() {
		return engine().getInterpreter().getBackLog().countNonEmpty();
	}

	/** Taps a slot row, answers the load's question with OK and waits for the loaded message. */
	private void load(ListView list, int row) {
		// Counted before the tap, so only a message shown by the load itself ends the wait.
		final int shown = entries();
		pick(list, row, "ロードします。よろしいですか？");
		harness.waitFor("the loaded message", 20000, () -> harness.sub == null && entries() > shown && inMessage());
	}

	/** Taps at x,y every half second until the window's waiting is as wanted. */
	private void tapUntil(String what, int x, int y, boolean waiting) {
		// A one-element array, so the lambda can move the time of the next allowed tap.
		final long[] next = {0};
		harness.waitFor(what, 60000, () -> {
			// Taps only while the state is still wrong, and at most every 500 ms, so each tap has
			// time to take effect before the next.
			if (inMessage() != waiting && System.currentTimeMillis() > next[0]) {
				harness.tap(x, y);
				next[0] = System.currentTimeMillis() + 500;
			}
			return inMessage() == waiting;
		});
	}

	/** Taps a title item (row 0 continue, 1 start) until its message shows. */
	private void choose(int row) {
		// Rows are 56 pixels apart from y = 93: row 0 at 93, row 1 at 149.
		tapUntil("the message after title row " + row, 600, 93 + row * 56, true);
	}

	/** The title's sub-menu item 11 (the third button, then the fifth row): the story with another choice. */
	private void another() {
		// y = 205 is the third row on the same pitch (93 + 2 * 56).
		harness.tap(600, 205);
		// The pixel at 600,149 tells the screens apart: 0xFF7070B0 means the sub-menu here, and
		// 0xFF3070B0 means the title in toTitle.
		harness.waitFor("the sub-menu", 20000, () -> Harness.screen().getPixel(600, 149) == 0xFF7070B0);
		// 373 = 93 + 5 * 56, on the same pitch.
		tapUntil("the message after sub-menu item 11", 600, 373, true);
	}

	/** The menu's Title, answered yes. */
	private void toTitle() {
		assertTrue(harness.menu("Title"));
		harness.answer("タイトルに戻りますか？", DialogInterface.BUTTON_POSITIVE);
		harness.waitFor("the title", 20000, () -> !inMessage() && Harness.screen().getPixel(600, 149) == 0xFF3070B0);
	}

	/** Installs, then starts a game from the title. */
	private void play() throws Exception {
		harness.start();
		harness.install(0);
		choose(1);
	}

	/** The options menu's item with the title, as onPrepareOptionsMenu leaves it. */
	private MenuItem menuItem(String title) {
		final AI6Activity activity = harness.controller.get();
		final RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		// Closed again without selecting anything; the item is only read.
		activity.onOptionsMenuClosed(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				return menu.getItem(i);
			}
		}
		// A title not in the menu fails the test here.
		throw new AssertionError("no menu item " + title);
	}

	private ListView openSlots(String menuTitle) {
		assertTrue(harness.menu(menuTitle));
		harness.waitFor("the save/load screen", 20000, () -> harness.sub != null);
		return ((SaveLoadActivity) harness.sub.get()).getListView();
	}

	private static String rowText(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	/** Taps a slot row and answers its confirm dialog with OK. */
	private void pick(ListView list, int row, String question) {
		// The id and the position are both the row number.
		list.performItemClick(list.getChildAt(row), row, row);
		// The step lets the confirm dialog show before it is read.
		harness.step();
		// Checked against the dialog's title, so a tap that opened some other dialog fails here.
		assertEquals(question, String.valueOf(shadowOf(Harness.dialog()).getTitle()));
		Harness.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		harness.step();
	}

	private void closeSub(int closeId) {
		harness.sub.get().findViewById(closeId).performClick();
		// Ends once step has returned the sub-screen's result and the message window waits again.
		harness.waitFor("the game again", 20000, () -> harness.sub == null && inMessage());
	}

	private static boolean saved(String name) {
		return new File(GameSettings.savePath, name).exists();
	}

	@Test
	public void menuItemsFollowTheGameAndBackAsksToEndIt() throws Exception {
		harness.start();
		harness.install(0);
		harness.waitForScript("main.mes");
		assertFalse(menuItem("Save").isEnabled());
		assertTrue(menuItem("Config").isEnabled());
		choose(1);
		assertTrue(menuItem("Save").isEnabled());
		assertTrue(menuItem("Q.Save").isEnabled());
		assertTrue(menuItem("Log").isEnabled());
		assertTrue(menuItem("Title").isEnabled());
		// No save yet: nothing to load.
		assertFalse(menuItem("Load").isEnabled());
		assertFalse(menuItem("Q.Load").isEnabled());
		assertTrue(harness.menu("V.Loop"));
		harness.waitFor("the V.Loop toast", 10000, () -> "音声ループ On".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(GameSettings.voiceLoop.isEnabled());
		assertTrue(menuItem("V.Loop").isChecked());
		harness.back();
		harness.answer("終了しますか？", DialogInterface.BUTTON_POSITIVE);
		harness.waitFor("the game to end", 20000, harness.controller.get()::isFinishing);
	}

	@Test
	public void saveWritesTheSlotAndLoadBringsBackTheSceneAndFlags() throws Exception {
		play();
		// Taken now at the thumbnail's size, 140x84, a 0.175 scale of 800x480, for comparison with
		// the thumbnail the save writes.
		final Bitmap before = Bitmap.createScaledBitmap(Harness.screen(), 140, 84, true);
		ListView list = openSlots("Save");
		// Save mode: the slot tabs switch pages, the quick slots are off.
		assertFalse(harness.sub.get().findViewById(R.id.ButtonQuick).isEnabled());
		// Tab 2 starts at slot 021 and tab 1 at 001, so a page holds 20 slots.
		harness.sub.get().findViewById(R.id.Button02).performClick();
		harness.step();
		assertEquals("021", rowText(list, 0, R.id.saveload_date));
		harness.sub.get().findViewById(R.id.Button01).performClick();
		harness.step();
		assertEquals("001", rowText(list, 0, R.id.saveload_date));
		pick(list, 0, "セーブします。よろしいですか？");
		// The slot's data and its flags are separate files, and both must appear.
		harness.waitFor("slot 1 on disk", 20000, () -> saved("SaveData001.dat") && saved("FLAG001"));
		assertTrue(rowText(list, 0, R.id.saveload_date).startsWith("001: "));
		assertTrue(rowText(list, 0, R.id.saveload_date).contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
		// The row shows the start of the message cut short with an ellipsis, so with the ellipsis
		// removed only a prefix is checked.
		assertTrue(TEXT.startsWith(rowText(list, 0, R.id.saveload_text).replace("…", "")));
		final Bitmap shown = ((BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.saveload_image)).getDrawable()).getBitmap();
		assertEquals(140, shown.getWidth());
		assertEquals(84, shown.getHeight());
		// The thumbnail is the game screen as the save began, shrunk (its top, away from the text).
		final Bitmap thumb = BitmapFactory.decodeFile(new File(GameSettings.savePath, "Thm001").getPath());
		for (int[] p : new int[][] {{10, 10}, {70, 20}, {130, 10}}) {
			// Three points across the top; a summed red, green and blue difference under 48 allows
			// for scaling and compression.
			final int a = thumb.getPixel(p[0], p[1]);
			final int b = before.getPixel(p[0], p[1]);
			assertTrue(Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
					+ Math.abs(Color.blue(a) - Color.blue(b)) < 48);
		}
		closeSub(R.id.saveload_close);

		toTitle();
		another();
		// The second story stores 11, so the load below has to change it back.
		assertEquals(11, choice());
		list = openSlots("Load");
		// An empty slot can't be loaded: its row is off and a tap asks nothing.
		assertFalse(list.getAdapter().isEnabled(1));
		list.performItemClick(list.getChildAt(1), 1, 1);
		harness.step();
		assertNull(Harness.dialog());
		load(list, 0);
		// 2 is the choice stored when slot 1 was saved.
		assertEquals(2, choice());
		// The resumed game dropped its resume records: Title brings back the title.
		toTitle();
	}

	@Test
	public void aSaveWhoseLastBytesCannotBeWrittenFails() {
		// A small block stays in the stream's buffer until the close: a full disk fails it there.
		assertFalse(new DataBlock().save("/dev/full"));
	}

	@Test
	public void quickSaveRotatesSlots91To100AndTheNewestComesFirst() throws Exception {
		play();
		assertTrue(harness.menu("Q.Save"));
		harness.waitFor("the quick save toast", 20000, () -> "クイックセーブしました".equals(ShadowToast.getTextOfLatestToast()));
		// The first quick save goes to slot 100.
		assertTrue(saved("SaveData100.dat"));
		toTitle();
		another();
		ShadowToast.reset();
		assertTrue(harness.menu("Q.Save"));
		// Any toast counts here, since reset cleared the previous one.
		harness.waitFor("the second quick save", 20000, () -> ShadowToast.getTextOfLatestToast() != null);
		// The second goes to 099, so quick slots are taken downward from 100.
		assertTrue(saved("SaveData099.dat"));
		assertTrue(menuItem("Q.Load").isEnabled());

		final ListView list = openSlots("Load");
		// Row 0 is the newest quick save (099) and row 1 the one before it (100).
		assertTrue(rowText(list, 0, R.id.saveload_date).startsWith("最新: "));
		assertTrue(rowText(list, 1, R.id.saveload_date).startsWith("1個前: "));
		// Loading the older save, made in the first story, brings back choice 2, not 11.
		load(list, 1);
		assertEquals(2, choice());
	}

	@Test
	public void stopWritesTheInterruptSaveAndTheTitleContinuesIt() throws Exception {
		play();
		// Pausing and stopping the main activity, as a device does when it leaves the screen, is
		// what writes slot 101.
		harness.controller.pause().stop();
		assertTrue(saved("SaveData101.dat"));
		assertTrue(saved("FLAG101"));
		// Brought back to the front before going to the title.
		harness.controller.restart().start().resume();
		toTitle();
		choose(0);
		// Continue stored 1, then slot 101 brought back the game's own choice.
		assertEquals(2, choice());
	}

	@Test
	public void backlogListsTheMessagesAndReplaysAVoicedRow() throws Exception {
		play();
		toTitle();
		choose(1);
		assertTrue(harness.menu("Log"));
		harness.waitFor("the backlog", 20000, () -> harness.sub != null);
		final ListView list = ((BackLogActivity) harness.sub.get()).getListView();
		// Two entries, one for each start of the story, holding the same message.
		assertEquals(2, list.getCount());
		assertEquals(TEXT, rowText(list, 0, R.id.backlog_text));
		assertEquals(TEXT, rowText(list, 1, R.id.backlog_text));
		final PendingStore voice = engine().getVoiceTrack(0);
		// Waits for the message's own voice to finish, so the check below shows the tap started it
		// again.
		harness.waitFor("the message's voice to end", 20000, () -> !voice.isActive());
		assertTrue(list.getAdapter().isEnabled(1));
		list.performItemClick(list.getChildAt(1), 1, 1);
		// Tapping the voiced row starts voice track 0 again.
		assertTrue(voice.isActive());
		closeSub(R.id.backlog_close);
	}
}
