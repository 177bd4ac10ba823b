package jp.evdavio.jokei3trial;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's display under Robolectric: a SurfaceView's holder whose surface is a
 * bitmap of the view's size, so what the game view shows can be read back. The surface is created
 * and sized (the holder's callbacks) when the host lays the view out (layout()).
 */
@Implements(SurfaceView.class)
public class DeviceSurface extends ShadowSurfaceView {
	private final Holder holder = new Holder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** What the surface shows now, or null before the view has a size. */
	public Bitmap getBitmap() {
		return holder.bitmap;
	}

	/** Creates or resizes the surface to the view's laid-out size, calling the holder's callbacks. */
	public void layout(SurfaceView view) {
		final int w = view.getWidth();
		final int h = view.getHeight();
		if (w > 0 && h > 0 && (holder.bitmap == null || holder.bitmap.getWidth() != w || holder.bitmap.getHeight() != h)) {
			final boolean created = holder.bitmap == null;
			holder.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			for (SurfaceHolder.Callback c : new ArrayList<>(holder.callbacks)) {
				if (created) {
					c.surfaceCreated(holder);
				}
				c.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
			}
		}
	}

	static final class Holder implements SurfaceHolder {
		final List<Callback> callbacks = new ArrayList<>();
		final Surface surface = new Surface() {
			@Override public boolean isValid() { return true; }
		};
		volatile Bitmap bitmap;

		@Override public void addCallback(Callback callback) { callbacks.add(callback); }
		@Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
		@Override public Canvas lockCanvas() { return lockCanvas(null); }

		@Override
		public Canvas lockCanvas(Rect dirty) {
			final Bitmap b = bitmap;
			if (b == null) {
				return null;
			}
			final Canvas canvas = new Canvas(b);
			if (dirty != null) {
				canvas.clipRect(dirty);
			}
			return canvas;
		}

		@Override public void unlockCanvasAndPost(Canvas canvas) { }
		@Override public Rect getSurfaceFrame() { return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
		@Override public Surface getSurface() { return bitmap == null ? null : surface; }
	}
}
