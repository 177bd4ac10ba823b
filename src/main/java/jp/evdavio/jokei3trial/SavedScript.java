/*
 * Holds a script reader with the position it had when saved; popScript calls restore to move the
 * reader back there and resume it as current.
 */
package jp.evdavio.jokei3trial;

import jp.evdavio.jokei3trial.script.ScriptReader;

/** 退避したスクリプトとその位置 */
final class SavedScript {
	
	/** スタック保存対象のスクリプトリーダー */
	private final ScriptReader script;
	
	/** スタック保存時点のスクリプトポインタ位置 */
	private final int position;
	
	/** コンストラクタ */
	public SavedScript(ScriptReader script) {
		this.script = script;
		this.position = script.getPosition();
	}
	
	/** スクリプトを保存位置で再開して返す */
	public final ScriptReader restore() {
		script.skip(position);
		return script;
	}
	
}
