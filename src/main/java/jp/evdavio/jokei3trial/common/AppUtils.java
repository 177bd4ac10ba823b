/*
 * Static helpers for local paths, download URLs and directories. Local paths are built under
 * GameSettings.rootPath, and the remote URL's base comes from preferences. Names can be turned
 * into hex when the download name setting is on. No state is kept here, so results follow
 * GameSettings at call time.
 */
package jp.evdavio.jokei3trial.common;

import java.io.File;
import java.io.IOException;

import jp.evdavio.jokei3trial.GameSettings;

public final class AppUtils {
	public static boolean fileExists(final String srcPath) {
		return new File(srcPath).exists();
	}

	/**
	 * When the setting is on, the name is lowercased, encoded with ShiftJisCodec, and each byte's
	 * hex text is joined with no separator. A byte 0x61 gives "61". A byte of 0x80 or above is
	 * negative in Java, so it comes out as eight digits, such as ffffff82.
	 */
	public static String hashIfEnabled(String name) {
		if (GameSettings.downloadNameConv.isEnabled()) {
			final byte[] bytes = ShiftJisCodec.encodeString(name.toLowerCase());
			final int length = bytes.length;
			name = "";
			for (int y = 0; y < length; y++) {
				name += Integer.toHexString(bytes[y]);
			}
		}
		return name;
	}

	public static String buildRemoteUrl(final String fileName) {

		// Android_DownloadUrl points the base at another server; its default is the game's own.
		return GameSettings.getPreferences().getGroupString("Android", "DownloadUrl", "http://assets.example/storage/trial/") + fileName.toLowerCase();
	}

	/**
	 * Returns false instead of throwing if the sleep is interrupted, and true once the full time
	 * has passed.
	 */
	public static boolean sleepMillis(final long msec) {
		try {
			Thread.sleep(msec);
		} catch (final InterruptedException e) {
			return false;
		}
		return true;
	}

	/**
	 * No separator is inserted, so rootPath must end with one. For example, "a.dat" with temp true
	 * gives rootPath + "~a.dat".
	 */
	public static String buildPath(final String filename, final boolean temp) {
		final StringBuilder builder = new StringBuilder(GameSettings.rootPath);
		if (temp) {
			builder.append('~');
		}
		builder.append(filename);
		return builder.toString();
	}

	/**
	 * The extension must carry its own dot, and only the last dot is replaced. ("a.b.png", ".jpg")
	 * gives "a.b.jpg", and "readme" gives "readme.jpg".
	 */
	public static String replaceExtension(final String filename, final String extension) {
		final int separator = filename.lastIndexOf('.');
		if (separator != -1) {
			return filename.substring(0, separator) + extension;
		}
		return filename + extension;
	}

	/**
	 * .nomedia is made only when the directory was missing; an existing directory is left
	 * untouched, and a failed creation is ignored.
	 */
	public static void ensureNoMediaDir(final String dirPath) {
		final File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
			final File nomedia = new File(dirPath, ".nomedia");
			if (!nomedia.exists()) {
				try {
					nomedia.createNewFile();
				} catch (final IOException e) {
					// 作成失敗
				}
			}
		}

	}

}
