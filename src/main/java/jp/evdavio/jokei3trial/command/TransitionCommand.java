/*
 * Script command that finishes screen transitions by copying the shared ScreenTransition buffer
 * onto layer 0 of LayerManager and then stopping the transition. If none is active, modes 0 and 1
 * first start a full-screen or rectangular transition with color -1. Mode 2 only copies and stops,
 * and mode 3 sets the transition's z-order. In modes 0 and 1 the copy and stop always run; an
 * error from starting the transition is rethrown only after them.
 */
package jp.evdavio.jokei3trial.command;

import jp.evdavio.jokei3trial.AI6ScriptException;
import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.layer.FadeSprite;
import jp.evdavio.jokei3trial.layer.Layer;
import jp.evdavio.jokei3trial.layer.LayerManager;
import jp.evdavio.jokei3trial.layer.ScreenTransition;
import jp.evdavio.jokei3trial.audio.BaseCommand;

/**
 * トランジション制御command。
 */
public final class TransitionCommand extends BaseCommand {

    /**
     * Every mode uses the transition owned by the FadeSprite singleton, the same one ScreenCommand
     * drives.
     */
    private ScreenTransition getTransition() {
        return FadeSprite.getInstance().getTransition();
    }

    @Override
    public final void execute() throws UnsupportedValueException, AI6ScriptException {
        int mode = currentValue().getNumber();

        switch (mode) {
        case 0: {
            int duration = currentValue().getNumber();
            Layer screen = LayerManager.getInstance().getLayer(0);
            ScreenTransition transition = getTransition();
            AI6ScriptException error = null;
            // A transition already running is not restarted; its buffer is still copied and it is
            // still stopped.
            if (!ScreenCommand.isTransitionActive()) {
                try {
                    // Unlike ScreenCommand mode 0, the duration reaches fadeToColor without the
                    // 0..255 clamp.
                    transition.fadeToColor(-1, duration);
                } catch (AI6ScriptException e) {
                    // The error is held until the buffer has been copied and the transition
                    // stopped, then rethrown. This way the screen is updated and the transition
                    // ends even on failure.
                    error = e;
                }
            }
            Layer layer = transition.getBuffer().getLayer();
            // The whole transition-bounds size is copied, with origin 0,0 on both sides.
            screen.copyFrom(0, 0, transition.getBounds().width(), transition.getBounds().height(), layer, 0, 0);
            transition.stop();
            if (error != null) {
                throw error;
            }
            break;
        }
        case 1: {
            int x = currentValue().getNumber();
            int y = currentValue().getNumber();
            int width = currentValue().getNumber();
            int height = currentValue().getNumber();
            int type = currentValue().getNumber();
            int duration = currentValue().getNumber();
            Layer screen = LayerManager.getInstance().getLayer(0);
            ScreenTransition transition = getTransition();
            AI6ScriptException error = null;
            if (!ScreenCommand.isTransitionActive()) {
                try {
                    transition.crossFade(x, y, width, height, -1, type, duration);
                } catch (AI6ScriptException e) {
                    error = e;
                }
            }
            Layer layer = transition.getBuffer().getLayer();
            // Mode 1 copies only the rectangle, from x,y in the buffer to the same x,y on screen:
            // x 10, y 20, 100 by 50 covers 10..110 by 20..70.
            screen.copyFrom(x, y, width, height, layer, x, y);
            transition.stop();
            if (error != null) {
                throw error;
            }
            break;
        }
        case 2: {
            Layer screen = LayerManager.getInstance().getLayer(0);
            ScreenTransition transition = getTransition();
            // Mode 2 places the buffer's 0,0 at the bounds' left,top on screen, where mode 0 uses
            // 0,0: with bounds left 32 and top 16, the buffer's 0,0 lands at 32,16.
            screen.copyFrom(transition.getBounds().left, transition.getBounds().top,
                    transition.getBounds().width(), transition.getBounds().height(),
                    transition.getBuffer().getLayer(), 0, 0);
            // Mode 2 starts no transition, so it has no error to rethrow.
            transition.stop();
            break;
        }
        case 3: {
            int zOrder = currentValue().getNumber();
            ScreenTransition transition = getTransition();
            // The z-order is passed on as read, without the 0..255 clamp ScreenCommand applies to
            // durations.
            transition.setZOrder(zOrder);
            break;
        }
        default:
            throw new UnsupportedValueException("FuncTrans", mode);
        }
    }
}
