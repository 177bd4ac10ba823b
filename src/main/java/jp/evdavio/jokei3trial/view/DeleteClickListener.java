package jp.evdavio.jokei3trial.view;

import android.content.DialogInterface;

/**
     * ダイアログのボタン押下時に、スロット番号をSaveLoadActivityへ渡すリスナークラス
     */
    final class DeleteClickListener implements DialogInterface.OnClickListener
    {
        final SaveLoadActivity activity;
        private final SlotView slot;

        /**
         * Initializes a new instance of {@code DeleteClickListener} class.
         *
         * @param activity
         *      View object of save/load screen.
         *
         * @param slot
         *      View object of slot.
         */
        DeleteClickListener(final SaveLoadActivity activity, final SlotView slot)
        {
            this.activity = activity;
            this.slot = slot;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onClick(final DialogInterface dialog, final int which)
        {
            // Only the saved index reaches the activity, unlike the overwrite listener, which also
            // passes the slot view. The pressed button is not checked.
            SaveLoadActivity.finishWithLoadIndex(this.activity, this.slot.savedIndex);
        }
    }
