/*
 * Int bit set whose writes are synchronized while reads are not; hasFlag is true if any bit of the
 * key is set.
 */
package jp.evdavio.jokei3trial.common;

public final class BitFlags {

	private int flags;

	public BitFlags() {
	}

	/**
	 * Starts with only bit 1<<2, value 4, set.
	 */
	public BitFlags(byte init) {
		flags = (1 << 2);
	}

	public final int getFlags() {
		return flags;
	}

	/**
	 * 指定したフラグが設定されているか調べる
	 */
	public final boolean hasFlag(int key) {
		return (flags & key) != 0;
	}

	/**
	 * 指定したフラグをセットする
	 */
	public final synchronized void setFlag(int key) {
		flags |= key;
	}

	/**
	 * 指定したフラグを解除する
	 */
	public final synchronized void clearFlag(int key) {
		flags &= ~key;
	}
}
