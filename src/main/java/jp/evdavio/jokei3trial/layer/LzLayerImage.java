/*
 * Decodes a compressed 16-bit image into a format 2 Layer. The header is read in the constructor
 * and pixel rows are decoded from just after it. A mask follows dataOffset bytes later when the
 * magic marks one; otherwise the whole mask is set opaque.
 */
package jp.evdavio.jokei3trial.layer;

import android.graphics.Rect;

import java.nio.ByteBuffer;

import jp.evdavio.jokei3trial.common.LzDecode;

public final class LzLayerImage implements LayerDecoder {

	/** アルファデータを気にしたLZ圧縮のビットマップ */
	private final ByteBuffer buffer;

	private final LayerHeader header;

	@Override
	public final int getHeight() {
		return header.height;
	}

	@Override
	public final int getWidth() {
		return header.width;
	}

	public LzLayerImage(ByteBuffer buffer) {
		// A buffer shorter than the 16-byte header leaves buffer and header null.
		if (16 <= buffer.limit()) {
			this.buffer = buffer;
			header = new LayerHeader(this.buffer);
		} else {
			this.buffer = null;
			header = null;
		}
	}

	@Override
	public final void decode(Layer target, Rect clipRect) {
		final LayerHeader header = this.header;
		final short width = header.width;
		final short height = header.height;
		// Whatever clipRect held is overwritten with the full image size.
		if (clipRect == null) {
			clipRect = new Rect(0, 0, width, height);
		} else {
			clipRect.set(0, 0, width, height);
		}
		clipRect.offset(0, 0);
		final int dataPosition = buffer.position();
		final short[] pixels16 = target.getHighColorPixels();
		final int dataOffset = header.dataOffset;
		// Rows are written bottom-up: decoding starts at the last row and steps back one row per
		// line. Width 800 and height 480 give offset 766400 and a step of -1600.
		final int rgbOffset = target.getHighColorRowOffset(height + 0 - 1);
		final int rgbAdvance = -target.getHighColorByteSize();
		LzDecode.decodeLayer16(buffer, dataPosition, dataOffset, pixels16, rgbOffset, rgbAdvance, width, height);
		final int maskPosition = dataPosition + dataOffset;
		// マスクデータを持つ形式
		if (header.magic == 1295397185) {
			final byte[] maskBuffer = target.getHighColorMask();
			final int maskOffset = header.maskOffset;
			final int alphaOffset = target.getMaskRowOffset(height + 0 - 1);
			final int alphaAdvance = -target.getMaskSize();
			LzDecode.decodeLayer8(buffer, maskPosition, maskOffset, maskBuffer, alphaOffset, alphaAdvance, width, height);
		} else {
			target.maskSetRect(0, 0, width, height, 255);
		}
	}

}
