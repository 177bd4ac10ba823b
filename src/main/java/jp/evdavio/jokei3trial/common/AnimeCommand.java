/*
 * Decodes one 28-byte command record of seven ints from a table that starts at byte 1280 of an
 * animation script.
 */
package jp.evdavio.jokei3trial.common;

import java.nio.ByteBuffer;

public final class AnimeCommand {

    public AnimeCommand(ByteBuffer buf, int n) {
        // Record n starts at 1280 + 28n, so n 2 starts at 1336; this moves the position of the
        // buffer it is given.
        buf.position(n * 28 + 1280);
        kind = buf.getInt(); // 0
        srcX = buf.getInt();   // 4
        srcY = buf.getInt(); 
        width = buf.getInt();
        height = buf.getInt();
        destX = buf.getInt();
        destY = buf.getInt();
    }

    public final int kind;
    public final int srcX;
    public final int srcY;
    public final int width;
    public final int height;
    public final int destX;
    public final int destY;
}
