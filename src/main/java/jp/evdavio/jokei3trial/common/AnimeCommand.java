package jp.evdavio.jokei3trial.common;

import java.nio.ByteBuffer;

public final class AnimeCommand {

    /**
     * Records are 28 bytes (seven ints) starting at offset 1280. For example, n=2 reads bytes
     * 1336..1363. Leaves buf positioned after the record.
     */
    public AnimeCommand(ByteBuffer buf, int n) {
        buf.position(n * 28 + 1280);
        kind = buf.getInt(); // 0
        p1 = buf.getInt();   // 4
        p2 = buf.getInt(); 
        p3 = buf.getInt();
        p4 = buf.getInt();
        p5 = buf.getInt();
        p6 = buf.getInt();
    }

    public final int kind;
    public final int p1;
    public final int p2;
    public final int p3;
    public final int p4;
    public final int p5;
    public final int p6;
}
