/*
 * Runs the first-run choice between full and minimal game-data download and the later switch to
 * full, and keeps the outcome in install.dat. selectAndDownload asks the user, fetches install.xml
 * for per-type sizes, shows a choice dialog, then fetches the chosen package XML and hands it to
 * the install activity. Each XML fetch starts a XmlDownloadThread and polls it from the calling
 * thread. stage, installType and installVersion are read by the constructor and written by
 * saveState in one fixed order.
 */
package jp.evdavio.jokei3trial.cache;

import android.app.AlertDialog;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import jp.evdavio.jokei3trial.AI6Activity;
import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.DialogUtil;
import jp.evdavio.jokei3trial.GameEngine;
import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.GameView;
import jp.evdavio.jokei3trial.R;
import jp.evdavio.jokei3trial.view.InstallActivity;

import org.xmlpull.v1.XmlPullParser;

/**
 * インストールマネージャークラス
 */
public final class InstallManager {

	/**
	 * インストールの進捗／完了状態を格納
	 */
	private int stage;

	/**
	 * インストールの種類を格納
	 */
	private int installType;

	/**
	 * インストールファイルのバージョンを格納
	 */
	private int installVersion;

	/**
	 * インストールの種類別ファイルサイズ
	 */
	private HashMap typeSizes;
	
	/**
	 * コンストラクタ
	 */
	public InstallManager() {
		// インストール管理ファイルをロード
		loadState();
	}

	/**
	 * ファイルサイズを「MB」単位で整形
	 * 
	 * @param bytes   ファイルサイズ（バイト単位）
	 * @return        「固定小数点型数値 + MB」を表す文字列
	 */
	private static String formatSize(long bytes) {
		// Sizes under 0.01 MB show as 0.01 MB; otherwise two decimals, e.g. 5,242,880 bytes gives
		// 5.00 MB.
		return (((double)bytes / 1024 / 1024) < 0.01) ? "0.01 MB" : 
			String.format("%1.2f MB", ((double)bytes / 1024 / 1024));
	}

	/**
	 * XMLをロードし、インストール情報を読み取る
	 * 
	 * @param filename   インストール情報を記述したXMLのファイル名
	 * @return           インストール情報のオブジェクト（読み取りに失敗した場合はnull）
	 */
	private InstallInfo loadInstallInfo(String filename) {

		InstallInfo info;
		boolean success = false;
		AI6Activity activity = GameEngine.getInstance().getActivity();
		info = new InstallInfo();
		try {
			activity.showLoadingMessage("インストールファイル情報の取得中 ...");
			// XMLダウンロード＆解析
			if (downloadFile(filename) == true
					&& info.parseInstallXml(filename) == true) {
				success = true;
			}
		} catch (Exception e) {
			AppLogger.logThrowable(e);
			success = false;
		} finally {
			activity.hideProgress();
		}
		if (!success) {
			DialogUtil.showInfo("インストールファイル情報の取得に失敗しました。終了します");
			info = null;
		}

		return info;

	}
	
	/**
	 * インストールファイルのリストから、データをダウンロードする
	 * 
	 * @param info   インストールファイルのリスト
	 * @return true:成功 false:失敗
	 */
	private boolean installFromInfo(InstallInfo info) {
		//インストールアクティビティの起動
		InstallActivity.setInstallInfo(info);
		// A result of zero or less counts as failure, and installVersion is then left unchanged.
		if (GameView.getInstance().getActivity().startSubActivity(InstallActivity.class, R.layout.install_develop, 0) <= 0) {
			return false;
		} else {
			this.installVersion = info.getVersion();
			return true;
		}
	}

	/**
	 * インストールXMLをダウンロード
	 * 
	 * @param filename   ダウンロードする xml ファイル
	 */
	private boolean downloadFile(String filename) {
		// ローカルにあるかもしれないインストールXMLを削除
		File f = new File(GameSettings.rootFilePath(filename));
		// Removing the old copy first means a download that produces no file makes the later parse
		// fail instead of reading stale data.
		if (f.exists()) {
			f.delete();
		}

		// ダウンロード対象ファイル
		FileEntry entries[] = {
			new FileEntry(filename, 0)
		};

		// The one-entry array with version 0 is handed to the thread, which takes that entry once
		// and then gets no more targets.
		DownloadThread xmlThread = new XmlDownloadThread(this, "Xml Download Thread", entries);
		// ダウンロードスレッド起動
		try {
			xmlThread.init();
			xmlThread.start();
			// ダウンロード完了を待つ
			while (xmlThread.isAlive()) {
				// While the thread runs, isBusy true prompts a reconnect: declining returns false,
				// accepting calls cancelStep and waiting goes on.
				if (xmlThread.isBusy()) {
					// ダウンロードが完了する前に間断が有った場合はユーザー確認
					if (!DialogUtil.showConfirm("%s%n再接続しますか？", "ファイルのダウンロードに失敗しました")) {
						return false;
					}
					xmlThread.cancelStep();
				}
				// 暫く待つ
				pauseBriefly();
			}
		} finally {
			xmlThread.abort();
		}
		// true only means the user never declined a reconnect; whether the file arrived is found
		// out by the later parse.
		return true;
	}

