/*
 * Fixed-size bit set stored most significant bit first in a byte array. Out-of-range set and check
 * calls show an error dialog instead of throwing.
 */
package jp.evdavio.jokei3trial.audio;

import java.util.Arrays;

import jp.evdavio.jokei3trial.DialogUtil;

public final class BitMask {
	private byte[] bits;
	
	private int byteCount() {
		return bits == null ? 0 : bits.length;
	}
	
	public final void release() {
		bits = null;
	}
	
	public final void allocate(int bitCount) {
		// Rounds up to whole bytes: 10 bits gives (10 + 7) / 8 = 2 bytes.
		bits = new byte[(bitCount + 7) / 8];
	}
	
	public final void clearAll() {
		Arrays.fill(bits, (byte)0);
	}
	
	public final void setBit(int index) {
		int byteIndex = index / 8;
		// Bit 0 is the high bit of byte 0: index 10 gives byte 1 and mask 0x80 >> 2 = 0x20.
		byte mask = (byte) (0x80 >> index % 8);
		// Also covers the released state, where byteCount() is 0.
		if (byteCount() <= byteIndex) {
			DialogUtil.showError("既読バッファを超えて登録しようとしています");
			return;
		}
		bits[byteIndex] |= mask;
	}
	
	public final byte[] getBits() {
		return bits;
	}
	
	public final boolean isBitSet(int index) {
		int byteIndex = index / 8;
		byte mask = (byte) (0x80 >> index % 8);
		if (byteCount() <= byteIndex) {
			DialogUtil.showError("既読バッファを超えてチェックしようとしています");
			return false;
		}
		return (bits[byteIndex] & mask) != 0;
	}
	
	public final boolean isEmpty() {
		return bits == null || bits.length == 0;
	}
}
