/*
 * Pixel buffer held either as 32-bit ints (format 1) or as 16-bit pixels plus an 8-bit mask
 * (format 2); native methods do the drawing and compositing. Each drawing call checks its target
 * rectangle with isValidRect, and two-layer calls also check the source rectangle. A failed check
 * means nothing happens and no error is raised. Several calls take shortcuts on alpha or blend
 * value: zero does nothing, and full switches to the plain paint or copy. The class fails to load
 * if native setup returns false.
 */
package jp.evdavio.jokei3trial.layer;

import jp.evdavio.jokei3trial.DialogUtil;

/**
 * ビットマップ形式のデータを保持
 */
public final class Layer {

	static {
		// A false result throws during class initialization, so no Layer can be used.
		if (!nativeInitClass()) {
			throw new RuntimeException(Layer.class.getName() + "\ninitialize error");
		}
	}

	private static native boolean nativeInitClass();

	private int width;

	private int height;

	/** 32bit */
	private int[] fullColorPixels;

	/** 16bit */
	private short[] highColorPixels;

	/** 8bit(Alpha) */
	private byte[] highColorMask;

	/** 0: 未確保, 1: 32bit, 2: 16bit + マスク */
	private int format;

	private static native void nativeCopyAlphaBuffer(final byte[] dst, int length, final int[] image);

	private static native void nativeSetAlphaBuffer(final int[] image, int length, final byte[] buffer);

	public final native void nativeMaskSetBinaryTrans(int l, int t, int width, int height, byte[] saved,
			byte[] rule, int lower, float level, float spread, float step, boolean invert);

	public Layer() {
	}

	public Layer(int width, int height, int format) {
		create(width, height, format);
	}

	/**
	 * Format 1 row stride in bytes, four per pixel: width 800 gives 3200.
	 */
	public final int getByteSize() {
		return width * 4;
	}

	/**
	 * Format 2 row stride in bytes, two per pixel.
	 */
	public final int getHighColorByteSize() {
		return width * 2;
	}

	/**
	 * Start of a mask row, one byte per pixel: width 800 and row 479 give 383200.
	 */
	public final int getMaskRowOffset(int row) {
		return (width * row + 0) * 1;
	}

	/**
	 * Needs a positive size, an allocated buffer and the rectangle fully inside, with edges
	 * included. With width 800, l 700 and w 100 pass, but w 101 fails.
	 */
	private boolean isValidRect(int l, int t, int w, int h) {
		return w > 0 && h > 0 && isAllocated() && l >= 0 && t >= 0 && getWidth() >= l + w && getHeight() >= t + h;
	}

	public final int getMaskSize() {
		return width * 1;
	}

	/**
	 * Byte offset of a format 2 row: width 800 and row 479 give 766400.
	 */
	public final int getHighColorRowOffset(int row) {
		return (width * row + 0) * 2;
	}

	/**
	 * Returns a byte offset, not an int array index: width 800 at (3,2) gives (1600+3)*4 = 6412.
	 */
	public final int getFullColorIndex(int x, int y) {
		return (width * y + x) * 4;
	}

	private native void nativeMask(int l, int t, int width, int height, Layer src, int srcLeft, int srcTop);

	private native void nativeBlendMask(int l, int t, int width, int height, Layer src, int srcLeft, int srcTop, int value);

	private native void nativePaint(int x, int y, int width, int height, int color, boolean overwrite);

	private native void nativeLayerPaint(int l, int t, int width, int height, int color);

	private native void nativeHalf(int l, int t, int width, int height);

	private native void nativeFilter(int l, int t, int width, int height, int color);

	private native void nativeCopy(int l, int t, int width, int height, Layer src, int srcLeft, int srcTop,
			boolean overwrite);

	private native void nativeBlend(int l, int t, int width, int height, Layer src, int srcLeft, int srcTop, int alpha);

	private native void nativeLayer(int l, int t, int width, int height, Layer src, int srcLeft, int srcTop);

	private native void nativeLayerBlend(int l, int t, int width, int height, Layer src, int srcLeft, int srcTop, int value);

	private native void nativeTrans(int l, int t, int width, int height, Layer src, int srcLeft, int srcTop, int color);

	private native void nativeMaskSet(int l, int t, int width, int height, int value);

	private native void nativeClear(int l, int t, int width, int height);

