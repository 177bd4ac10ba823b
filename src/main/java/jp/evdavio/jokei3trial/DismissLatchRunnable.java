package jp.evdavio.jokei3trial;

import java.util.concurrent.CountDownLatch;

import jp.evdavio.jokei3trial.common.BitFlags;

/**
 * Releases the waiting thread, then clears state flag 16 set by showDialog. The engine must be
 * non-null.
 */
final class DismissLatchRunnable implements Runnable {
    private final CountDownLatch latch;
    private final GameEngine engine;

    DismissLatchRunnable(CountDownLatch latch, GameEngine engine) {
        this.latch = latch;
        this.engine = engine;
    }

    @Override
    public final void run() {
        this.latch.countDown();
        BitFlags stateFlags = this.engine.getStateFlags();
        stateFlags.clearFlag(16);
    }
}
