package jp.evdavio.jokei3trial.view;

import android.content.DialogInterface;

/**
     * This {@code OnDismissListener} ends the owner task's wait for an answer
     * when the retry confirmation dialog is dismissed.
     */
    final class RetryDismissListener implements DialogInterface.OnDismissListener
    {
        final InstallTask task;

        /**
         * Initializes a new instance of {@code RetryDismissListener} class.
         *
         * @param task
         *      The owner task.
         */
        RetryDismissListener(final InstallTask task)
        {
            this.task = task;
        }

        @Override
        public final void onDismiss(final DialogInterface dialog)
        {
            // Releases pauseThreadsAndWait on any dismissal. Without a prior yes, the installation
            // stops.
            this.task.waitingForAnswer = false;
        }
    }
