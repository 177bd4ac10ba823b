/*
 * Keeps one process-wide map from lower-cased file name to integer version, reached through the
 * instance held by RegistryHolder, and stores it as a single serialized Map in InstallFileList.dat
 * under the game root. load merges the stored map into the current entries, and save writes the
 * whole map over the file. Both log any failure and return normally, so callers cannot tell
 * whether the disk was read or written.
 */
package jp.evdavio.jokei3trial.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.GameSettings;

/**
 * インストールファイルのレジストリ情報クラス
 */
public final class InstallFileRegistry {

	/**
	 * インストールするファイルのエントリ
	 */
	private final Map entries = new HashMap();

	/**
	 * インストールファイルのレジストリのインスタンスを取得
	 * 
	 * @return インスタンス
	 */
	public static InstallFileRegistry getInstance() {
		return RegistryHolder.INSTANCE;
	}

	/**
	 * ファイルバージョン、ファイル名をMap格納
	 * 
	 * @param key     : ファイル名
	 * @param verVal  : ファイルバージョン
	 */
	public final void putVersion(String key, int verVal) {
		// Keys are lower-cased so names that differ only in letter case share one entry; a null
		// key throws NullPointerException.
		this.entries.put(key.toLowerCase(), verVal);
	}
	
	/**
	 * インストールファイルのレジストリ情報読み込み
	 */
	public final void load() {
		File f = new File(GameSettings.rootFilePath("InstallFileList.dat"));
		if ( f.exists() ) {
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				fis = new FileInputStream( f );
				ois = new ObjectInputStream( fis );
				// putAll merges rather than replaces: entries put before load stay unless the file
				// holds the same key, whose stored value then wins.
				this.entries.putAll( (Map)ois.readObject() );
			} catch( Exception e ) {
				AppLogger.logThrowable( e );
			}
			finally {
				if ( ois != null ) {
					try {
						ois.close();
					} catch( IOException e ) {
						// エラーは無視
					}
				} else if ( fis != null ) {
					// A header that could not be read leaves only the file stream open.
					try {
						fis.close();
					} catch( IOException e ) {
						// エラーは無視
					}
				}
			}
		}
		
	}

	/**
	 * インストールファイルのレジストリ情報保存
	 */
	public final void save() {
		File f = new File(GameSettings.rootFilePath("InstallFileList.dat"));
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream( new FileOutputStream( f ) );
			oos.writeObject( this.entries );
		} catch( Exception e ) {
			AppLogger.logThrowable( e );
		}
		finally {
			if ( oos != null ) {
				try {
					oos.close();
				} catch( IOException e ) {
					// エラーは無視
				}
			}
		}
		
	}
	
}
