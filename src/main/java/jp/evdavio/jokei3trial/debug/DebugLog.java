/*
 * Holds one static FileLogger for debuglog.txt, made when the class loads; flush does nothing.
 */
package jp.evdavio.jokei3trial.debug;

import jp.evdavio.jokei3trial.FileLogger;

public final class DebugLog {

	/**
	 * ログ用バッファ
	 */
	private static final FileLogger logger;

	static {
		logger = new FileLogger("debuglog.txt", true);
	}

	public static void flush() {
	}

}
