/*
 * Script command for waits and input checks. Mode 0 waits either a number of ticks or for a click,
 * and mode 1 reports whether the gesture handler accepts a key code. Mode 2 flushes a pending
 * screen refresh, and mode 3 does nothing. Mode 0's waits loop on engine.waitForInput and end
 * early on the key codes and settings tested in its conditions.
 */
package jp.evdavio.jokei3trial.command;

import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.AI6ScriptException;
import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.audio.BaseCommand;

/**
 * UI制御command。
 */
public final class UiCommand extends BaseCommand {

    /**
     * キー入力状態を取得する。
     */
    private boolean isInputPressed(int keyCode) {
        return gestureHandler.isKeyAccepted(keyCode);
    }

    @Override
    public final void execute() throws UnsupportedValueException, AI6ScriptException {
        int mode = currentValue().getNumber();

        switch (mode) {
        case 0: {
            int waitTimer = currentValue().getNumber();
            if (0 < waitTimer) {
                // With a positive timer, the wait is skipped when key 256 is accepted. It is also
                // skipped when flag 0x4000 is clear and key 258, key 259 or
                // GameSettings.isOneMesActive holds. && binds tighter than ||, so 256 skips the
                // wait even with the flag set.
                if (!engine.testFlag(0x4000)
                        && (isInputPressed(258)
                        || isInputPressed(259)
                        || GameSettings.isOneMesActive())
                        || isInputPressed(256)) {
                    break;
                }
                engine.resetTimer();
                engine.waitTicks(waitTimer);
            } else {
                // クリック待ち
                while (engine.waitForInput()
                        && (engine.testFlag(0x4000)
                        || !isInputPressed(259) && !GameSettings.isOneMesActive())
                        && !isInputPressed(256)) {
                }
                // This loop goes on while 256 is still accepted. A click wait that ended on 256
                // lasts until 256 is no longer accepted, 259 is accepted, isOneMesActive turns
                // true or waitForInput returns false.
                while (isInputPressed(256)
                        && engine.waitForInput()
                        && !isInputPressed(259)
                        && !GameSettings.isOneMesActive()) {
                }
            }
            break;
        }
        case 1: {
            int keyCode = currentValue().getNumber();
            writeBool(isInputPressed(keyCode));
            break;
        }
        case 2:
            {
                // Mode 2 asks the engine's screen controller to flush a pending refresh.
                engine.getScreenController().flushRefresh();
                break;
            }
        case 3: // 何もしない
            break;
        default:
            throw new UnsupportedValueException("FuncUI", mode);
        }
    }
}
