/*
 * Merges one DataBlock's flags into another: the FlagFunc base merge runs first, then entries 53,
 * 57 and 70 of the primary list are each raised in dest to the source value when that is larger,
 * so this merge never lowers them.
 */
package jp.evdavio.jokei3trial;

import jp.evdavio.jokei3trial.audio.DataBlock;
import jp.evdavio.jokei3trial.audio.Value;
import jp.evdavio.jokei3trial.audio.ValueList;
import jp.evdavio.jokei3trial.command.FlagFunc;

public final class LayoutAdjuster extends FlagFunc {
    /**
     * Raises entry index of dest to at least that of source: 3 and 7 gives 7, while 9 and 7 keeps
     * 9.
     */
    private static void keepLarger(ValueList dest, ValueList source, int index) {
        Value destValue = dest.get(index);
        Value sourceValue = source.get(index);
        if (destValue.getNumber() < sourceValue.getNumber()) {
            destValue.setNumber(sourceValue.getNumber());
        }
    }

    @Override
    protected final void mergeFlags(DataBlock dest, DataBlock source) {
        // Runs before the maximum checks, so they see, and can override, what the base merge wrote
        // at those three entries.
        super.mergeFlags(dest, source);
        ValueList destPrimary = dest.primary;
        ValueList sourcePrimary = source.primary;
        keepLarger(destPrimary, sourcePrimary, 53);
        keepLarger(destPrimary, sourcePrimary, 57);
        keepLarger(destPrimary, sourcePrimary, 70);
    }
}
