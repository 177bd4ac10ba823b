package jp.evdavio.jokei3trial.command;

import android.graphics.Point;

import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.audio.BaseCommand;

/**
 * 画面タッチ入力command。
 */
public final class MouseCommand extends BaseCommand {

    /**
     * The mode is read first. Each case then reads exactly its own arguments, so the next command
     * starts at the right place in the script stream.
     */
    @Override
    public final void execute() throws UnsupportedValueException {
        int mode = currentValue().getNumber();

        switch (mode) {
        case 0:
            settings.updateState();
            break;

        case 1:
            settings.updateState();
            break;

        case 2: // タップ位置 -> secondary[27], secondary[28]
            Point tap = settings.getTapPoint();
            input.secondary.get(27).setNumber(tap.x);
            input.secondary.get(28).setNumber(tap.y);
            break;

        case 3: // 引数は読み捨て
            // Both reads advance the argument cursor. Dropping either one would shift every later
            // argument by one.
            currentValue().getNumber();
            currentValue().getNumber();
            settings.clearScroll();
            break;

        case 4:
            settings.resetState();
            // Mode 4 always reports 0 back to the script after resetting.
            writeInt(0);
            break;

        case 5: // 引数は読み捨て
            currentValue().getNumber();
            settings.clearPending();
            break;

        case 6: // 引数は読み捨て
            currentValue().getNumber();
            settings.clearTap();
            settings.clearFling();
            break;

        // An unknown mode aborts with the command name and mode instead of being skipped.
        default:
            throw new UnsupportedValueException("FuncMouse", mode);
        }
    }
}