	/**
	 * メモリ確保と初期化が行われる
	 */
	public final void create(int width, int height, int format) {
		// Previous buffers are dropped first, so an unsupported format leaves the layer
		// unallocated after the error dialog. Width, height and format are set only on success,
		// and the new arrays start as zeros.
		release();
		String.format("%d-%d=%d%n", width, height, width * height * 4);
		switch (format) {
		default:
			DialogUtil.showError("Layer#create%nUnsupported pixel format - %d", format);
			return;
		case 1:
			fullColorPixels = new int[width * height];
			break;
		case 2:
			highColorPixels = new short[width * height];
			highColorMask = new byte[width * height];
			break;
		}
		this.width = width;
		this.height = height;
		this.format = format;
	}

	public final void clearRect(int l, int t, int width, int height) {
		if (isValidRect(l, t, width, height)) {
			nativeClear(l, t, width, height);
		}
	}

	public final void paintRect(int l, int t, int width, int height, int color) {
		// Colour 0 clears instead of painting.
		if (color == 0) {
			clearRect(l, t, width, height);
			return;
		}
		if (isValidRect(l, t, width, height)) {
			nativePaint(l, t, width, height, color, true);
		}
	}

	public final void maskSetRect(int l, int t, int width, int height, int value) {
		if (width <= 0 || height <= 0) {
			return;
		}
		// Clamps to 0..255, so 300 becomes 255 and -5 becomes 0.
		if (value > 255) {
			value = 255;
		} else {
			if (value < 0) {
				value = 0;
			}
		}
		if (isValidRect(l, t, width, height)) {
			nativeMaskSet(l, t, width, height, value);
		}
	}

	public final void paintRectOptional(int l, int t, int width, int height, int color, boolean overwrite) {
		// With overwrite true the call goes through paintRect, so colour 0 clears; with false it
		// paints without overwrite and 0 is not special.
		if (overwrite) {
			paintRect(l, t, width, height, color);
		} else {
			if (isValidRect(l, t, width, height)) {
				nativePaint(l, t, width, height, color, false);
			}
		}
	}

	public final int getFormat() {
		return format;
	}

	public final void halveRect(int l, int t, int width, int height) {
		if (isValidRect(l, t, width, height)) {
			nativeHalf(l, t, width, height);
		}
	}

	public final void filterRect(int l, int t, int width, int height, int color) {
		// The unsigned shift keeps alpha in 0..255. 0x80FF0000 gives 128 and takes the native
		// filter, 0 does nothing, and 255 paints without overwrite.
		int alpha = (0xFF000000 & color) >>> 24;
		if (alpha == 0) {
			return;
		}
		if (alpha == 255) {
			paintRectOptional(l, t, width, height, color, false);
			return;
		}
		if (isValidRect(l, t, width, height)) {
			nativeFilter(l, t, width, height, color);
		}
	}

	public final void copyFrom(int l, int t, int width, int height, Layer src, int srcLeft, int srcTop) {
		// The source is checked at its own origin with the same size; if either check fails,
		// nothing is copied.
		if (isValidRect(l, t, width, height) && src.isValidRect(srcLeft, srcTop, width, height)) {
			nativeCopy(l, t, width, height, src, srcLeft, srcTop, true);
		}
	}

	public final void maskFrom(int l, int t, int width, int height, Layer src, int srcLeft, int srcTop) {
		if (isValidRect(l, t, width, height) && src.isValidRect(srcLeft, srcTop, width, height)) {
			nativeMask(l, t, width, height, src, srcLeft, srcTop);
		}
	}

	public final void maskFromOptional(int l, int t, int width, int height, Layer src, int srcLeft, int srcTop, int value) {
		if (isValidRect(l, t, width, height) && src.isValidRect(srcLeft, srcTop, width, height)) {
			// The rectangles are checked before value. A value of 0 or below does nothing, 255 or
			// above is a plain mask, and anything between is blended.
			if (value <= 0) {
				return;
			}
			if (value >= 255) {
				nativeMask(l, t, width, height, src, srcLeft, srcTop);
			} else {
				nativeBlendMask(l, t, width, height, src, srcLeft, srcTop, value);
			}
		}
	}

	public final void layerPaintRect(int l, int t, int width, int height, int color) {
		// Same alpha test as filterRect, but full alpha paints with overwrite through paintRect.
		int alpha = (0xFF000000 & color) >>> 24;
		if (alpha == 0) {
			return;
		}
		if (alpha == 255) {
			paintRect(l, t, width, height, color);
			return;
		}
		if (isValidRect(l, t, width, height)) {
			nativeLayerPaint(l, t, width, height, color);
		}
	}

	public final void layerFrom(int l, int t, int width, int height, Layer src, int srcLeft, int srcTop) {
		if (isValidRect(l, t, width, height) && src.isValidRect(srcLeft, srcTop, width, height)) {
			nativeLayer(l, t, width, height, src, srcLeft, srcTop);
		}
	}

