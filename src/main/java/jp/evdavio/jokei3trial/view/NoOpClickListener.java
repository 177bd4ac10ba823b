/*
 * Supplies a dialog button listener that does nothing when clicked, for buttons whose press needs
 * no action from the save/load screen.
 */
package jp.evdavio.jokei3trial.view;

import android.content.DialogInterface;

/**
     * ダイアログのボタン押下時に何もしないリスナークラス
     */
    final class NoOpClickListener implements DialogInterface.OnClickListener
    {
        /**
         * Set once in the constructor; onClick never reads it.
         */
        final SaveLoadActivity activity;

        /**
         * NoOpClickListenerオブジェクトの初期化を行います。
         */
        NoOpClickListener(final SaveLoadActivity activity)
        {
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
