package jp.evdavio.jokei3trial.view;

import jp.evdavio.jokei3trial.cache.FileEntry;

/**
     * This {@code Thread} class works for downloading game resources using worker thread.
     *
     * @see jp.evdavio.jokei3trial.cache.DownloadThread
     */
    final class DownloadThread extends jp.evdavio.jokei3trial.cache.DownloadThread
    {
        /**
         * Both fields refer to the same task. The callbacks below run on this worker thread and
         * rely on the task's locking of the shared file list.
         */
        final InstallTask task;
        private final InstallTask owner;  // the owner task.

        /**
         * Initializes a new instance of {@code DownloadThread} class.
         *
         * @param task
         *      Installation task to be executed.
         *
         * @param name
         *      The name of this thread.
         */
        DownloadThread(final InstallTask task, final String name)
        {
            super(name);
            this.task = task;
            this.owner = task;
        }

        @Override
        protected final void onComplete(final FileEntry completed, final long bytes)
        {
            this.owner.onPieceFinished(completed, bytes);
        }

        @Override
        protected final FileEntry nextTarget()
        {
            return this.owner.nextPiece();
        }
    }
