/*
 * Records a registered script library: the reader that holds its body, the reader position where
 * the body starts, and how many arguments a call pops.
 */
package jp.evdavio.jokei3trial.script;

public final class LibraryEntry {
	private ScriptReader reader;
	private int position;
	private int count;

	public LibraryEntry(int count, int position, ScriptReader reader) {
		this.count = count;
		this.position = position;
		this.reader = reader;
	}

	public final ScriptReader getReader() {
		return reader;
	}

	public final int getPosition() {
		return position;
	}

	public final int getCount() {
		return count;
	}
}
