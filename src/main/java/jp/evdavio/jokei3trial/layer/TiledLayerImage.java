/*
 * Decodes a 32-bit image into a format 1 Layer, only inside the header bounds, and on request
 * fills the rest with one colour. Here the bits of dataOffset act as flags. Pixel data is read
 * from the buffer position left after the header.
 */
package jp.evdavio.jokei3trial.layer;

import android.graphics.Rect;

import java.nio.ByteBuffer;

import jp.evdavio.jokei3trial.common.LzDecode;

// 描画範囲付きの32bitビットマップ
public final class TiledLayerImage implements LayerDecoder {

	private final ByteBuffer buffer;

	private final TiledLayerHeader header;

	@Override
	public final int getWidth() {
		return header.width;
	}

	@Override
	public final int getHeight() {
		return header.height;
	}

	public TiledLayerImage(ByteBuffer buffer) {
		if (32 <= buffer.limit()) {
			this.buffer = buffer;
			header = new TiledLayerHeader(this.buffer);
		} else {
			this.buffer = null;
			header = null;
		}
	}

	@Override
	public final void decode(Layer layer, Rect dst) {
		final TiledLayerHeader header = this.header;
		final int dataOffset = header.dataOffset;
		if (dst == null) {
			dst = new Rect(header.bounds);
		} else {
			dst.set(header.bounds);
		}
		final Rect clip = dst;
		clip.offset(0, 0);
		final int width = clip.width();
		final int height = clip.height();
		// RGB
		if (width > 0 && height > 0) {
			final int[] dstPixels = layer.getFullColorPixels();
			// Decoding starts at the bottom row of the bounds and moves up one row, width*4 bytes,
			// per line.
			final int rgbIndex = layer.getFullColorIndex(clip.left, clip.top + height - 1);
			final int rgbAdvance = -layer.getByteSize();
			// Bit 30 picks the 24-bit decoder and passes it the low byte; otherwise the 32-bit
			// decoder is used.
			if (((0x40000000 & dataOffset)) != 0x00000000) {
				// 下位8ビットを追加の引数として渡す
				LzDecode.decodeLayer24(buffer, dstPixels, rgbIndex, rgbAdvance, width, height, dataOffset & 0x000000FF);
			} else {
				LzDecode.decodeLayer32(buffer, dstPixels, rgbIndex, rgbAdvance, width, height);
			}
		}
		// With bit 31 set, maskOffset becomes the fill colour for the four strips around the
		// bounds, and 0 clears them. For 800x480 with bounds (100,50,700,430) the strips are: top
		// 800x50, bottom 800x50 at y 430, left 100x380, and right 100x380 at x 700. Zero-sized
		// strips fail the rectangle check and are skipped.
		if (((0x80000000 & dataOffset)) != 0x00000000) {
			// 範囲外を塗りつぶす
			final int alphaOffset = header.maskOffset;
			int alpha = alphaOffset;
			final short width0 = header.width;
			final short height0 = header.height;
			final Rect bounds = header.bounds;
			if (bounds.height() > 0 && bounds.width() > 0) {
				// 上
				layer.paintRect(0, 0, width0, bounds.top, alpha);
				// 下
				layer.paintRect(0, bounds.bottom + 0, width0, height0 - bounds.bottom, alpha);
				// 左右は高さは中央の矩形の大きさ、左右に対称
				// 左
				layer.paintRect(0, bounds.top + 0, bounds.left, bounds.height(), alpha);
				// 右
				layer.paintRect(bounds.right + 0, bounds.top + 0, width0 - bounds.right, bounds.height(), alpha);
			} else {
				layer.paintRect(0, 0, width0, height0, alpha);
			}
		}
	}

}
