/*
 * Records the reader's position at the moment of construction, so an entry must be created while
 * the reader stands at the entry's body.
 */
package jp.evdavio.jokei3trial.script;

/**
 * A data entry registered by opcode 26: its id, and where its body lies in reader. The offset is
 * relative to codeStart, as skip() takes it; codeStart is the reader's code start.
 */
public final class DataEntry {
	private ScriptReader reader;
	private int index;
	private int offset;
	private int codeStart;

	public DataEntry(ScriptReader reader, int index, int codeStart) {
		this.reader = reader;
		this.index = index;
		// Taken once here. Later reads move the reader on but leave the stored offset unchanged.
		this.offset = reader.getPosition();
		this.codeStart = codeStart;
	}

	public final ScriptReader getReader() {
		return reader;
	}

	public final int getIndex() {
		return index;
	}

	public final int getOffset() {
		return offset;
	}

	public final int getCodeStart() {
		return codeStart;
	}
}
