package jp.evdavio.jokei3trial.cache;

import jp.evdavio.jokei3trial.common.AppUtils;

/**
 * 描写要素フレームアイテムクラス
 */
public final class LayoutItem {

	/**
	 * 左上X座標を指定する
	 */
	private final int left;

	/**
	 * 左上Y座標を指定する
	 */
	private final int top;

	/**
	 * このアイテムの描写サイズを指定する
	 */
	private final int size;

	/**
	 * キー名。要素の特定に使用する
	 */
	private final String key;

	/**
	 * 対応する画像のファイル上の名前
	 */
	private String displayName;

	/**
	 * 描写X座標オフセットを指定する
	 */
	private int offsetX;

	/**
	 * 描写Y座標オフセットを指定する
	 */
	private int offsetY;

	/**
	 * 対応する要素描写状態。初期値は Integer.MIN_VALUE
	 */
	private int state;

	/**
	 * 描写要素フレームアイテムを構築する
	 * 
	 * @param key   要素を特定するためのキー
	 * @param left  表示X座標
	 * @param top   表示Y座標
	 * @param size  描写サイズ
	 */
	public LayoutItem(String key, int left, int top, int size) {
		this.key = key;
		this.left = left;
		this.top = top;
		this.size = size;
		// Stays Integer.MIN_VALUE until setState is called.
		this.state = Integer.MIN_VALUE;
	}

	/**
	 * 要素描写を特定するキーを取得する
	 * 
	 * @return 要素を特定するキー
	 */
	public final String getKey() {
		return this.key;
	}

	/**
	 * 要素の描写状態を表す値を取得する
	 * 
	 * @return 要素の描写状態を表す値
	 */
	public final int getState() {
		return this.state;
	}

	/**
	 * 要素の描写状態を表す値を設定する
	 * 
	 * @param state 要素の描写状態を表す値
	 */
	public final void setState(int state) {
		this.state = state;
	}

	/**
	 * 描写開始位置を取得する
	 * 
	 * @return 描写開始のX座標
	 */
	public final int getLeft() {
		return this.left;
	}

	/**
	 * 描写X座標オフセットを設定する
	 * 
	 * @param x X座標オフセット値
	 */
	public final void setOffsetX(int x) {
		// Offsets are kept apart from left and top, which are fixed at construction. Only offsets,
		// state and display name can change.
		this.offsetX = x;
	}

	/**
	 * 表示Y座標を取得する
	 * 
	 * @return 表示Y座標
	 */
	public final int getTop() {
		return this.top;
	}

	/**
	 * 描写Y座標オフセットを設定する
	 * 
	 * @param y Y座標オフセット値
	 */
	public final void setOffsetY(int y) {
		this.offsetY = y;
	}

	/**
	 * 要素描写サイズを取得する
	 * 
	 * @return 要素描写サイズ
	 */
	public final int getSize() {
		return this.size;
	}

	/**
	 * X座標オフセットを取得する
	 * 
	 * @return X座標オフセット
	 */
	public final int getOffsetX() {
		return this.offsetX;
	}
	
	/**
	 * Y座標オフセットを取得する
	 * 
	 * @return Y座標オフセット
	 */
	public final int getOffsetY() {
		return this.offsetY;
	}

	/**
	 * 要素描写に実際に使う表示名を取得する
	 * 
	 * @return 要素描写に実際に使う表示名
	 */
	public final String getDisplayName() {
		// 表示名はアクセス時に初めて設定する
		if (this.displayName == null) {
			// Computed from key on first access and reused after that. The second null check
			// inside the lock keeps two threads from both computing and assigning it.
			synchronized (this) {
				if (this.displayName == null) {
					this.displayName = AppUtils.hashIfEnabled(this.key);
				}
			}
		}
		return this.displayName;
	}

}
