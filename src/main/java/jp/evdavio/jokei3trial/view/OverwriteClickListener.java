package jp.evdavio.jokei3trial.view;

import android.content.DialogInterface;

/**
     * 確認ダイアログのボタン押下時に、スロットの処理をSaveLoadActivityへ渡すリスナークラス
     */
    final class OverwriteClickListener implements DialogInterface.OnClickListener
    {
        final SaveLoadActivity activity;
        private final SlotView slot;

        /**
         * Initializes a new instance of {@code OverwriteClickListener} class.
         *
         * @param activity
         *      View object of save/load screen.
         *
         * @param slot
         *      View object of slot.
         */
        OverwriteClickListener(final SaveLoadActivity activity, final SlotView slot)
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
            // Passes the slot's saved index and the slot view to the activity. Neither the dialog
            // nor the pressed button is consulted.
            SaveLoadActivity.saveToSlot(this.activity, this.slot.savedIndex, this.slot);
        }
    }
