/*
 * Runs one download worker as a state machine. It takes entries from the DownloadManager by its
 * index, skips those already on disk, fetches the rest chunk by chunk through its own Downloader,
 * and hands each entry back with releaseEntry as done or failed. attach must run before start.
 * wakeUp moves an idle worker back to taking entries, setPaused holds it before the next take, and
 * cancel or dispose end run through a ProcessException. Between entries, and while idle, it polls
 * with 100 ms waits.
 */
package jp.evdavio.jokei3trial.cache;

import java.nio.ByteBuffer;

import jp.evdavio.jokei3trial.common.AppUtils;
import jp.evdavio.jokei3trial.common.ProcessException;

public final class StreamDownloadThread extends Thread {
    private DownloadManager manager;
    private Downloader downloader;
    private volatile boolean cancelled;
    private volatile boolean paused;
    private LayoutItem currentEntry = null;
    /**
     * States: 0 take next entry, 1 start request, 2 read chunk, 3 done, 4 idle, 20 failed, 11
     * stopped. The field is volatile because wakeUp is called from other threads.
     */
    private volatile int state = 4;
    private int failures = 0;
    /**
     * Key of the last failed entry. It is set on failure and cleared only when the next entry
     * starts downloading.
     */
    private String failedName = "";
    private int index;
    /**
     * Built from the entry's file name and used only to test whether that file already exists.
     */
    private String localPath;
    /**
     * Bytes read in the current attempt. A value of 0 marks the first chunk, whose first four
     * bytes are read as the version.
     */
    private int bytesReceived;

    /**
     * The thread name is "Stream Thread " followed by number, so number "2" gives "Stream Thread
     * 2".
     */
    public StreamDownloadThread(String number, int index) {
        super("Stream Thread " + number);
        this.index = index;
    }

    /**
     * Sleeps at least one 50 ms step and checks for cancellation after each, so 100 ms gives two
     * steps.
     */
    private void waitMillis(long millis) throws ProcessException {
        long startTime = System.currentTimeMillis();
        do {
            AppUtils.sleepMillis(50L);
            checkCancelled();
        } while (System.currentTimeMillis() < startTime + millis);
    }

    private void checkCancelled() throws ProcessException {
        if (this.cancelled) {
            // Unwinds run, which then ends in state 11.
            throw new ProcessException();
        }
    }

    public final void wakeUp() {
        // Only an idle thread is woken; a busy one keeps its state.
        if (this.state == 4) {
            this.state = 0;
        }
    }

    public final void attach(DownloadManager manager) {
        this.manager = manager;
        // Must run before start, since run uses downloader and manager.
        this.downloader = Downloader.newInstance();
        this.downloader.prepare();
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final void dispose() {
        if (isAlive()) {
            // Only a running thread is told to stop, and waited for, so that run never meets an
            // ended downloader; the downloader is ended either way.
            this.cancelled = true;
            try {
                join();
            } catch (InterruptedException e) {
            }
        }
        this.downloader.finish();
        this.downloader = null;
        this.manager = null;
    }

    /**
     * Only sets the flag. run notices it at its next check, which is at most one 50 ms step away
     * while waiting, but a download or readChunk call already in progress finishes first.
     */
    public final void cancel() {
        this.cancelled = true;
    }

    @Override // java.lang.Thread
    public final void run() {
        // Each case does one unit of work and breaks back to the top, so cancellation is checked
        // once per step.
        try {
            while (true) {
                checkCancelled();
                switch (this.state) {
                    case 0:
                        // Cancellation is still checked while paused, once per 50 ms step.
                        while (this.paused) {
                            waitMillis(1000L);
                        }
                        this.downloader.resetTimer();
                        this.currentEntry = this.manager.takeEntry(this.index);
                        if (this.currentEntry != null) {
                            String fileName = this.currentEntry.getFileName();
                            this.currentEntry.getType();
                            this.localPath = AppUtils.buildPath(fileName, false);
                            // A file already on disk counts as success without a download.
                            if (!AppUtils.fileExists(this.localPath)) {
                                // The failure count is per entry and is reset only when a new
                                // entry is taken.
                                this.failures = 0;
                                this.failedName = "";
                                this.state = 1;
                                break;
                            } else {
                                this.manager.releaseEntry(this.currentEntry, true);
                                this.currentEntry = null;
                                this.state = 0;
                                waitMillis(100L);
                                break;
                            }
                        } else {
                            // No entry is left, so the thread goes idle. State 4 only waits and
                            // never takes an entry by itself; it leaves that state only when
                            // wakeUp sets 0.
                            this.state = 4;
                            break;
                        }
                    case 1:
                        // Starts the request for the entry's file name. true means the body can
                        // now be read with readChunk.
                        if (this.downloader.download(this.currentEntry.getFileName())) {
                            // A new attempt restarts the count, so the version is read again from
                            // its first chunk.
                            this.bytesReceived = 0;
                            this.state = 2;
                        } else {
                            this.failedName = this.currentEntry.getKey();
                            this.state = 20;
                            int statusCode = this.downloader.getStatusCode();
                            // A failed request fails the entry at once, with no retry.
                            this.currentEntry.setErrorCode(statusCode);
                        }
                        break;
                    case 2:
                        // 0 means a chunk of getBytesRead bytes arrived, 1 means the body ended,
                        // and any other value is handled as an error code.
                        int chunkResult = this.downloader.readChunk();
                        int bytesRead = this.downloader.getBytesRead();
                        switch (chunkResult) {
                            case 0:
                                // The first four bytes carry the version number
                                if (this.bytesReceived == 0 && bytesRead >= 4) {
                                    // ByteBuffer reads big-endian by default, so the leading bytes
                                    // 00 00 00 07 give version 7.
                                    int version = ByteBuffer.wrap(this.downloader.getBuffer()).getInt();
                                    this.currentEntry.setVersion(version);
                                }
                                this.bytesReceived += bytesRead;
                                break;
                            case 1:
                                this.state = 3;
                                break;
                            default:
                                this.failures++;
                                // Failures add up across restarts of one entry: the fifth error
                                // chunk fails it with that code.
                                if (this.failures >= 5) {
                                    this.failedName = this.currentEntry.getKey();
                                    this.state = 20;
                                    this.currentEntry.setErrorCode(chunkResult);
                                } else {
                                    // Example: error chunks on the first four attempts each go
                                    // back to state 1, and the fifth goes to state 20.
                                    this.state = 1;
                                    this.bytesReceived = 0;
                                }
                                break;
                        }
                        break;
                    case 3:
                        // States 3 and 20 differ only in the success flag passed to releaseEntry.
                        this.manager.releaseEntry(this.currentEntry, true);
                        this.currentEntry = null;
                        this.state = 0;
                        waitMillis(100L);
                        break;
                    case 4:
                        waitMillis(100L);
                        break;
                    case 20:
                        this.manager.releaseEntry(this.currentEntry, false);
                        this.currentEntry = null;
                        this.state = 0;
                        waitMillis(100L);
                        break;
                    // Any state without a case ends the thread quietly.
                    default:
                        return;
                }
            }
        } catch (ProcessException e) {
            // Marks the thread stopped. dispose's join returns once run exits after this.
            this.state = 11;
        }
    }
}
