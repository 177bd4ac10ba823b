/*
 * Holds the single PlayerPool, created when this class is first loaded through getInstance().
 */
package jp.evdavio.jokei3trial.audio;

final class PoolHolder {
	static PlayerPool instance = new PlayerPool();
}
