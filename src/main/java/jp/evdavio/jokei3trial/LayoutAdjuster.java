package jp.evdavio.jokei3trial;

import jp.evdavio.jokei3trial.audio.DataBlock;
import jp.evdavio.jokei3trial.audio.Value;
import jp.evdavio.jokei3trial.audio.ValueList;
import jp.evdavio.jokei3trial.command.FlagFunc;

public final class LayoutAdjuster extends FlagFunc {
    /**
     * Raises entry i of first to at least entry i of second: 3 and 7 gives 7, while 9 and 7 keeps
     * 9.
     */
    private static void equalizeBounds(ValueList first, ValueList second, int i) {
        Value firstValue = first.get(i);
        Value secondValue = second.get(i);
        if (firstValue.getNumber() < secondValue.getNumber()) {
            firstValue.setNumber(secondValue.getNumber());
        }
    }

    @Override
    protected final void mergeFlags(DataBlock dataBlock, DataBlock dataBlock2) {
        // After the base merge, entries 53, 57 and 70 keep the larger value.
        super.mergeFlags(dataBlock, dataBlock2);
        ValueList primary = dataBlock.primary;
        ValueList primary2 = dataBlock2.primary;
        equalizeBounds(primary, primary2, 53);
        equalizeBounds(primary, primary2, 57);
        equalizeBounds(primary, primary2, 70);
    }
}
