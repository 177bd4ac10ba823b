package jp.evdavio.jokei3trial.cache;

/**
 * ネットワークエラー判定クラス
 */
public final class NetworkErrorCodes {

	/**
	 * ネットワークエラーかを調べる
	 * 
	 * @param value 調べる値
	 * @return はい：true いいえ：false
	 */
	public static boolean isNetworkError(int value) {
		// Only these listed codes count as network errors. Any other value, including 0 or a
		// negative, returns false.
		switch (value) {
		case 503:
		case 2000:
		case 2001:
		case 2002:
		case 2003:
		case 3002:
		case 3004:
		case 3005:
			return true;
		default:
			return false;
		}
	}

}
