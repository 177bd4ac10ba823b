/*
 * Unsynchronized int bit set. reset zeroes every bit, setFlag ORs bits in and clearFlag masks them
 * out. hasFlag is true when any bit of the key is on, so key 3 matches if bit 0 or bit 1 is set.
 */
package jp.evdavio.jokei3trial.common;

/**
 * 状態を保持するフラグ
 * 
 */
public final class FlagState {

	/** 状態 */
	private int flags;

	/** 状態を初期化する */
	public final void reset() {
		flags = 0;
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
	public final void setFlag(int key) {
		flags |= key;
	}

	/**
	 * フラグが一つもセットされていないか調べる
	 */
	public final boolean isEmpty() {
		return flags == 0;
	}

	/**
	 * 指定したフラグを解除する
	 */
	public final void clearFlag(int key) {
		flags &= ~key;
	}
}