	public final void transFrom(int l, int t, int width, int height, Layer src, int srcLeft, int srcTop, int color) {
		if (isValidRect(l, t, width, height) && src.isValidRect(srcLeft, srcTop, width, height)) {
			nativeTrans(l, t, width, height, src, srcLeft, srcTop, color);
		}
	}

	public final void layerBlendFrom(int l, int t, int width, int height, Layer src, int srcLeft, int srcTop, int value) {
		// A value of 0 or below does nothing and 255 or above becomes layerFrom; values between
		// blend natively.
		if (value <= 0) {
			return;
		}
		if (value >= 255) {
			layerFrom(l, t, width, height, src, srcLeft, srcTop);
			return;
		}
		if (isValidRect(l, t, width, height) && src.isValidRect(srcLeft, srcTop, width, height)) {
			nativeLayerBlend(l, t, width, height, src, srcLeft, srcTop, value);
		}
	}

	public final void setAlphaBytes(byte[] alpha) {
		// Format 1 hands the bytes to the native alpha setter. Format 2 copies them into the mask,
		// so alpha must not be longer than width*height. Format 0 is ignored.
		if (format == 1) {
			nativeSetAlphaBuffer(fullColorPixels, fullColorPixels.length, alpha);
		} else if (format == 2) {
			System.arraycopy(alpha, 0, highColorMask, 0, alpha.length);
		}
	}

	/**
	 * メモリを解放する
	 */
	public final void release() {
		// Leaves the layer unallocated, so every rectangle check fails until create runs again.
		fullColorPixels = null;
		highColorPixels = null;
		highColorMask = null;
		height = (width = 0);
		format = 0;
	}

	public final void copyFromOptional(int l, int t, int w, int h, Layer src, int srcLeft, int srcTop, boolean full) {
		// full true means copyFrom, which copies with overwrite; false copies natively with
		// overwrite off.
		if (full) {
			copyFrom(l, t, w, h, src, srcLeft, srcTop);
			return;
		}
		if (isValidRect(l, t, w, h) && src.isValidRect(srcLeft, srcTop, w, h)) {
			nativeCopy(l, t, w, h, src, srcLeft, srcTop, full);
		}
	}

	public final void blendFrom(int l, int t, int w, int h, Layer src, int srcLeft, int srcTop, int value) {
		if (value <= 0) {
			return;
		}
		if (isValidRect(l, t, w, h) && src.isValidRect(srcLeft, srcTop, w, h)) {
			// A full value copies with overwrite off, the same as copyFromOptional with full
			// false.
			if (value >= 255) {
				nativeCopy(l, t, w, h, src, srcLeft, srcTop, false);
				return;
			}
			nativeBlend(l, t, w, h, src, srcLeft, srcTop, value);
		}
	}

	/**
	 * @return バイト列に変換
	 */
	public final byte[] copyAlphaBytes() {
		byte[] dst = null;
		// Format 1 fills a new array natively, one byte per pixel. Format 2 returns a clone of the
		// mask, so edits to it do not reach the layer. Any other format returns null.
		if (format == 1) {
			dst = new byte[fullColorPixels.length];
			nativeCopyAlphaBuffer(dst, dst.length, fullColorPixels);
		} else {
			if (format != 2) {
				return null;
			}
			dst = highColorMask.clone();
		}
		return dst;
	}

	public final void applyBinaryTrans(int l, int t, int w, int h, byte[] saved, byte[] rule, float level, float spread, float step,
			boolean invert) {
		// Besides the rectangle check, the rectangle must end at or above row 480, and the value
		// 800 is passed as lower.
		if (isValidRect(l, t, w, h) && t + h <= 480) {
			nativeMaskSetBinaryTrans(l, t, w, h, saved, rule, 800, level, spread, step, invert);
		}
	}

	public final byte[] getHighColorMask() {
		// Returns the layer's own array, so writes to it change the layer; it is null unless
		// format is 2.
		return highColorMask;
	}

	/**
	 * @return the pixels
	 */
	public final int[] getFullColorPixels() {
		// Returns the layer's own array, which is null unless format is 1.
		return fullColorPixels;
	}

	/**
	 * @return the pixels
	 */
	public final short[] getHighColorPixels() {
		return highColorPixels;
	}

	/**
	 * @return the height
	 */
	public final int getHeight() {
		return height;
	}

	/**
	 * @return メモリ確保済みか
	 */
	public final boolean isAllocated() {
		return format != 0;
	}

	/**
	 * @return the width
	 */
	public final int getWidth() {
		return width;
	}

}