	/**
	 * 種類別ファイルリストのサイズ調査
	 * （typeSizes変数にサイズデータが格納される）
	 * @param filename   インストール全体のXMLのファイル名
	 * @return           true:成功 false:失敗
	 */
	private boolean loadTypeSizes(String filename) {
		
		boolean result = true;
		String path = GameSettings.rootFilePath(filename);
	
		// インストール種類別サイズテーブルの初期化
		typeSizes = new HashMap();
	
		// XmlPullParser
		FileInputStream in = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			in = new FileInputStream(path);
			parser.setInput(new BufferedInputStream(in), "UTF-8");
			for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
				// Only type tags are read, and each needs name and size; a missing name throws
				// NullPointerException and a missing size NumberFormatException, failing the whole
				// load.
				if (ev == XmlPullParser.START_TAG && parser.getName().equals("type")) {
					// name, size属性を読み取る
					String name = parser.getAttributeValue(null, "name");
					long size = Long.parseLong(parser.getAttributeValue(null, "size"));
	
					// 種類別サイズ情報を追加
					TypeSizeEntry entry = new TypeSizeEntry();
					entry.name = name.toLowerCase(); // 小文字に統一
					entry.size = size;
	
					// Lower-cased keys let a type named FULL match the later lookup of full; a
					// repeated name replaces the earlier entry.
					typeSizes.put(entry.name, entry);
				}
			}
		} catch (Exception e) {
			AppLogger.logThrowableWithMessage(e, "Xml解析に失敗しました\n" + filename);
			// Resetting to null discards partial data, so a later call to selectAndDownload
			// fetches the sizes again.
			typeSizes = null;
			result = false;
		} finally {
			if (in != null)
				try { in.close(); } catch (IOException e) {}
		}
	
		return result;
	}
	
	/**
	 * 短時間待つ
	 */
	private static void pauseBriefly() {
		// 100msec. 待つ
		long lastMills = System.currentTimeMillis() + 100;
		// Waits at most about 100 ms, and returns sooner once state flag 1 (quit) is set.
		while (!GameEngine.getInstance().getStateFlags().hasFlag(1)) {
			// The loop spins without sleeping, so the calling thread stays busy for the whole
			// wait.
			if (System.currentTimeMillis() >= lastMills) {
				break;
			}
		}
	}
	
	/**
	 * インストール状態をロードする
	 * 
	 * @return true : 成功 false : 失敗
	 */
	private boolean loadState() {

		// The three ints are read in the order saveState writes them; with no file all three stay
		// 0 and the result is false.
		File f = new File(GameSettings.rootFilePath("install.dat"));
		if ( f.exists() ) {
			boolean success = false;
			ObjectInputStream oin = null;
			try {
				oin = new ObjectInputStream( new FileInputStream( f ) );
				this.stage = oin.readInt();
				this.installType = oin.readInt();
				this.installVersion = oin.readInt();
				success = true;
			} catch( Exception e ) {
				AppLogger.logThrowable(e);
			} finally {
				if (oin != null) {
					try {
						oin.close();
					} catch (IOException e) {
						// エラーは無視
					}
				}
			}
			return success;
		}
		return false;
		
	}

	/**
	 * インストール種類を取得する
	 * 
	 * @return インストール種類
	 */
	public final int getInstallType() {
		return installType;
	}
	
	/**
	 * インストール種別を選択し、ダウンロードを開始する
	 * 
	 * @return true : 成功 false : 失敗
	 */
	public final boolean selectAndDownload() {
		// Any non-zero installType means a choice was already saved, so no dialog is shown.
		if ( this.installType != 0 ) {
			return true;
		}
	
		// The loop repeats only when the choice dialog ends without Yes; every other path returns.
		do {
			// ダウンロードを開始するか確認する
			boolean start = DialogUtil.showConfirm("ゲームデータのダウンロードを行います%n" +
			"ダウンロードを開始しますか？%n" +
			"（Wi-Fi接続でのダウンロードを推奨します）");
			if (!start) {
				DialogUtil.showInfo("データダウンロードが行われていません。終了します");
				return false;
			}
	
			// インストール種類別のファイルサイズ調査
			if ( this.typeSizes == null ) {
				AI6Activity activity = GameEngine.getInstance().getActivity();
				boolean result = false;
				try {
					activity.showLoadingMessage("インストール情報の取得中 ...");
					if (downloadFile("install.xml") == true
							&& loadTypeSizes("install.xml") == true) {
						result = true;
					}
				} catch (Exception e) {
					AppLogger.logThrowable(e);
					result = false;
				} finally {
					activity.hideProgress();
				}
				if (!result) {
					DialogUtil.showInfo("インストール情報の取得に失敗しました。終了します");
					return false;
				}
			}
	
			// インストール種類別のファイルサイズ文字列作成
			GameView view = GameView.getInstance();
			AI6Activity activity = view.getActivity();
			// If install.xml lacks a full or min type, get returns null and reading size throws
			// NullPointerException.
			long full = ((TypeSizeEntry) this.typeSizes.get("full")).size;
			long min = ((TypeSizeEntry) this.typeSizes.get("min")).size;
	
			// インストール種類選択用ユーザーダイアログ初期化
			String item[] = new String[] {
				String.format("フルダウンロード(約%s)", formatSize(full)),
				String.format("最小ダウンロード(約%s)%n（ゲーム中にダウンロードします）", formatSize(min))
			};

			// One-element arrays let the two listeners pass the pressed button and chosen row back
			// into this method.
			final boolean[] ok = new boolean[1];
			final int[] type = new int[1];

			// インストール種類選択ダイアログ描画
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.app_name)
				.setSingleChoiceItems(item, 0, new ChoiceListener(this, type))
				.setPositiveButton("はい", new ConfirmListener(this, ok))
				.setNegativeButton("いいえ", null);
			DialogUtil.showDialog(activity, builder);

			// 戻り値に応じて処理（0:未選択 1:最小 2:フル）
			String xml = null;
			int select = 0;
			if ( ok[0] ) {
				// Row 0 maps to 2 (full), any other row to 1 (minimal); e.g. second row plus Yes
				// gives 1, and without Yes select stays 0.
				select = (type[0] == 0) ? 2 : 1;
			}
	
			switch (select) {
			default:
				continue;
			case 2:
				xml = "install_full.xml";
				break;
			case 1:
				xml = "install_min.xml";
				break;
			}
	
			InstallInfo info = loadInstallInfo(xml);
			if (info != null) {
				if (installFromInfo(info)) {
					// State is saved only after the activity starts, so the stored installVersion
					// is the one installFromInfo has just set.
					stage = 1;
					installType = select;
					saveState();
					if ( select != 2 ) {
						// 最小ダウンロード時はストリームダウンロードを有効にする
						GameSettings.streamDataDownload.setValue(1);
					}
					return true;
				} else {
					DialogUtil.showInfo("データダウンロードを中断しました。終了します");
				}
			}
			return false;
		} while (true);
	}

	/**
	 * フルインストール状態に変更する
	 * 
	 * @return true : 成功 false : 失敗
	 */
	public final boolean installFull() {
		boolean result = true;

		// installType is not checked here, so this also runs when the install is already full.
		InstallInfo info = loadInstallInfo("install_full.xml");
		if (info != null) {
			// ユーザー確認＆変更
			String fmt = "インストール状態をフルダウンロードに%n変更するに最大で約%s必要です%n続行しますか？";
			boolean confirmed = DialogUtil.showConfirm(fmt, formatSize(info.getTotalSize()));
			if (confirmed == true) {
				if (installFromInfo(info)) {
					this.stage = 1;
					this.installType = 2;
					saveState();
					GameSettings.streamDataDownload.setValue(0);
					DialogUtil.showInfo(String.format("フルインストール状態へ変更しました。%nゲームを起動します。"));
				} else {
					result = false;
					DialogUtil.showInfo(String.format("データダウンロードを中断しました。%nゲームを起動します。"));
				}
			} else {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}
	
	/**
	 * インストール状態を保存する
	 */
	public final void saveState() {
		File f = new File(GameSettings.rootFilePath("install.dat"));
		ObjectOutputStream oos = null;
		try {
			// The three ints must stay in this order to match loadState; errors are only logged,
			// so callers cannot tell a failed save.
			oos = new ObjectOutputStream(new FileOutputStream(f));
			oos.writeInt(this.stage);
			oos.writeInt(this.installType);
			oos.writeInt(this.installVersion);
		} catch (Exception e) {
			AppLogger.logThrowable(e);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					// エラーは無視
				}
			}
		}
	}

}
