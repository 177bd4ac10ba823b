package jp.evdavio.jokei3trial.view;

import android.content.DialogInterface;

/**
     * This {@code OnClickListener} provides a means of retrying downloading the
     * file when the user tapped "YES" button in the confirmation dialog.
     */
    final class RetryClickListener implements DialogInterface.OnClickListener
    {
        final InstallTask task;

        /**
         * Initializes a new instance of {@code RetryClickListener} class.
         *
         * @param task
         *      The owner task.
         */
        RetryClickListener(final InstallTask task)
        {
            this.task = task;
        }

        @Override
        public final void onClick(final DialogInterface dialog, final int which)
        {
            // Set only by the positive button. requestReconnect reads it after dismissal and
            // reconnects when it is true.
            this.task.userAnswered = true;
        }
    }
