/*
 * Passes script calls on to the interpreter's file pool. Code 0 resizes the pool to the given
 * number, codes 1 and 2 load or write a named file at a slot index, and any other code throws.
 */
package jp.evdavio.jokei3trial.command;

import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.audio.BaseCommand;

/**
 * Script function block "FuncFile".
 */
public final class FileFunc extends BaseCommand {

    @Override
    public final void execute() throws UnsupportedValueException {
        final int code = currentValue().getNumber();

        switch (code) {
        case 0:
            {
                final int index = currentValue().getNumber();                
    
                interpreter.getFilePool().resize(index);
            }
            break;
    
        case 1:
            {
                // For both the load and the write, the file name comes before the index in the
                // arguments.
                final String filename = currentValue().getText();
                final int index = currentValue().getNumber();
                
                interpreter.getFilePool().loadAt(filename, index);
            }
            break;
    
        case 2:
            {
                final String filename = currentValue().getText();
                final int index = currentValue().getNumber();
                interpreter.getFilePool().writeAt(filename, index);
            }
            break;
        default: throw new UnsupportedValueException("FuncFile", code);
        }
    }
}
