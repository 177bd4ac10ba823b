package jp.evdavio.jokei3trial.view;

import android.content.DialogInterface;

/**
     * This {@code OnDismissListener} ends the owner task's wait for an answer
     * when the cancel confirmation dialog is dismissed.
     */
    final class CancelDismissListener implements DialogInterface.OnDismissListener
    {
        final InstallTask task;

        /**
         * Initializes a new instance of {@code CancelDismissListener} class.
         * Creates a new instance that will be called when the dialog is dismissed.
         *
         * @param task
         *      The owner task.
         */
        CancelDismissListener(final InstallTask task)
        {
            this.task = task;
        }

        @Override
        public final void onDismiss(final DialogInterface dialog)
        {
            // Any dismissal, including "no" and the back key, ends the background wait. The answer
            // itself is read from userAnswered.
            this.task.waitingForAnswer = false;
        }
    }
