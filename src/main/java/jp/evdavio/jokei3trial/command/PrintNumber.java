/*
 * Formats a script-supplied integer as text and draws it, optionally as full-width digits. Mode 0
 * reads the number and takes the style from secondary value 36 and the digit count from value 37.
 * It then formats the text, logs it when two engine flags are set, draws it, and stores the
 * renderer's final position in secondary values 46 and 47. Any other mode throws.
 */
package jp.evdavio.jokei3trial.command;

import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.audio.BaseCommand;
import jp.evdavio.jokei3trial.audio.ValueList;

public final class PrintNumber extends BaseCommand {
    private final NumberState state = new NumberState();

    @Override public final void execute() throws UnsupportedValueException {
        // The first value selects the mode; for mode 0 the following currentValue() read supplies
        // the number to print.
        int mode = this.currentValue().getNumber();
        switch (mode) {
        case 0: {
            int toPrint = this.currentValue().getNumber();
            ValueList secondary = this.gameState.secondary;
            TextRenderer renderer = this.interpreter.prepareTextRenderer();
            state.charStyle = secondary.get(36).getNumber();
            state.digits = secondary.get(37).getNumber();
            state.value = toPrint;
            state.enabled = false;
            state.renderer = renderer;
            // Digits 3 gives the format %03d, so 7 prints as 007; digits 0 or less gives plain %d.
            String format = (state.digits > 0)
                    ? String.format("%%0%d%c", state.digits, 'd')
                    : String.format("%%%c", 'd');
            // Only style 1 switches to full width; every other style keeps ASCII digits.
            boolean fullWidth = (state.charStyle == 1);
            String formatted = String.format(format, state.value);
            if (fullWidth) {
                // shift ASCII characters into the full-width range
                StringBuilder sb = new StringBuilder();
                int length = formatted.length();
                for (int i = 0; i < length; i++) {
                    // Each character moves by 0xff10 - '0', so '7' becomes U+FF17 and '-' becomes
                    // U+FF0D.
                    sb.append((char) (formatted.charAt(i) - '0' + 0xff10));
                }
                formatted = sb.toString();
            }
            state.renderer.text = formatted;
            this.interpreter.getBackLogFunc().prepareBackLog();
            // Text goes to the back log only when flags 128 and 256 are both set.
            if (this.engine.testFlag(128) && this.engine.testFlag(256))
                this.interpreter.getBackLog().current().appendText(state.renderer.text);
            state.renderer.drawText();
            // The renderer position is read after drawText() and written to secondary 46 and 47 for
            // later commands.
            secondary.get(46).setNumber(renderer.position.x);
            secondary.get(47).setNumber(renderer.position.y);
            break;
        }
        default:
            throw new UnsupportedValueException("FuncValue", mode);
        }
    }
}
