package jp.evdavio.jokei3trial.command;

import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.audio.BaseCommand;

/**
 * 選択処理command。
 */
public final class SelectCommand extends BaseCommand {

    @Override
    public final void execute() throws UnsupportedValueException {
        int mode = currentValue().getNumber();

        switch (mode) {
        case 0: {
            // Only mode 0 exists. Its single argument goes to interpreter.selectBuffer, and any
            // other mode throws.
            int bufferId = currentValue().getNumber();
            interpreter.selectBuffer(bufferId);
            break;
        }
        default:
            throw new UnsupportedValueException("FuncSelect", mode);
        }
    }
}
