/*
 * Reads a 16-byte header from the buffer's position in the buffer's byte order: int magic, two
 * shorts for size and two int offsets. Reading advances the buffer position past the header.
 */
package jp.evdavio.jokei3trial.layer;

import java.nio.ByteBuffer;

/**
 * アルファ値 * LZ圧縮に使用されるレイヤーヘッダ
 */
final class LayerHeader {

	final int magic;

	final short width;

	final short height;

	final int dataOffset;

	final int maskOffset;

	public LayerHeader(ByteBuffer buffer) {
		magic = buffer.getInt();
		width = buffer.getShort();
		height = buffer.getShort();
		dataOffset = buffer.getInt();
		maskOffset = buffer.getInt();
	}

}
