/*
 * Holds one animation cell's playback state: its grid position, script start and read position,
 * delay and hold counters, and two levels of loop bookkeeping, all changed directly by AnimeBase.
 */
package jp.evdavio.jokei3trial.common;

import java.nio.ByteBuffer;

public final class AnimeCell {

    public AnimeCell(int column, int row) {
        // New cells start inactive (255).
        state = 255;
        x = column;
        y = row;
    }

    /**
     * @param buf 読み取り元のバッファー
     * @return 読み取った数値を返す。
     */
    public final int readInt(ByteBuffer buf) {
        // Reads an int in the buffer's byte order at start + pos and moves pos 4 bytes forward.
        int v = buf.getInt(start + pos);
        pos += 4;
        return v;
    }

    public final boolean isInactive() {
        return state == 255;
    }

    public final boolean isSuspended() {
        return state == 3;
    }

    public final boolean isEnded() {
        return state == 4;
    }

    public final boolean isIdle() {
        return state == 0;
    }

    public final boolean isRunning() {
        return state == 1;
    }

    public int delay;
    public int hold;
    public int loopCount;
    public int loopCountInit;
    public int loopStart;
    public int pos;
    public int start;
    /**
     * Status codes: 255 inactive, 0 idle, 1 running, 3 suspended, 4 ended.
     */
    public int state;
    public int subLoopCount;
    public int subLoopInit;
    public int subLoopStart;
    public final int x;
    public final int y;
}
