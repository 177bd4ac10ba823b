/*
 * Supplies a dismiss listener that does nothing, for save/load screen dialogs whose closing needs
 * no follow-up action.
 */
package jp.evdavio.jokei3trial.view;

import android.content.DialogInterface;

/**
     * ダイアログを閉じた時に何もしないリスナークラス
     */
    final class NoOpDismissListener implements DialogInterface.OnDismissListener
    {
        /**
         * Set once in the constructor; onDismiss never reads it.
         */
        final SaveLoadActivity activity;

        /**
         * NoOpDismissListenerオブジェクトの初期化を行います。
         */
        NoOpDismissListener(final SaveLoadActivity activity)
        {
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
