package jp.evdavio.jokei3trial.command;

import jp.evdavio.jokei3trial.AI6ScriptException;
import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.layer.FadeSprite;
import jp.evdavio.jokei3trial.audio.BaseCommand;

/**
 * スクリーン描画command。
 */
public final class ScreenCommand extends BaseCommand {

    /**
     * This is true while the shared transition is active. TransitionCommand checks it before
     * starting a new fade.
     */
    public static boolean isLayerBusy() {
        return FadeSprite.getInstance().getTransition().isActive();
    }

    @Override
    public final void execute() throws UnsupportedValueException, AI6ScriptException {
        int subcmd = currentValue().getNumber();

        switch (subcmd) {
        case 0: {
            int param0 = currentValue().getNumber();
            int param1 = currentValue().getNumber();
            // The value is clamped to 0..255, e.g. -5 becomes 0 and 300 becomes 255.
            param1 = param1 < 0 ? 0 : Math.min(0xff, param1);
            FadeSprite.getInstance().getTransition().fadeToColor(param0, param1);
            break;
        }
        case 1: {
            int param0 = currentValue().getNumber();
            // This uses the same clamp to 0..255 as case 0.
            param0 = param0 < 0 ? 0 : Math.min(0xff, param0);
            FadeSprite.getInstance().getTransition().fadeFromBlack(param0);
            break;
        }
        case 2: {
            // Case 2 reads the destination before the source, while case 3 reads the source first.
            // Keep the script order when editing either case.
            int destX = currentValue().getNumber();
            int destY = currentValue().getNumber();
            int srcX = currentValue().getNumber();
            int srcY = currentValue().getNumber();
            int width = currentValue().getNumber();
            int height = currentValue().getNumber();
            int tile = currentValue().getNumber();
            FadeSprite.getInstance().getTransition().crossFade(destX, destY, srcX, srcY, width, height, tile);
            break;
        }
        case 3: {
            int srcX = currentValue().getNumber();
            int srcY = currentValue().getNumber();
            int destX = currentValue().getNumber();
            int destY = currentValue().getNumber();
            int width = currentValue().getNumber();
            int height = currentValue().getNumber();
            FadeSprite.getInstance().getTransition().fadeOut(srcX, srcY, destX, destY, width, height);
            break;
        }
        case 4: {
            boolean busy = isLayerBusy();
            // The script polls this flag to wait until the transition has finished.
            writeBool(busy);
            break;
        }
        default:
            throw new UnsupportedValueException("FuncScreen", subcmd);
        }
    }
}
