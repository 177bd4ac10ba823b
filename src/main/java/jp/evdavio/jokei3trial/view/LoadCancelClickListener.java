/*
 * Gives the save/load screen's dialogs a button listener whose onClick ignores both the dialog and
 * which button was pressed. Attaching it therefore adds no behaviour of its own beyond what the
 * dialog already does on any button press.
 */
package jp.evdavio.jokei3trial.view;

import android.content.DialogInterface;

/**
     * ダイアログのボタン押下時に何もしないリスナークラス
     */
    final class LoadCancelClickListener implements DialogInterface.OnClickListener
    {
        final SaveLoadActivity activity;

        /**
         * Initializes a new instance of {@code LoadCancelClickListener} class.
         *
         * @param activity
         *      View object of save/load screen.
         */
        LoadCancelClickListener(final SaveLoadActivity activity)
        {
            // Same as NoOpClickListener: the activity is kept but unused, and a press only closes
            // the dialog.
            this.activity = activity;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onClick(final DialogInterface dialog, final int which)
        {
            // NOP
        }
    }
