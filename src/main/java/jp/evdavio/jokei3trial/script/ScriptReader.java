/*
 * Reads opcode bytes and big-endian ints from a byte buffer, at a cursor measured from a start
 * offset. A reader opened by name loads the script from the message archive. Its little-endian
 * header holds an entry count followed by one offset per entry, and the start is placed just past
 * that table; jumpToEntry moves the cursor to an entry's offset. The cursor lives in pos, and the
 * buffer's own position follows it only after readByte and readInt. mark and the ended flag are
 * stored for callers and do not affect reading.
 */
package jp.evdavio.jokei3trial.script;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.ScriptException;

public final class ScriptReader {
    private ByteBuffer buffer;
    private int count;
    /**
     * The whole script, kept for entry-table lookups; only the name constructor sets it.
     */
    private ByteBuffer data;
    private boolean ended;
    private String name;
    private int pos;
    private int start;
    private int mark;

    public ScriptReader() {
    }

    public ScriptReader(final String scriptName) throws ScriptException {
        final ByteBuffer bytes = GameEngine2.getInstance().getMesArchive().read(scriptName);
        if (bytes == null) {
            throw new ScriptException(String.format("script open error%n%s", scriptName));
        }
        this.data = bytes;
        this.data.order(ByteOrder.LITTLE_ENDIAN);
        this.name = scriptName;
        // The little-endian order must be set before this read. A count of 3 puts the start at (3
        // + 1) * 4 = 16, just past the four header ints.
        this.count = this.data.getInt();
        this.setBuffer(this.data, (this.count + 1) * 4);
    }

    /**
     * No header is read; jumpToEntry needs data, which this constructor leaves unset.
     */
    public ScriptReader(final ByteBuffer byteBuffer, final int start) {
        this.setBuffer(byteBuffer, start);
    }

    private void setBuffer(final ByteBuffer buffer, final int start) {
        this.buffer = buffer;
        ((Buffer) this.buffer).position(this.start = start);
        this.reset();
    }

    /**
     * After this, any read or jump fails on a null reference.
     */
    public final void release() {
        this.name = null;
        this.buffer = null;
        this.data = null;
    }

    public final void skip(final int n) {
        // Absolute within the body, not relative to the cursor: skip(5) always lands at start + 5.
        this.pos = this.start + n;
    }

    public final String getName() {
        return this.name;
    }

    public final void jumpToEntry(final int n) {
        // Reads entry n's offset from header byte (n + 1) * 4; with start 16 and a stored offset
        // of 10 the cursor lands at 26.
        this.skip(this.data.getInt((n + 1) * 4));
    }

    public final byte peekByte() {
        // Reads at the cursor without advancing it.
        return this.buffer.get(this.pos);
    }

    public final void setMark(final int n) {
        this.mark = n;
    }

    public final byte readByte() {
        final byte value = this.buffer.get(this.pos);
        ((Buffer) this.buffer).position(++this.pos);
        return value;
    }

    // 命令の整数値はビッグエンディアンで格納されている
    public final int readInt() {
        final int n = this.pos;
        // Assembled byte by byte, so the buffer's little-endian order does not apply: bytes 00 00
        // 01 02 give 258.
        final int value = (this.buffer.get(n + 0) & 0xFF) << 24 | (this.buffer.get(n + 1) & 0xFF) << 16
                | (this.buffer.get(n + 2) & 0xFF) << 8 | (this.buffer.get(n + 3) & 0xFF) << 0;
        this.pos += 4;
        ((Buffer) this.buffer).position(this.pos);
        return value;
    }

    public final void reset() {
        this.pos = this.start;
    }

    public final int getPosition() {
        // Measured from the start, the same measure skip and the entry table use.
        return this.pos - this.start;
    }

    public final int getStart() {
        return this.start;
    }

    public final ByteBuffer getBuffer() {
        return this.buffer;
    }

    public final boolean isEnded() {
        return this.ended;
    }

    public final void markEnded() {
        this.ended = true;
    }

    public final int getMark() {
        return this.mark;
    }

}
