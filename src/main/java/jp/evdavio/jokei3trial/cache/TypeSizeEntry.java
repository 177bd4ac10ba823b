package jp.evdavio.jokei3trial.cache;

/**
 * Install Data Size Entry
 */
final class TypeSizeEntry {
	
	/**
	 * Stored lowercased by loadTypeSizes.
	 */
	String name;
	
	/**
	 * Size in bytes, as passed to formatSize.
	 */
	long size;
}
