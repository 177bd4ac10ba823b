/*
 * Reads a 32-byte header from the buffer's position. It holds the same 16 fields as the plain
 * header, then four ints giving the left, top, right and bottom of the drawn area, kept as a Rect.
 */
package jp.evdavio.jokei3trial.layer;

import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * 範囲付きレイヤーのヘッダ
 */
final class TiledLayerHeader {

	final int magic;

	final short width;

	final short height;

	final int dataOffset;

	final int maskOffset;

	final Rect bounds;

	public TiledLayerHeader(ByteBuffer buffer) {
		magic = buffer.getInt();
		width = buffer.getShort();
		height = buffer.getShort();
		dataOffset = buffer.getInt();
		maskOffset = buffer.getInt();
		int left = buffer.getInt();
		int top = buffer.getInt();
		int right = buffer.getInt();
		int bottom = buffer.getInt();
		bounds = new Rect(left, top, right, bottom);
	}

}
