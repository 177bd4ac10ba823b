package jp.evdavio.jokei3trial.cache;

import java.util.ArrayList;

/**
 * ファイルエントリ配列
 */
public final class FileList extends ArrayList {
	
}
