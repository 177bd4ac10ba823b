package jp.evdavio.jokei3trial.cache;

import java.io.Serializable;

/**
 * ダウンロードファイルのエントリ
 */
public final class FileEntry implements Serializable {

	/**
	 * インストールするファイル名
	 */
	private String name;

	/**
	 * インストールするファイルのバージョン。0のときバージョン指定なし。
	 */
	private int version;

	/**
	 * チェック対象であるかどうかを表す。
	 */
	private transient boolean checked;

	/**
	 * ダウンロードの完了を表す
	 */
	private transient boolean done;

	/**
	 * Only name and version are serialized.
	 */
	private FileEntry() {
	}

	/**
	 * ファイルエントリを表すコンストラクタ
	 * @param name ファイル名
	 * @param version バージョン
	 */
	public FileEntry(String name, int version) {
		this.name = name;
		this.version = version;
	}

	/**
	 * ファイル名を取得する
	 * 
	 * @return ファイル名
	 */
	public final String getName() {
		return name;
	}

	/**
	 * ファイルのチェック対象を変更する
	 * 
	 * @param checked チェック対象かどうかを表すフラグ
	 */
	public final void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * ファイルのバージョンを取得する
	 * 
	 * @return ファイルのバージョン
	 */
	public final int getVersion() {
		return version;
	}

	/**
	 * チェック対象であるかどうかを取得する
	 * 
	 * @return チェック対象の場合true
	 */
	public final boolean isChecked() {
		return checked;
	}

	/**
	 * ダウンロードが完了しているかどうかを取得する
	 * 
	 * @return ダウンロードが完了している場合true
	 */
	public final boolean isDone() {
		return done;
	}

	/**
	 * ダウンロードを完了する
	 */
	public final void markDone() {
		// One-way: no method clears done.
		done = true;
	}

}
