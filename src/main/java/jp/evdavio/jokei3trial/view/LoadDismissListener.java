/*
 * Gives the save/load screen's dialogs a dismiss listener whose onDismiss ignores the dialog it is
 * given. Closing a dialog by any path therefore changes nothing on the screen through this
 * listener.
 */
package jp.evdavio.jokei3trial.view;

import android.content.DialogInterface;

/**
     * ダイアログを閉じた時に何もしないリスナークラス
     */
    final class LoadDismissListener implements DialogInterface.OnDismissListener
    {
        final SaveLoadActivity activity;

        /**
         * Initializes a new instance of {@code LoadDismissListener} class.
         *
         * @param activity
         *      View object of save/load screen.
         */
        LoadDismissListener(final SaveLoadActivity activity)
        {
            // Same as NoOpDismissListener: the activity is kept but unused, and dismissal triggers
            // nothing.
            this.activity = activity;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onDismiss(final DialogInterface dialog)
        {
            // NOP
        }
    }
