/*
 * Handles the single font call, code 0, which sets the text renderer's font size; any other code
 * throws.
 */
package jp.evdavio.jokei3trial.command;

import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.audio.BaseCommand;

/**
 * Font commands.
 */
public final class FontFunc extends BaseCommand {

    @Override
    public final void execute() throws UnsupportedValueException {
        final int code = currentValue().getNumber();

        switch (code) {
        case 0:
            {
                final int size = currentValue().getNumber();
                // the second argument is read but not used
                currentValue().getNumber();
                
                this.setFontSize(size);
            }
            break;
            
        default:  throw new UnsupportedValueException("FuncFont", code);
        }
    }
    
    /**
     * Can also be called directly, and it only forwards the size to the engine's text renderer.
     */
    public final void setFontSize(int size) {
        engine.getTextRenderer().setFontSize(size);
    }
}
