/*
 * Script command that starts screen transitions on the shared ScreenTransition held by the
 * FadeSprite singleton. It runs full-screen fades to a color or from black, and rectangular
 * cross-fades and fade-outs. It can also report whether a transition is still running.
 * TransitionCommand calls the static isTransitionActive too, before starting its own transitions.
 */
package jp.evdavio.jokei3trial.command;

import jp.evdavio.jokei3trial.AI6ScriptException;
import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.layer.FadeSprite;
import jp.evdavio.jokei3trial.audio.BaseCommand;

/**
 * スクリーン描画command。
 */
public final class ScreenCommand extends BaseCommand {

    public static boolean isTransitionActive() {
        return FadeSprite.getInstance().getTransition().isActive();
    }

    @Override
    public final void execute() throws UnsupportedValueException, AI6ScriptException {
        int subcmd = currentValue().getNumber();

        switch (subcmd) {
        case 0: {
            int color = currentValue().getNumber();
            int duration = currentValue().getNumber();
            // Durations are clamped to 0..255: -5 becomes 0, 300 becomes 255, and 40 stays 40.
            duration = duration < 0 ? 0 : Math.min(0xff, duration);
            FadeSprite.getInstance().getTransition().fadeToColor(color, duration);
            break;
        }
        case 1: {
            int duration = currentValue().getNumber();
            // This is the same clamp as mode 0, applied before the fade from black.
            duration = duration < 0 ? 0 : Math.min(0xff, duration);
            FadeSprite.getInstance().getTransition().fadeFromBlack(duration);
            break;
        }
        case 2: {
            // Cases 2 and 3 both read the rectangle first, then the type and the duration; case 2
            // reads a fill color between them. Keep the script order when editing either case.
            int x = currentValue().getNumber();
            int y = currentValue().getNumber();
            int width = currentValue().getNumber();
            int height = currentValue().getNumber();
            int color = currentValue().getNumber();
            int type = currentValue().getNumber();
            int duration = currentValue().getNumber();
            // The rectangle modes 2 and 3 pass their duration on as read, without the 0..255
            // clamp.
            FadeSprite.getInstance().getTransition().crossFade(x, y, width, height, color, type, duration);
            break;
        }
        case 3: {
            int x = currentValue().getNumber();
            int y = currentValue().getNumber();
            int width = currentValue().getNumber();
            int height = currentValue().getNumber();
            int type = currentValue().getNumber();
            int duration = currentValue().getNumber();
            FadeSprite.getInstance().getTransition().fadeOut(x, y, width, height, type, duration);
            break;
        }
        case 4: {
            boolean busy = isTransitionActive();
            // Mode 4 reports whether the shared transition is active.
            writeBool(busy);
            break;
        }
        default:
            throw new UnsupportedValueException("FuncScreen", subcmd);
        }
    }
}
