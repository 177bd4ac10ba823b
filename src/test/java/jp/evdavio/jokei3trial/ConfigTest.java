/*
 * Drives the config screen end to end under Robolectric through a Harness. Each test installs,
 * runs to the title script, opens Config from the menu, and changes controls in one tab's list. It
 * then closes the screen with a button or back and checks the values the game reads from
 * GameSettings and the engine. tearDown stops the harness after every test, so each test starts
 * its own game.
 */
package jp.evdavio.jokei3trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TabActivity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;

import jp.evdavio.jokei3trial.common.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The config screen, opened from the options menu at the title (ScreenController.openConfig). */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh harness.
	 */
	private final Harness harness = new Harness();

	@After
	public void tearDown() {
		harness.stop();
	}

	/** Installs (0 full, 1 minimal) and runs to the title script. */
	private void runToTitle(int install) throws Exception {
		harness.start();
		harness.install(install);
		harness.waitForScript("main.mes");
	}

	private TabHost tabs() {
		// harness.sub is non-null only while the config screen is open, as open and close wait on
		// it, so call this only in between.
		return ((TabActivity) harness.sub.get()).getTabHost();
	}

	/** Opens Config from the menu, taps the tab and returns its list. */
	private ListView open(int tab) {
		assertTrue(harness.menu("Config"));
		harness.waitFor("the config screen", 20000, () -> harness.sub != null);
		// Taps the tab's widget as a user would, then steps the harness so the tab's content is
		// laid out before its list is read.
		tabs().getTabWidget().getChildTabViewAt(tab).performClick();
		harness.step();
		return (ListView) tabs().getCurrentView().findViewById(R.id.list);
	}

	/** The list's row at the position, scrolled into view. */
	private View row(ListView list, int position) {
		// A ListView has child views only for visible rows, so the row is scrolled in and then
		// indexed from the first visible one. With rows 3 to 7 showing, position 5 is child 2.
		list.setSelection(position);
		harness.waitFor("row " + position, 5000, () -> list.getFirstVisiblePosition() <= position
				&& position <= list.getLastVisiblePosition());
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Presses one of the screen's buttons (or back, with 0) and waits until openConfig is done. */
	private void close(int button) {
		if (button == 0) {
			harness.back();
		} else {
			harness.sub.get().findViewById(button).performClick();
		}
		// Waits both for the screen to go and for openConfig's modal flag 2 to clear, so the
		// settings applied on close are in place before the asserts run.
		harness.waitFor("the config screen to close", 20000, () -> harness.sub == null
				&& !GameEngine2.getInstance().getScreenController().getModalFlags().hasFlag(2));
	}

	private static void touch(View v, int action) {
		final long t = SystemClock.uptimeMillis();
		// One event at (10, 10) in the view's coordinates, with no meta state. It is a DOWN or an
		// UP depending on action.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
	}

	private static int cellSize() {
		// Secondary variable 30 holds the message cell size that openConfig's relayout sets.
		return GameEngine2.getInstance().getGameState().secondary.get(30).getNumber();
	}

	@Test
	public void textTabTintsTheSampleAndSetsFontSizeSpeedSkipAndAuto() throws Exception {
		runToTitle(1);
		final ListView list = open(0);
		View row = row(list, 0);
		((SeekBar) row.findViewById(R.id.conf_mes_color_red_bar)).setProgress(148);
		((SeekBar) row.findViewById(R.id.conf_mes_color_alpha_bar)).setProgress(0);
		// With alpha at 0 the sample's frame still shows opaque red at (1, 1). The alpha reaches
		// only msgAlpha, after closing.
		row.findViewById(R.id.conf_mes_fontsize_large).performClick();
		final TextView sample = (TextView) row.findViewById(R.id.conf_color_sample);
		final View frame = (View) sample.getParent();
		final Bitmap shown = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
		frame.draw(new Canvas(shown));
		assertEquals(0xFFFF0000, shown.getPixel(1, 1));
		assertEquals(24f, sample.getTextSize(), 0f);
		((SeekBar) row(list, 1).findViewById(R.id.conf_mes_speed_bar)).setProgress(30);
		row = row(list, 2);
		row.findViewById(R.id.conf_skip_onButton).performClick();
		((RadioGroup) row.findViewById(R.id.radioGroup1)).check(R.id.radio1);
		row = row(list, 3);
		row.findViewById(R.id.conf_auto_onButton).performClick();
		final SeekBar auto = (SeekBar) row.findViewById(R.id.conf_mes_auto_bar);
		// Switching auto on shows its speed bar.
		assertEquals(View.VISIBLE, auto.getVisibility());
		auto.setProgress(148);
		close(R.id.conf_sys_0);
		// As the game reads them: the tint's alpha, the message cell (openConfig's relayout), the
		// reveal speed, skip of all text, and auto advance at its fastest (the 500 ms floor).
		assertEquals(0, GameSettings.msgAlpha.getValue());
		assertEquals(26, cellSize());
		assertEquals(30, GameSettings.msgShowSpeed.getValue());
		assertTrue(GameSettings.isOneMesActive());
		assertTrue(GameSettings.autoMesEnabled.isEnabled());
		assertEquals(500, GameSettings.textSpeedDelay(10));
	}

	@Test
	public void musicTabPlaysASampleWhileASliderIsHeldAndSetsVolumesAndVoices() throws Exception {
		runToTitle(0);
		final ListView list = open(1);
		final SeekBar music = (SeekBar) row(list, 0).findViewById(R.id.conf_mes_auto_bar);
		// Pressing the music slider starts track 0 as a sample, and releasing it stops the sample.
		touch(music, MotionEvent.ACTION_DOWN);
		final GameEngine2 engine = GameEngine2.getInstance();
		assertTrue(engine.getMusicTrack(0).isActive());
		music.setProgress(0);
		// Reads the track's player to check that the slider's gain reached the MediaPlayer while
		// the slider is held.
		final Object player = ReflectionHelpers.getField(engine.getMusicTrack(0), "currentPlayer");
		// Progress 0 gives volumeGain(0, 1), the same value musicGain reports after closing.
		assertEquals(GameSettings.volumeGain(0, 1), ((ShadowMediaPlayer) Shadow.extract(player)).getLeftVolume(), 0f);
		touch(music, MotionEvent.ACTION_UP);
		assertFalse(engine.getMusicTrack(0).isActive());
		row(list, 1).findViewById(R.id.conf_auto_offButton).performClick();
		row(list, 5).findViewById(R.id.conf_skip_offButton).performClick();
		// A tap on the voices' row itself, not on a switch, changes nothing.
		list.performItemClick(row(list, 6), 6, list.getItemIdAtPosition(6));
		row(list, 6).findViewById(R.id.conf_charvoice_check08).performClick();
		row(list, 7).findViewById(R.id.conf_skip_offButton).performClick();
		close(R.id.conf_sys_0);
		assertEquals(GameSettings.volumeGain(0, 1), GameSettings.musicGain(), 0f);
		assertEquals(0f, GameSettings.effectGain(), 0f);
		// Voice names' third letter picks the character: a (woman), g (man, slot 6), h (man, slot 7).
		assertFalse(GameSettings.checkVoiceFlag("v_a001"));
		assertTrue(GameSettings.checkVoiceFlag("v_g001"));
		assertFalse(GameSettings.checkVoiceFlag("v_h001"));
		assertFalse(GameSettings.clickEndEnabled.isEnabled());
	}

	@Test
	@Config(qualifiers = "w960dp-h600dp-land-mdpi")
	public void systemTabSetsEffectsAndTapsRefitsTheViewAndAsksForRestartAndFullInstall() throws Exception {
		runToTitle(1);
		assertEquals(new Rect(0, 0, 960, 600), harness.controller.get().getViewRect());
		final ListView list = open(2);
		row(list, 0).findViewById(R.id.conf_effspeed_1).performClick();
		row(list, 1).findViewById(R.id.conf_tap_offButton).performClick();
		((RadioGroup) row(list, 2).findViewById(R.id.radioGroup1)).check(R.id.radio0);
		((RadioGroup) row(list, 3).findViewById(R.id.radioGroup1)).check(R.id.radio1);
		row(list, 4).findViewById(R.id.conf_inst_check).performClick();
		harness.sub.get().findViewById(R.id.conf_sys_0).performClick();
		// OK raises two restart notices, color mode first and then install type, and each is
		// answered with the positive button.
		harness.answer("カラーモードの変更はアプリケーションの再起動後に反映されます", DialogInterface.BUTTON_POSITIVE);
		harness.answer("インストールタイプの変更はアプリケーションの再起動後に実行されます", DialogInterface.BUTTON_POSITIVE);
		// 800x480 unscaled, centred on the 960x600 screen.
		harness.waitFor("the view to refit", 5000, () -> new Rect(80, 60, 880, 540).equals(harness.controller.get().getViewRect()));
		assertEquals(1, GameSettings.effectSpeed.getValue());
		assertEquals(2, GameSettings.selOneTapEnabled.getValue());
		// Stopping and starting again is what applies the install type change.
		harness.stop();
		// The next start runs the full install: the files the minimal one left to streaming.
		harness.start();
		harness.answer("フルダウンロードに", DialogInterface.BUTTON_POSITIVE);
		// File names may be hashed on disk, so the path goes through hashIfEnabled.
		harness.waitFor("sys00.ogg", 60000, () -> new File(GameSettings.rootFilePath(AppUtils.hashIfEnabled("sys00.ogg"))).exists());
		// The change flag is cleared once the full install has run.
		assertFalse(GameSettings.installTypeChange.isEnabled());
	}

	@Test
	public void okKeepsDefaultResetsCancelAndBackRevertAndTheLastTabComesBack() throws Exception {
		runToTitle(1);
		row(open(0), 0).findViewById(R.id.conf_mes_fontsize_large).performClick();
		tabs().getTabWidget().getChildTabViewAt(2).performClick();
		close(R.id.conf_sys_0);
		// OK kept the large font as 1, and page 2 records the tab last shown, which the next open
		// brings back.
		assertEquals(1, GameSettings.msgFontSize.getValue());
		assertEquals(2, GameSettings.page.getValue());
		assertTrue(harness.menu("Config"));
		harness.waitFor("the config screen", 20000, () -> harness.sub != null);
		assertEquals(2, tabs().getCurrentTab());
		// conf_sys_1 resets the screen to defaults at once, so the font size reads 0 before
		// closing.
		harness.sub.get().findViewById(R.id.conf_sys_1).performClick();
		assertEquals(0, GameSettings.msgFontSize.getValue());
		// conf_sys_2 cancels, restoring the value from before the reset.
		close(R.id.conf_sys_2);
		assertEquals(1, GameSettings.msgFontSize.getValue());
		row(open(0), 0).findViewById(R.id.conf_mes_fontsize_normal).performClick();
		// Back also discards the switch to normal, leaving the size at 1 and the cell at 26.
		close(0);
		assertEquals(1, GameSettings.msgFontSize.getValue());
		assertEquals(26, cellSize());
	}
}
