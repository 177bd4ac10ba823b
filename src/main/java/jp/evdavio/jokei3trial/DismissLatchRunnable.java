package jp.evdavio.jokei3trial;

import java.util.concurrent.CountDownLatch;

/**
 * Releases the waiting thread, then clears loader flag 16 set by showDialog. The engine must be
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
        LoadState loader = this.engine.getLoader();
        loader.clearFlag(16);
    }
}
