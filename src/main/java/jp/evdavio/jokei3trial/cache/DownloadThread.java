/*
 * Runs a background loop that takes file entries one at a time from the subclass and downloads
 * each through a Downloader, chunk by chunk. It skips a download when the local copy already
 * starts with the expected version number. The loop is a state machine on the state field: 0 picks
 * a target, 1 opens the download, 2 copies chunks, 3 reports completion, and any other value ends
 * run(). A failure parks the thread in a busy wait that another thread releases with cancelStep(),
 * and the download then restarts. abort() or requestStop() set a flag that the loop and its waits
 * check, ending run() with state 11.
 */
package jp.evdavio.jokei3trial.cache;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.common.AppUtils;
import jp.evdavio.jokei3trial.common.ProcessException;
import jp.evdavio.jokei3trial.debug.DebugLog;

public abstract class DownloadThread extends Thread{

    /**
     * One Downloader per thread; callers reach its streams, status code and speed meter through
     * getDownloader().
     */
    private final Downloader downloader = Downloader.newInstance();
    private FileEntry entry;
    private volatile int state = 0;
    /**
     * Bytes of the current entry: summed per chunk while downloading, or the whole file length
     * when a current copy is found, and reset to 0 whenever a download starts or restarts.
     */
    private long bytesDone;
    private volatile boolean aborted;
    private volatile boolean paused;
    /**
     * Set by this thread when a failure needs outside attention and cleared by cancelStep();
     * isBusy() lets other threads poll it.
     */
    private volatile boolean busy;
    private volatile int pendingStatus;

    public DownloadThread(String name) {
        super(name);
    }

    // Waits until the busy flag is cleared through cancelStep()
    private void handleStatus(int status) throws ProcessException {
        // Checking abort first keeps an aborted thread out of the wait; the wait itself also
        // throws once aborted.
        checkAborted();
        busy = true;
        pendingStatus = status;
        while (busy) {
            sleepAndCheck();
        }
        // The speed meter is reset after the pause so the retried transfer is measured afresh.
        downloader.getSpeedMeter().reset();
    }

    private void startDownload() throws ProcessException {
        // Pausing only holds off a new connection; a transfer already in state 2 keeps reading.
        while (paused) {
            sleepAndCheck();
        }
        downloader.resetTimer();
        // download() already tries up to three times. Each false return then blocks in
        // handleStatus until cancelStep() and tries again, so this loop ends only on success or
        // abort.
        while (!downloader.download(entry.getName())) {
            handleStatus(downloader.getStatusCode());
        }
        bytesDone = 0L;
        state = 2;
    }

    private void checkAborted() throws ProcessException {
        if (aborted) {
            throw new ProcessException();
        }
    }

    /**
     * startTime is taken before the loop, so the condition fails after the first pass: in practice
     * one abort check and one 50 ms sleep.
     */
    private void sleepAndCheck() throws ProcessException {
        long startTime = System.currentTimeMillis();
        do {
            checkAborted();
            AppUtils.sleepMillis(50);
        } while (System.currentTimeMillis() < startTime);
    }



    /**
     * Called once per cycle in state 0; returning null ends the run loop.
     */
    protected abstract FileEntry nextTarget();
    /**
     * Called on this thread in state 3, with either the local file size or the downloaded byte
     * count.
     */
    protected abstract void onComplete(FileEntry entry, long bytesDone);

    public final Downloader getDownloader() {
        return downloader;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final long getBytesDone() {
        return bytesDone;
    }

    public final void init(){
        Downloader.prepare();
    }

    /**
     * The flag is set only on a live thread, but finish() closes the downloader's streams either
     * way, so a later readChunk returns 2002.
     */
    public final void abort(){
        if (isAlive()) {
            aborted = true;
        }
        downloader.finish();
    }

    public final boolean isBusy(){
        return busy;
    }
    public final void cancelStep(){
        busy = false;
    }
    public final void requestStop(){
        aborted = true;
    }

    @Override
    public void run() {
        DataInputStream versionCheckStream = null;
        DebugLog.flush();
        try{
            while(true){
                checkAborted();

                switch (state) {
                    case 0:
                        // 初期化状態
                        bytesDone = 0L;
                        entry = nextTarget();
                        if (entry != null) {
                            // An existing file whose first four bytes, read as a big-endian int,
                            // equal the entry version counts as current: its length becomes
                            // bytesDone, and the download is skipped by jumping to state 3.
                            File target = new File(GameSettings.rootFilePath(entry.getName()));
                            if (target.exists()) {
                                try {
                                    versionCheckStream = new DataInputStream(new FileInputStream(target));

                                    int versionCheck = versionCheckStream.readInt();
                                    if(versionCheck == entry.getVersion()){
                                        bytesDone = target.length();
                                        state = 3;
                                        // This break leaves the switch after the finally block has
                                        // closed the stream, so the state = 1 below is skipped.
                                        break;
                                    }
                                } catch (IOException ex) {
                                } finally {
                                    if (versionCheckStream != null) {
                                        try {
                                            versionCheckStream.close();
                                        } catch (IOException ex) {
                                        }
                                    }
                                }

                            }

                            state = 1;
                        } else {
                            state = 10;
                        }
                        break;
                    case 1:
                        // ダウンロード開始
                        startDownload();
                        break;
                    case 2:
                        // Status 0 means a chunk was written, and 1 means the file is complete and
                        // moved into place. The listed error codes wait for cancelStep() and then
                        // restart the whole file from state 1.
                        int status = downloader.readChunk();
                        int bytesRead = downloader.getBytesRead();
                        switch (status) {
                            case 0:
                                bytesDone += bytesRead;
                                break;
                            case 1:
                                state = 3;
                                break;
                            case 1000:
                            case 1002:
                            case 2000:
                            case 2002:
                                handleStatus(0);
                                state = 1;
                                bytesDone = 0L;
                                break;
                        }
                        break;
                    case 3:
                        // ダウンロード完了
                        onComplete(entry, bytesDone);
                        entry = null;
                        state = 0;
                        // Short pause between entries that also serves as an abort check.
                        sleepAndCheck();
                        break;
                    default:
                        return;
                }
            }
        }catch (ProcessException e){
            // Abort ends the loop here; state 11 marks a stopped thread, while 10 marks that no
            // targets remain.
            state = 11;
        }

    }

}
