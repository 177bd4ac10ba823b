/*
 * Handles a wait command. Modes 0 and 1 each read a delay and an interruptible flag, reset the
 * engine timer, then wait, and differ only in the last argument to waitMillis.
 */
package jp.evdavio.jokei3trial.command;

import jp.evdavio.jokei3trial.AI6ScriptException;
import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.audio.BaseCommand;

public final class WaitCommand extends BaseCommand {
    @Override
    public final void execute() throws UnsupportedValueException,
            AI6ScriptException {
        int mode = this.currentValue().getNumber();
        switch (mode) {
        case 0: {
            int delay = this.currentValue().getNumber();
            // Any nonzero interruptible value is passed to waitMillis as true.
            int interruptible = this.currentValue().getNumber();
            this.engine.resetTimer();
            this.engine.waitMillis(delay, (interruptible != 0), false);
            break;
        }
        case 1: {
            int delay = this.currentValue().getNumber();
            int interruptible = this.currentValue().getNumber();
            this.engine.resetTimer();
            this.engine.waitMillis(delay, (interruptible != 0), true);
            break;
        }
        default:
            // Any other mode throws, carrying the mode value.
            throw new UnsupportedValueException("FuncWait", mode);
        }
    }
}
