/*
 * Script command for movies and event images that plays nothing. Modes 0 and 1 consume a text and
 * a number, mode 6 consumes two numbers, modes 2, 4 and 5 do nothing, and mode 3 answers 0.
 */
package jp.evdavio.jokei3trial.command;

import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.audio.BaseCommand;

/**
 * 動画/イベントCG表示command。
 * 動画再生は行わず、引数の読み捨てのみ行う。
 */
public final class MovieCommand extends BaseCommand {

    protected MovieCommand() {
    }

    public static MovieCommand create() {
        return new MovieCommand();
    }

    @Override
    public final void execute() throws UnsupportedValueException {
        int mode = currentValue().getNumber();

        switch (mode) {
        case 0:
            currentValue().getText();
            currentValue().getNumber();
            break;

        case 1:
            currentValue().getText();
            currentValue().getNumber();
            break;

        case 2:
        case 4:
        case 5:
            // 何もしない
            break;

        case 3:
            // Mode 3 always reports 0 to the script.
            writeInt(0);
            break;

        case 6:
            currentValue().getNumber();
            currentValue().getNumber();
            break;

        default:
            throw new UnsupportedValueException("FuncMovie", mode);
        }
    }
}
