/*
 * Accepts script calls 0 to 5 without acting on them. Codes 2 and 3 read and drop one number so
 * that the next argument read starts after it, and any other code throws.
 */
package jp.evdavio.jokei3trial.command;

import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.audio.BaseCommand;

/**
 * Script function block "FuncExec". Its calls only consume their arguments.
 */
public final class ExecFunc extends BaseCommand {

    @Override
    public final void execute() throws UnsupportedValueException {
        final int code = currentValue().getNumber();

        switch (code) {
        case 0:
            break;

        case 1:
            break;
            
        case 2:
            currentValue().getNumber();
            break;
            
        case 3:
            currentValue().getNumber();
            break;
            
        case 4:
            break;
            
        case 5:
            break;

        default:  throw new UnsupportedValueException("FuncExec", code);
        }
    }
}
