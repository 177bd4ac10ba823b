/*
 * Dispatches the numbered script calls that act on the message history. The first number picks the
 * call, and each call then reads its own arguments before it works on the interpreter's back log
 * or on engine flags 128 and 256.
 */
package jp.evdavio.jokei3trial.command;

import jp.evdavio.jokei3trial.DialogUtil;
import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.audio.BaseCommand;
import jp.evdavio.jokei3trial.audio.TextBuffer;

/**
 * Script function block "FuncBackLog"; works on the message history.
 */
public final class BackLogFunc extends BaseCommand {

    @Override
    public final void execute() throws UnsupportedValueException {
        final int code = currentValue().getNumber();

        switch (code) {
        case 0:
            {
                final int index = currentValue().getNumber();
                interpreter.getBackLog().fill(index);
            }
            break;

        case 1:
            interpreter.getBackLog().rewind();
            break;

        case 2:
            prepareBackLog();
            break;

        case 3:
            // Flag 256 is cleared only while flag 128 is set, which is the same condition
            // prepareBackLog checks before it sets flag 256.
            if (engine.testFlag(128)) {
                engine.clearFlag(256);
            }
            break;

        case 4:
            writeInt(interpreter.getBackLog().countNonEmpty());
            break;
            
        case 5:
            {
                // the argument is read but not used
                currentValue().getNumber();
                // The deprecated calls still write 0, so the script receives a result after the
                // argument has been consumed.
                DialogUtil.showError("%s#getPtr() is deprecated", getClass());
                writeInt(0);
            }
            break;

        case 6:
            {
                final int index = currentValue().getNumber();
                final TextBuffer text = interpreter.getBackLog().get(index);
                // A missing entry and an entry with no items both give 0.
                writeInt(text != null && text.hasItems() ? 1 : 0);
            }
            break;

        case 7:
            {
                // the argument is read but not used
                currentValue().getNumber();
                DialogUtil.showError("%s#name() is deprecated", getClass());
                writeInt(0);
            }
            break;
            
        case 8:
            interpreter.getBackLog().backtrack();
            break;
        
        default: throw new UnsupportedValueException("FuncBackLog", code);
        }
    }

    /**
     * Does nothing unless flag 128 is set. It then sets flag 256 if that flag is already set or if
     * the back log advances; when advance returns false, it shows an error dialog instead.
     */
    public final void prepareBackLog() {
        if (engine.testFlag(128)) {
            if (engine.testFlag(256) || interpreter.getBackLog().advance()) {
                engine.setFlag(256);
            } else {
                DialogUtil.showError("履歴バッファが作成されていません");
            }
        }
    }
}
