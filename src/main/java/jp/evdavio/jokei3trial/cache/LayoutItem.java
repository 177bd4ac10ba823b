package jp.evdavio.jokei3trial.cache;

import jp.evdavio.jokei3trial.common.AppUtils;

/**
 * ストリームダウンロードするファイルのエントリクラス
 */
public final class LayoutItem {

	/**
	 * ファイルの種類（データリストの種類番号）
	 */
	private final int type;

	/**
	 * エントリを持つキューの番号
	 */
	private final int queueIndex;

	/**
	 * ファイルを使うスクリプト上の位置
	 */
	private final int offset;

	/**
	 * キー名。要素の特定に使用する
	 */
	private final String key;

	/**
	 * 対応するデータのファイル上の名前
	 */
	private String fileName;

	/**
	 * ダウンロード状態（0:待機 1:取得中 2:完了 3:失敗）
	 */
	private int status;

	/**
	 * 失敗時のステータスコード
	 */
	private int errorCode;

	/**
	 * ダウンロードしたファイルのバージョン。初期値は Integer.MIN_VALUE
	 */
	private int version;

	/**
	 * ファイルのエントリを構築する
	 * 
	 * @param key         要素を特定するためのキー
	 * @param type        ファイルの種類
	 * @param queueIndex  キューの番号
	 * @param offset      ファイルを使うスクリプト上の位置
	 */
	public LayoutItem(String key, int type, int queueIndex, int offset) {
		this.key = key;
		this.type = type;
		this.queueIndex = queueIndex;
		this.offset = offset;
		// Stays Integer.MIN_VALUE until setVersion is called.
		this.version = Integer.MIN_VALUE;
	}

	/**
	 * 要素を特定するキーを取得する
	 * 
	 * @return 要素を特定するキー
	 */
	public final String getKey() {
		return this.key;
	}

	/**
	 * ファイルのバージョンを取得する
	 * 
	 * @return ファイルのバージョン
	 */
	public final int getVersion() {
		return this.version;
	}

	/**
	 * ファイルのバージョンを設定する
	 * 
	 * @param version ファイルのバージョン
	 */
	public final void setVersion(int version) {
		this.version = version;
	}

	/**
	 * ファイルの種類を取得する
	 * 
	 * @return ファイルの種類
	 */
	public final int getType() {
		return this.type;
	}

	/**
	 * ダウンロード状態を設定する
	 * 
	 * @param status ダウンロード状態
	 */
	public final void setStatus(int status) {
		// Type, queue index and offset are fixed at construction. Only status, error code,
		// version and file name can change.
		this.status = status;
	}

	/**
	 * キューの番号を取得する
	 * 
	 * @return キューの番号
	 */
	public final int getQueueIndex() {
		return this.queueIndex;
	}

	/**
	 * 失敗時のステータスコードを設定する
	 * 
	 * @param errorCode ステータスコード
	 */
	public final void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * ファイルを使うスクリプト上の位置を取得する
	 * 
	 * @return スクリプト上の位置
	 */
	public final int getOffset() {
		return this.offset;
	}

	/**
	 * ダウンロード状態を取得する
	 * 
	 * @return ダウンロード状態
	 */
	public final int getStatus() {
		return this.status;
	}
	
	/**
	 * 失敗時のステータスコードを取得する
	 * 
	 * @return ステータスコード
	 */
	public final int getErrorCode() {
		return this.errorCode;
	}

	/**
	 * ダウンロードとローカルで実際に使うファイル名を取得する
	 * 
	 * @return ダウンロードとローカルで実際に使うファイル名
	 */
	public final String getFileName() {
		// ファイル名はアクセス時に初めて設定する
		if (this.fileName == null) {
			// Computed from key on first access and reused after that. The second null check
			// inside the lock keeps two threads from both computing and assigning it.
			synchronized (this) {
				if (this.fileName == null) {
					this.fileName = AppUtils.hashIfEnabled(this.key);
				}
			}
		}
		return this.fileName;
	}

}
