package jp.evdavio.jokei3trial.view;

import android.content.DialogInterface;

/**
     * This {@code OnClickListener} provides a means of cancelling the installation
     * when the user tapped "YES" button in the confirmation dialog.
     */
    final class CancelClickListener implements DialogInterface.OnClickListener
    {
        final InstallTask task;

        /**
         * Initializes a new instance of {@code CancelClickListener} class.
         *
         * @param task
         *      The owner task.
         */
        CancelClickListener(final InstallTask task)
        {
            this.task = task;
        }

        @Override
        public final void onClick(final DialogInterface dialog, final int which)
        {
            // Only the positive button has this listener, so it is the only way userAnswered
            // becomes true. The dismiss listener then ends the wait.
            this.task.userAnswered = true;
        }
    }
