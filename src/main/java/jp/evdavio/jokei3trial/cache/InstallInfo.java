/*
 * Holds one install package as parsed from XML: its file entries, a package version and a total
 * byte size. It also holds resume counters (scan index, bytes done, files done), which other code
 * sets and reads while a download runs. parseInstallXml fills the first three from a file under
 * the game root. The counters are plain fields with no checks or links to the list.
 */
package jp.evdavio.jokei3trial.cache;

import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.GameSettings;

import org.xmlpull.v1.XmlPullParser;

public final class InstallInfo {

	/**
	 * ダウンロードファイルリスト
	 */
	private FileList files;

	/**
	 * インストールファイルのバージョン
	 */
	private int version;

	/**
	 * インストール総サイズ
	 */
	private long totalSize;

	/**
	 * ダウンロードを再開するファイルリストの位置
	 */
	private int scanIndex;

	/**
	 * ダウンロードの完了した総サイズ
	 */
	private long downloadSize;

	/**
	 * ダウンロードの完了したファイル数
	 */
	private int completedCount;

	/**
	 * インストールfileファイルリストを取得する
	 * 
	 * @return インストールfileファイルリスト
	 */
	public final FileList getFiles() {
		return files;
	}

	/**
	 * ダウンロードを再開するファイルリストの位置を設定する
	 * 
	 * @param scanIndex ファイルリストの位置
	 */
	public final void setScanIndex(int scanIndex) {
		this.scanIndex = scanIndex;
	}

	/**
	 * ダウンロードの完了した総サイズを設定する
	 * 
	 * @param downloadSize ダウンロードの完了した総サイズ
	 */
	public final void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}

	/**
	 * インストールXML解析メソッド
	 * 
	 * インストールファイルXMLを解析し、パラメータを設定する。
	 * 
	 * 
	 * @param filename インストールファイルXMLの格納されたローカルファイル名
	 * @return true:成功 false:失敗
	 */
	public final boolean parseInstallXml(String filename) {
		boolean success = true;
		// A fresh list is made on every call, so a second parse drops earlier entries, while
		// totalSize and version keep their old values if the new file lacks those tags.
		this.files = new FileList();
		String path = GameSettings.rootFilePath(filename);

		// XmlPullParser
		FileInputStream in = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			in = new FileInputStream(path);
			parser.setInput(new BufferedInputStream(in), "UTF-8");
			// Only start tags are acted on, and tag names are compared case-sensitively, so any
			// other element is skipped.
			for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser
					.next()) {
				// タグ開始
				if (ev == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if (name.equals("file")) {
						// nameとver値を読み取って、fileエントリを生成する
						String entryName = parser.getAttributeValue(null,
								"name");
						String verText = parser.getAttributeValue(null, "ver");
						// A file tag without ver gets version 0, and a non-numeric ver throws and
						// ends the parse as a failure; for example, name a.dat with ver 3 yields
						// entry (a.dat, 3).
						int version = (verText != null) ? Integer.parseInt(verText) : 0;

						// 読み取り内容から、ファイルエントリを構成
						FileEntry entry = new FileEntry( entryName, version );

						// ファイルエントリをリストに追加
						this.files.add(entry);
					} else if (name.equals("total")) {
						// totalSize値を読み取って、totalSizeに設定する
						this.totalSize = Long.parseLong(parser.nextText());
					} else if (name.equals("version")) {
						// version値を読み取って、versionに設定する
						this.version = Integer.parseInt(parser.nextText());
					}
				}
			}
		} catch (Exception e) {
			// Any exception, a missing file included, is logged and turned into false; entries
			// added before the error stay in files.
			AppLogger.logThrowableWithMessage(e, "Xml解析に失敗しました\n" + filename);
			success = false;
		} finally {
			if (in != null)
				try { in.close(); } catch (IOException e) {}
		}

		return success;
	}

	/**
	 * インストールファイルのバージョンを取得する
	 * 
	 * @return インストールファイルのバージョン
	 */
	public final int getVersion() {
		return version;
	}

	/**
	 * ダウンロードの完了したファイル数を設定する
	 * 
	 * @param completedCount ダウンロードの完了したファイル数
	 */
	public final void setCompletedCount(int completedCount) {
		this.completedCount = completedCount;
	}

	/**
	 * インストール総サイズを取得する
	 * 
	 * @return インストール総サイズ
	 */
	public final long getTotalSize() {
		return totalSize;
	}

	/**
	 * ダウンロードを再開するファイルリストの位置を取得する
	 * 
	 * @return ファイルリストの位置
	 */
	public final int getScanIndex() {
		return scanIndex;
	}

	/**
	 * ダウンロードの完了した総サイズを取得する
	 * 
	 * @return ダウンロードの完了した総サイズ
	 */
	public final long getDownloadSize() {
		return downloadSize;
	}

	/**
	 * ダウンロードの完了したファイル数を取得する
	 * 
	 * @return ダウンロードの完了したファイル数
	 */
	public final int getCompletedCount() {
		return completedCount;
	}

}
