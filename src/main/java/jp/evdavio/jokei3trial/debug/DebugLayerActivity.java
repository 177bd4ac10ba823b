/*
 * Debug screen that shows one LayerManager layer at a time, as a bitmap made from its 32-bit
 * pixels. A horizontal fling steps the layer index, scrolling pans the image and a double tap
 * mirrors it. A long press redraws layer 0 and then the current layer. While resumed, the screen
 * registers itself with the game activity as the current activity, and it unregisters on pause.
 */
package jp.evdavio.jokei3trial.debug;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.evdavio.jokei3trial.GameEngine;
import jp.evdavio.jokei3trial.layer.Layer;
import jp.evdavio.jokei3trial.layer.LayerManager;

public final class DebugLayerActivity extends Activity implements GestureDetector.OnDoubleTapListener,
		GestureDetector.OnGestureListener {

	private static ArrayList instances;

	static {
		instances = new ArrayList();
	}

	private GestureDetector gestureDetector;

	private ImageView imageView;

	private int currentLayer;

	private PlaceholderDrawable placeholder;

	private boolean flipped;

	private boolean previewing;

	private final Point offset;

	/**
	 * Shows the placeholder and returns false if the layer is missing or has no 32-bit pixels, as
	 * with a format 2 layer. Otherwise it builds a new ARGB_8888 bitmap on each call.
	 */
	private synchronized boolean refresh() {
		Layer layer = LayerManager.getInstance().getLayer(currentLayer);
		if (layer == null || layer.getFullColorPixels() == null) {
			imageView.setImageDrawable(placeholder);
			return false;
		}
		imageView.setImageBitmap(Bitmap.createBitmap(layer.getFullColorPixels(), layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888));
		return true;
	}

	public DebugLayerActivity() {
		offset = new Point();
	}

	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GameEngine.getInstance().getActivity().setCurrentActivity(this);

		// The volume keys adjust music.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The window feature must be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Scrolling pans the drawn layer by offset, and a double tap mirrors it.
		imageView = new ImageView(this) {
			@Override
			protected void onDraw(Canvas canvas) {
				// Translating by the negated scroll total makes the image follow the finger; the
				// mirror is then applied around the view's horizontal centre.
				canvas.translate(-offset.x, -offset.y);
				if (flipped) {
					canvas.scale(-1, 1, getWidth() / 2f, 0);
				}
				super.onDraw(canvas);
			}
		};
		setContentView(imageView);
		gestureDetector = new GestureDetector(this, this);
		placeholder = new PlaceholderDrawable();
		refresh();
	}

	/**
	 * Drops the drawable and other references when the screen is destroyed.
	 */
	protected final void onDestroy() {
		if (imageView != null) {
			imageView.setImageDrawable(null);
			imageView = null;
		}
		super.onDestroy();
		gestureDetector = null;
		placeholder = null;
	}

	public final boolean onDoubleTap(MotionEvent e) {
		flipped = !flipped;
		imageView.invalidate();
		return true;
	}

	public final boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	public final boolean onDown(MotionEvent e) {
		return false;
	}

	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Ignores flings that are mostly vertical (X speed below 0.6 of Y speed) or slower than 10
		// on X. With vx=-500 and vy=300, 500 exceeds both 180 and 10, and vx is negative, so the
		// next index is shown. The index has no bounds here.
		if (Math.abs(velocityX) < Math.abs(velocityY) * 0.6F || Math.abs(velocityX) < 10) {
			return true;
		}
		if (velocityX < 0.0F) {
			currentLayer++;
		} else {
			currentLayer--;
		}
		refresh();
		return true;
	}

	public final void onLongPress(MotionEvent e) {
		previewing = !previewing;
		// Redraws layer 0 and then the saved layer in one call; previewing and currentLayer both
		// end as they started.
		int savedLayer = currentLayer;
		currentLayer = 0;
		refresh();
		previewing = !previewing;
		currentLayer = savedLayer;
		refresh();
	}

	protected final void onPause() {
		super.onPause();
		GameEngine.getInstance().getActivity().clearCurrentActivity(this);
	}

	protected final void onResume() {
		super.onResume();
		GameEngine.getInstance().getActivity().setCurrentActivity(this);
	}

	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// The distances are the movement since the previous scroll event, truncated to int before
		// they are added.
		offset.x += (int) distanceX;
		offset.y += (int) distanceY;
		imageView.invalidate();
		return true;
	}

	public final void onShowPress(MotionEvent e) {
	}

	public final boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	public final boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public final boolean onTouchEvent(MotionEvent event) {
		// Gestures the detector consumes end here; the rest go to the default handling.
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}
}
