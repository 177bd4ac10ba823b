package jp.evdavio.jokei3trial.cache;

/**
 * InstallFileRegistryのシングルトンインスタンスを保持する
 *
 */
final class RegistryHolder {

	/**
	 * シングルトンインスタンス
	 */
	static final InstallFileRegistry INSTANCE = new InstallFileRegistry();

}
