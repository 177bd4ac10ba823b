package jp.evdavio.jokei3trial.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;

import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.R;
import jp.evdavio.jokei3trial.cache.FileEntry;
import jp.evdavio.jokei3trial.cache.FileList;
import jp.evdavio.jokei3trial.cache.InstallInfo;
import jp.evdavio.jokei3trial.cache.SpeedMeter;
import jp.evdavio.jokei3trial.common.AppUtils;
import jp.evdavio.jokei3trial.common.ProcessException;
import jp.evdavio.jokei3trial.debug.DebugLog;

/**
     * This {@code AsyncTask} class provides a means of executing tasks involving progressive installation.
     */
    public final class InstallTask extends AsyncTask<Object, Object, Void>
    {
        /**
         * All view updates happen in onProgressUpdate and onPostExecute. The background loop and
         * the workers only post tagged Long arrays, so views are never touched from those threads.
         */
        private InstallActivity activity;
        private InstallInfo downloadInfo;
        /**
         * Set from another thread by requestStop and cleared on the UI thread by showCancelDialog,
         * so it must stay volatile.
         */
        private volatile boolean cancelRequested;
        /**
         * Index of the first file-list entry that may not be done yet. It only ever moves forward.
         */
        private int scanIndex;
        /**
         * Bytes of finished pieces. It is restored at start and written back on the cancel path.
         */
        private long totalBytes;
        private int completedCount;
        private String currentFileName;
        private String failedFileName;
        /**
         * Both flags are written by the dialog listeners on the UI thread and polled by the
         * background thread. They are package-visible for those listeners.
         */
        volatile boolean waitingForAnswer;
        volatile boolean userAnswered;
        private volatile boolean allSucceeded;
        private AlertDialog cancelDialog;
        private AlertDialog retryDialog;
        private final DownloadThread[] threads;
        private final Object lock;

        /**
         * Initializes a new instance of {@code InstallTask} class.
         *
         * @param activity
         *      View object of installation screen.
         *
         * @param info
         *      Target installation information.
         */
        InstallTask(final InstallActivity activity, final InstallInfo info)
        {
            DebugLog.flush();
            // Three workers download at once, and every loop over threads assumes all three slots
            // are filled.
            this.threads = new DownloadThread[3];
            this.lock = new Object();
            this.activity = activity;
            this.downloadInfo = info;
        }

        /**
         * Publishes the number of downloaded files.
         *
         * @param progress
         *      {@code true} to post the value to the UI thread;
         *      {@code false} to update the views directly.
         *
         * @param count
         *      The number of downloaded files.
         */
        private void publishCount(final boolean progress, final long count)
        {
            if (progress)
            {
                // Tag 1 makes onProgressUpdate call back here with progress false on the UI
                // thread.
                this.publishProgress(new Long[]{1L, count});
            }
            else
            {
                // Shown as done files over total files, e.g. "12 / 40".
                String countText = String.format("%d / %d", count, Integer.valueOf(this.downloadInfo.getFiles().size()));
                this.activity.getCountView().setText(countText);
            }
        }

        /**
         * Publishes the amount of downloaded data and the total amount of data as byte.
         *
         * @param progress
         *      {@code true} to post the values to the UI thread;
         *      {@code false} to update the views directly.
         *
         * @param done
         *      The amount of downloaded data.
         *
         * @param total
         *      The total amount of data.
         */
        private void publishBytes(final boolean progress, final long done, final long total)
        {
            if (progress)
            {
                // Tag 0 makes onProgressUpdate call back here on the UI thread.
                this.publishProgress(new Long[]{0L, done, total});
            }
            else
            {
                this.activity.getProgressBar().setMax((int) total);
                this.activity.getProgressBar().setProgress((int) done);
            }
        }

        /**
         * Publishes the amount of downloaded data and remaining time.
         *
         * @param progress
         *      {@code true} to post the values to the UI thread;
         *      {@code false} to update the views directly.
         *
         * @param time
         *      Downloading time as milliseconds.
         *
         * @param size
         *      The amount of downloaded data as byte.
         *
         * @param done
         *      The amount of downloaded data as byte.
         */
        private void publishSpeed(final boolean progress, final long time, final long size, final long done)
        {
            if (progress)
            {
                // Tag 2 makes onProgressUpdate call back here on the UI thread.
                this.publishProgress(new Long[]{2L, time, size, done});
            }
            else
            {
                // Gives bytes per second from milliseconds: 2,048,000 bytes in 2,000 ms gives
                // 1,024,000, shown as "1000.00 KB/sec". Float division does not throw, so a zero
                // time yields an infinite or NaN speed rather than an error.
                float speed = (float) size / ((float) time / 1000);
                String speedText = String.format("%1.2f KB/sec", speed / 1024);
                this.activity.getSpeedView().setText(speedText);
                // Seconds left for the bytes not yet done: 3,000,000 remaining at 20,000 bytes per
                // second is 150, shown as 2 minutes 30 seconds.
                long remain = (long) ((float) (this.downloadInfo.getTotalSize() - done) / speed);
                int minutes = (int) (remain / 60);
                int seconds = (int) (remain % 60);
                // Minutes go negative only when remain is -60 or less, i.e. done exceeds the
                // total. That is the only way to reach the unknown text.
                String remainingTimeText = (minutes > 0) ? String.format("残り時間 約 %d 分 %02d 秒", minutes, seconds) :
                                           (minutes == 0) ? String.format("残り時間 約 %d 秒", seconds) :
                                           "残り時間 不明" ;

                this.activity.getRemainingView().setText(remainingTimeText);
                this.activity.getProgressBar().setProgress((int) done);
            }
        }

        /**
         * Requests the downloading {@code DownloadThread} objects to stop and waits for them to terminate.
         */
        private void waitForThreads()
        {
            // Stop is requested from all workers before waiting, so they wind down together. Every
            // slot must be non-null here.
            for (DownloadThread t : this.threads)
            {
                t.requestStop();
            }

            boolean alive;

            do
            {
                alive = false;

                for (DownloadThread t : this.threads)
                {
                    if (t.isAlive())
                    {
                        alive = true;
                        break;
                    }
                }

                if (alive)
                {
                    // Polls every 10 ms with no timeout, and returns only once all three workers
                    // have ended.
                    AppUtils.sleepMillis(10);
                }
            }
            while (alive);
        }

        /**
         * Terminates the downloading {@code DownloadThread} objects in multi-threading.
         */
        private void stopThreads()
        {
            this.waitForThreads();

            // abort is called only after every worker has ended. Clearing the slots drops the
            // references.
            for (int i = 0; i < this.threads.length; ++i)
            {
                if (this.threads[i] != null)
                {
                    this.threads[i].abort();
                    this.threads[i] = null;
                }
            }
        }

        /**
         * Waits for 1 second.
         *
         * @throws ProcessException
         *      If requested to cancel an installation job from another thread.
         */
        private void waitOneSecond() throws ProcessException
        {
            // Checks for cancellation every 10 ms, so AsyncTask.cancel ends the wait within about
            // 10 ms instead of a full second.
            long time = System.currentTimeMillis() + 1000;

            do
            {
                if (this.isCancelled())
                {
                    throw new ProcessException();
                }

                AppUtils.sleepMillis(10);
            }
            while (System.currentTimeMillis() < time);
        }

        /**
         * Downloads all the specified files in multi-threading.
         */
        private Void downloadAll()
        {
            DebugLog.flush();
            // Restores saved progress so a resumed installation continues: scan position, bytes
            // already downloaded and finished-file count.
            this.scanIndex = this.downloadInfo.getScanIndex();
            this.totalBytes = this.downloadInfo.getDownloadSize();
            this.completedCount = this.downloadInfo.getCompletedCount();

            try
            {
                DebugLog.flush();

                // The bar starts at the bytes downloaded by an earlier run.
                this.publishBytes(true, this.totalBytes, this.downloadInfo.getTotalSize());

                DebugLog.flush();

                for (int i = 0; i < this.threads.length; ++i)
                {
                    this.threads[i] = new DownloadThread(this, "File Download Thread " + i);
                    this.threads[i].init();
                    this.threads[i].start();
                }

                DebugLog.flush();

                // Runs one pass per second. The loop ends when no worker is alive, the user
                // confirms cancelling, or the user declines reconnecting.
                while (this.updateProgress())
                {
                    waitOneSecond();
                }
            }
            catch (ProcessException e)
            {
                // to cancel installation.
                DebugLog.flush();
                // Workers must have ended before saving, so that no piece finishes after the
                // values are written back.
                this.waitForThreads();
                // Saved so the next run resumes from here. Only this path writes them back.
                this.downloadInfo.setScanIndex(this.scanIndex);
                this.downloadInfo.setDownloadSize(this.totalBytes);
                this.downloadInfo.setCompletedCount(this.completedCount);
                // Claims on files left unfinished are released, so the next run fetches them.
                for (Object file : this.downloadInfo.getFiles())
                    ((FileEntry) file).setChecked(false);
            }
            catch (Throwable e)
            {
                DebugLog.flush();
                // Any other failure is only logged: progress is not saved, and allSucceeded stays
                // false, so the activity finishes as cancelled.
                AppLogger.logThrowable(e);
            }
            finally
            {
                DebugLog.flush();
                // Runs on every path, including after the cancel path has already waited.
                this.stopThreads();
            }

            DebugLog.flush();

            return null;
        }

        /**
         * Updates current progress status of downloading the files.
         *
         * @return
         *      {@code true} if installation is still in progress; otherwise {@code false}.
         *
         * @throws ProcessException
         *      If requested to cancel an installation job from another thread.
         */
        private boolean updateProgress() throws ProcessException
        {
            boolean existsDownload = false;
            // Shadows the field of the same name. This one only sums the speed meters for this
            // pass.
            long totalBytes = 0;  // accumulated downloaded bytes.
            long totalTime  = 0;  // elapsed total time.
            long bytesDone  = 0;  // downloaded size in bytes.
            boolean retryFailed = false;

            for (DownloadThread t : this.threads)
            {
                // Checked before each worker, so a stop request is answered within one pass.
                // requestCancel returns true when the user confirmed, or when the task was
                // cancelled while asking.
                if (this.cancelRequested && this.requestCancel())
                {
                    this.allSucceeded = false;
                    return false;
                }

                if (t.isAlive())
                    existsDownload = true;

                // A busy worker triggers the reconnect prompt, but only the first one in a pass
                // asks the user. Later busy workers in the same pass wait one second instead.
                // cancelStep follows either way.
                if (t.isBusy())
                {
                    if (retryFailed)
                    {
                        this.waitOneSecond();
                    }
                    else
                    {
                        this.currentFileName = t.getDownloader().getFileName();
                        this.failedFileName = t.getDownloader().getFileName();

                        // Declining ends the loop with allSucceeded still false.
                        if (!this.requestReconnect())
                        {
                        	return false;
                        }

                        retryFailed = true;
                    }

                    t.cancelStep();
                }

                SpeedMeter speedMeter = t.getDownloader().getSpeedMeter();

                // Both totals are read under a single lock on the meter.
                synchronized (speedMeter)
                {
                    totalBytes += speedMeter.getTotalBytes();
                    totalTime += speedMeter.getTotalTime();
                }

                bytesDone += t.getBytesDone();
            }

            // The done figure adds the field totalBytes (finished pieces, including those restored
            // at start) to what the workers report.
            this.publishSpeed(true, totalTime / this.threads.length, totalBytes, bytesDone + this.totalBytes);
            // Success is recorded only on a pass where every worker has ended and no prompt
            // stopped the loop.
            if (!existsDownload)
                this.allSucceeded = true;
            return existsDownload;
        }

        /**
         * Requests to cancel an installation job from another thread.
         *
         * @return
         *      {@code true} if the installation job is canceled; otherwise {@code false}.
         *
         * @throws ProcessException
         *      If requested to cancel this task from another thread.
         */
        private boolean requestCancel() throws ProcessException
        {
            boolean cancelled = true;

            // A cancelled task skips the prompt and takes downloadAll's saving path instead.
            if (this.isCancelled())
            {
                throw new ProcessException();
            }

            // userAnswered is reset before posting, so a yes from an earlier dialog is not read.
            // Tag -1 shows the cancel dialog.
            synchronized (this)
            {
                this.waitingForAnswer = true;
                this.userAnswered = false;
                this.publishProgress(new Long[]{-1L});
            }

            // After the dialog closes, this is true only if the positive button was pressed.
            if (this.pauseThreadsAndWait())
                return this.userAnswered;

            // Reached only when the task was cancelled during the wait, which counts as
            // cancelling.
            return cancelled;
        }

        /**
         * Show a confirmation dialog to the user.
         */
        private synchronized void showCancelDialog()
        {
            // Runs on the UI thread via tag -1. The dialog is built once and shown again on later
            // requests.
            try
            {
                if (this.cancelDialog == null)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

                    builder.setTitle(R.string.app_name)
                           .setMessage("処理を中断しますか？")
                           .setPositiveButton("はい", new CancelClickListener(this))
                           .setNegativeButton("いいえ", null);
                    this.cancelDialog = builder.create();
                    // Tapping outside would dismiss it and count as "no". The back key still can
                    // dismiss it.
                    this.cancelDialog.setCanceledOnTouchOutside(false);
                    this.cancelDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                    this.cancelDialog.setOnDismissListener(new CancelDismissListener(this));
                    this.cancelDialog.show();
                }
                else if (!this.cancelDialog.isShowing())
                {
                    this.cancelDialog.show();
                }
            }
            finally
            {
                // Cleared before the dialog can be dismissed, so the same request does not prompt
                // again for the next worker in the pass.
                this.cancelRequested = false;
            }
        }

        /**
         * Requests to download the file again from another thread.
         *
         * @return
         *      {@code true} if requested to download again;
         *      {@code false} if requested to cancel installation.
         *
         * @throws ProcessException
         *      If requested to cancel this task from another thread.
         */
        private boolean requestReconnect() throws ProcessException
        {
            boolean reconnect = false;

            if (this.isCancelled())
            {
                throw new ProcessException();
            }

            synchronized (this)
            {
                this.waitingForAnswer = true;
                this.userAnswered = false;
                // Tag -2 shows the retry dialog. The flags are reset first for the same reason as
                // in requestCancel.
                this.publishProgress(new Long[]{-2L});
            }

            // True means the user chose to reconnect.
            if (this.pauseThreadsAndWait())
                return this.userAnswered;

            // Reached only when the task was cancelled during the wait, which ends the loop.
            return reconnect;
        }

        /**
         * Show a confirmation dialog to the user.
         */
        private synchronized void showRetryDialog()
        {
            // Runs on the UI thread via tag -2. The dialog is built once and reused, with the
            // message naming the file that failed this time.
            String fileName = String.format("%s%n", this.failedFileName);
            String message  = String.format("%s%n", "ファイルのダウンロードに失敗しました。");
            String retry    = String.format("%s", "再接続しますか？");
            if (this.retryDialog == null)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

                builder.setTitle(R.string.app_name)
                       .setMessage(fileName + message + retry)
                       .setPositiveButton("はい", new RetryClickListener(this))
                       .setNegativeButton("いいえ", null);
                this.retryDialog = builder.create();
                this.retryDialog.setCanceledOnTouchOutside(false);
                this.retryDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                this.retryDialog.setOnDismissListener(new RetryDismissListener(this));
                this.retryDialog.show();
            }
            else if (!this.retryDialog.isShowing())
            {
                this.retryDialog.setMessage(fileName + message + retry);
                this.retryDialog.show();
            }
        }

        /**
         * Pauses all download threads and waits until the confirmation dialog is dismissed,
         * then resumes the threads.
         *
         * @return
         *      {@code true} if the dialog was dismissed; {@code false} if this task was cancelled meanwhile.
         */
        private boolean pauseThreadsAndWait()
        {
            // Workers are paused so nothing finishes while the user decides.
            for (DownloadThread t : this.threads)
            {
                t.setPaused(true);
            }

            while (this.waitingForAnswer)
            {
                // Returns with the workers still paused. Ending them is left to downloadAll.
                if (this.isCancelled())
                {
                    return false;
                }

                // Polled every 100 ms until either dismiss listener clears the flag.
                AppUtils.sleepMillis(100);
            }

            for (DownloadThread t : this.threads)
            {
                t.setPaused(false);
            }

            return true;
        }

        /**
         * Requests the cancel confirmation of the installation job from another thread.
         */
        void requestStop()
        {
            DebugLog.flush();
            // Only sets a flag. The prompt appears on the background loop's next pass, which runs
            // about once a second.
            this.cancelRequested = true;
        }

        /**
         * Called when finished piece.
         *
         * @param file
         *      Completed file.
         *
         * @param bytesDone
         *      Number of completed download bytes.
         */
        public final synchronized void onPieceFinished(final FileEntry file, final long bytesDone)
        {
            // Runs on a worker thread. It marks the entry done and releases its claim, and isDone
            // keeps nextPiece from handing it out again.
            file.markDone();
            file.setChecked(false);

            // Taken while the task's lock is held. nextPiece takes only this list lock, so no lock
            // order is reversed.
            synchronized (this.downloadInfo)
            {
                FileList files = this.downloadInfo.getFiles();
                int i = this.scanIndex;

                // Skips the leading run of finished entries: with entries 0 to 2 done and 3 not,
                // scanIndex becomes 3. Entries finished out of order further on are passed over
                // later.
                while(i < files.size() && ((FileEntry) files.get(i)).isDone())
                    ++i;

                this.scanIndex = i;
            }


            synchronized (this.lock)
            {
                // Counted once per finished piece, and the new count is posted with tag 1.
                ++(this.completedCount);
                this.totalBytes += bytesDone;
                this.publishCount(true, this.completedCount);
            }
        }

        /**
         * Moves to next file.
         *
         * @return
         *      Next file to be downloaded.
         */
        public final FileEntry nextPiece()
        {
          // Each worker calls this to claim its next file. It returns null when there is no
          // downloadInfo or nothing unclaimed remains.
          if (this.downloadInfo != null)
          {
            synchronized (this.downloadInfo)
            {
              FileList files = this.downloadInfo.getFiles();

              for (int i = this.scanIndex; i < files.size(); ++i)
              {
                FileEntry file = (FileEntry) files.get(i);

                // Skips entries that are claimed or done. Setting checked under the list lock
                // means two workers never claim the same entry.
                if (!(file.isChecked() || file.isDone()))
                {
                  file.setChecked(true);

                  return file;
                }
              }

              return null;
            }
          }
          else
          {
            return null;
          }
        }

        @Override
        protected final Void doInBackground(final Object... params)
        {
            return this.downloadAll();
        }

        @Override
        protected final void onPostExecute(final Void result)
        {
            DebugLog.flush();
            super.onPostExecute(result);

            // The result reuses the launching intent with Index set to 1. On failure no intent is
            // returned.
            Intent request = this.activity.getIntent();

            request.putExtra("Index", 1);

            if (this.allSucceeded)
                this.activity.setResult(Activity.RESULT_OK, request);
            else
                this.activity.setResult(Activity.RESULT_CANCELED);

            this.activity.finish();
            // Cleared so onProgressUpdate ignores anything arriving after finish.
            this.activity = null;
        }

        @Override
        protected final void onPreExecute()
        {
            DebugLog.flush();
            super.onPreExecute();
        }

        @Override
        protected final void onProgressUpdate(final Object... params)
        {
            // Every publishProgress call passes a Long[], which arrives here as the varargs array
            // itself, so the cast holds.
            Object[] p = params;
            Long[] values = (Long[]) p;

            if (this.activity != null)
            {
                // Tags: 0 bytes, 1 file count, 2 speed, -1 cancel prompt, -2 retry prompt.
                switch ((int) values[0].longValue())
                {
                    case 0:
                        this.publishBytes(false, values[1], values[2]);
                        break;

                    case 1:
                        this.publishCount(false, values[1]);
                        break;

                    case 2:
                        this.publishSpeed(false, values[1], values[2], values[3]);
                        break;

                    case -1:
                        this.showCancelDialog();
                        break;

                    case -2:
                        this.showRetryDialog();
                        break;

                    default:
                        break;
                }

                super.onProgressUpdate(p);
            }
        }
    }
