/*
 * Opens the debug layer viewer over a running game and checks that it shows a game layer and moves
 * between layers on a fling. The game is installed and left at the title until layer 2 holds the
 * title parts. The viewer is then built, and its image view's pixels are compared with the layer's
 * own pixels after two flings.
 */
package jp.evdavio.jokei3trial.debug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Arrays;

import jp.evdavio.jokei3trial.Harness;
import jp.evdavio.jokei3trial.layer.LayerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugLayerActivityTest {
	private final Harness harness = new Harness();

	@After
	public void tearDown() {
		harness.stop();
	}

	/** The pixels the viewer's image view shows. */
	private static int[] shown(Activity viewer) {
		final ImageView view = (ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		// The image view is the content's first child, and its bitmap is read whole, row by row.
		final Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		final int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return pixels;
	}

	/** A right-to-left fling across the viewer. */
	private static void flingLeft(Activity viewer) {
		// The down, move and up events at t, t + 10 and t + 20 move left by 200 px each, fast
		// enough to count as a fling.
		final long t = SystemClock.uptimeMillis();
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 240, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 400, 240, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 240, 0));
	}

	@Test
	public void showsTheRunningGamesLayerAndAFlingShowsTheNext() throws Exception {
		harness.start();
		harness.install(0);
		// start.mes makes layers 1..5, then main.mes's title loads its parts into layer 2.
		harness.waitForScript("main.mes");
		harness.waitFor("title parts in layer 2", 20000, () ->
				Arrays.stream(LayerManager.getInstance().getLayer(2).getFullColorPixels()).anyMatch(p -> p != 0));
		final Activity viewer = Robolectric.buildActivity(DebugLayerActivity.class).setup().get();
		// One pixel for each of the 800x480 screen pixels.
		assertEquals(800 * 480, shown(viewer).length);
		flingLeft(viewer);
		flingLeft(viewer);
		// After two left flings the viewer shows exactly layer 2's full-colour pixels.
		assertArrayEquals(LayerManager.getInstance().getLayer(2).getFullColorPixels(), shown(viewer));
	}
}
