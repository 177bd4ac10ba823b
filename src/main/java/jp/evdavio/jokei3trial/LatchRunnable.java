/*
 * Runs a task, then counts a latch down, so a thread waiting on the latch resumes once the task
 * has finished.
 */
package jp.evdavio.jokei3trial;

import java.util.concurrent.CountDownLatch;

final class LatchRunnable implements Runnable {
    private final CountDownLatch latch;
    private final Runnable task;

    LatchRunnable(CountDownLatch latch, Runnable task) {
        this.latch = latch;
        this.task = task;
    }

    @Override
    public final void run() {
        try {
            this.task.run();
        } catch (Exception e) {
            AppLogger.logThrowable(e);
        } finally {
            // In finally, so the waiter is released even if the task throws; Exceptions are logged
            // and swallowed.
            this.latch.countDown();
        }
    }
}
