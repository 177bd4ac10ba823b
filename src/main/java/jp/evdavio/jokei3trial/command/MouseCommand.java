/*
 * Script command for touch input. Depending on the mode it refreshes or resets the gesture
 * handler's state, copies the last tap position into the secondary value list, or clears scroll,
 * pending, tap and fling state. Several modes read arguments only to consume them, keeping the
 * script's arguments in step.
 */
package jp.evdavio.jokei3trial.command;

import android.graphics.Point;

import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.audio.BaseCommand;

/**
 * 画面タッチ入力command。
 */
public final class MouseCommand extends BaseCommand {

    @Override
    public final void execute() throws UnsupportedValueException {
        int mode = currentValue().getNumber();

        switch (mode) {
        case 0:
            gestureHandler.updateState();
            break;

        case 1:
            gestureHandler.updateState();
            break;

        case 2: // タップ位置 -> secondary[27], secondary[28]
            Point tap = gestureHandler.getTapPoint();
            gameState.secondary.get(27).setNumber(tap.x);
            gameState.secondary.get(28).setNumber(tap.y);
            break;

        case 3: // 引数は読み捨て
            // Both values are read and discarded before the scroll is cleared.
            currentValue().getNumber();
            currentValue().getNumber();
            gestureHandler.clearScroll();
            break;

        case 4:
            gestureHandler.resetState();
            // After the reset, mode 4 always answers 0 to the script.
            writeInt(0);
            break;

        case 5: // 引数は読み捨て
            currentValue().getNumber();
            gestureHandler.clearPending();
            break;

        case 6: // 引数は読み捨て
            currentValue().getNumber();
            gestureHandler.clearTap();
            gestureHandler.clearFling();
            break;

        default:
            throw new UnsupportedValueException("FuncMouse", mode);
        }
    }
}
