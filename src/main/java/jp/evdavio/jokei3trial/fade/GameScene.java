/*
 * A concrete message window made of a frame fill layer and a text image layer across the bottom of
 * an 800×480 screen, 96 pixels tall in font mode 0 and 120 otherwise. Text is revealed by copying
 * cells from the layer chosen by secondary slot 49 into the text layer and dispatching the
 * matching screen rectangle. Showing and hiding fade the frame, the text and the shared indicator
 * together through one LayerStack. relayout rebuilds the layers when the font-size setting no
 * longer matches fontMode, then rewrites the layout slots and clears both surfaces.
 */
package jp.evdavio.jokei3trial.fade;

import android.graphics.Rect;

import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.GameView;
import jp.evdavio.jokei3trial.AI6ScriptException;
import jp.evdavio.jokei3trial.audio.ValueList;
import jp.evdavio.jokei3trial.command.FontFunc;
import jp.evdavio.jokei3trial.layer.FillLayer;
import jp.evdavio.jokei3trial.layer.ImageLayer;
import jp.evdavio.jokei3trial.layer.LayerStack;

public final class GameScene extends BaseScene {
    private final FillLayer frameLayer = new FillLayer();
    private final ImageLayer textLayer = new ImageLayer();

    @Override
    protected final void drawRegion(int x, int y, int w, int h) {
        // Source and destination use the same coordinates, and only the dispatched rectangle is
        // shifted by the text layer's screen position. For example, a cell at (15, 7) in a frame
        // at top 384 dispatches (15, 391).
        textLayer.getLayer().copyFromOptional(x, y, w, h, currentLayer(), x, y, true);
        Rect rect = textLayer.getBounds();
        GameView.dispatchBounds(rect.left + x, rect.top + y, w, h);
    }

    @Override
    protected final void applyFade(boolean visible, boolean animate, LayerStack stack) {
        // Nothing is queued when the frame already has the requested visibility, so repeated show
        // or hide calls run no fade.
        if (frameLayer.isVisible() != visible) {
            int duration;
            if (animate) {
                // 12 for an animated fade, 0 to switch at once.
                duration = 12;
            } else {
                duration = 0;
            }
            frameLayer.setAlpha(0, 255);
            frameLayer.setEndVisible(true);
            frameLayer.setTweenLength(duration);
            frameLayer.setVisible(true);
            stack.add(frameLayer);
            textLayer.setAlpha(0, 255);
            textLayer.setEndVisible(true);
            textLayer.setTweenLength(duration);
            textLayer.setVisible(true);
            stack.add(textLayer);
            Rect rect = frameLayer.getBounds();
            ImageLayer cursorLayer = indicator.getLayer();
            // With the frame at 384 to 480, the cursor sits at (740, 450), the same y that
            // relayout passes to setY.
            cursorLayer.setPosition(rect.left + 740, rect.bottom - 30);
            cursorLayer.setAlpha(0, 255);
            cursorLayer.setEndVisible(true);
            cursorLayer.setTweenLength(duration);
            cursorLayer.setVisible(true);
            stack.add(cursorLayer);
            // hiding runs the same fade backwards
            if (!visible) {
                frameLayer.swapState();
                textLayer.swapState();
                indicator.getLayer().swapState();
            }
        }
    }

    @Override
    public final void setTint(int color) {
        frameLayer.setColor(color);
    }

    @Override
    protected final void onUpdate() throws AI6ScriptException {
        super.onUpdate();
        if (!revealing) {
            indicator.setShown(true);
        }
    }

    @Override
    public final boolean acquire() {
        boolean acquired = false;
        if (super.acquire()) {
            if (fontMode == 0) {
                // In both modes the layers end at y 480: 384 + 96 and 360 + 120.
                frameLayer.initialize(0, 384, 800, 96, 14);
                textLayer.initialize(0, 384, 800, 96, 15);
            } else {
                frameLayer.initialize(0, 360, 800, 120, 14);
                textLayer.initialize(0, 360, 800, 120, 15);
            }
            updateTint();
            acquired = true;
        }
        return acquired;
    }

    @Override
    public final void release() {
        // The layers are removed before super.release, which on the last release frees the shared
        // indicator.
        frameLayer.remove();
        textLayer.remove();
        super.release();
    }

    @Override
    public final boolean isActive() {
        return frameLayer.isVisible();
    }

    @Override
    public final void relayout() {
        if (GameSettings.msgFontSize.getValue() != fontMode) {
            // Rebuilding happens only when the setting changed; the cell size is the font size
            // plus 2.
            FontFunc fontCommand = new FontFunc();
            ValueList hud = gameState.secondary;
            int size = GameSettings.fontSizeFor(GameSettings.msgFontSize.getValue());
            int cell = size + 2;
            fontCommand.setFontSize(size);
            hud.get(30).setNumber(cell);
            hud.get(31).setNumber(cell);
            // fontMode is updated before the layers are rebuilt, so the height chosen below
            // follows the new setting.
            fontMode = GameSettings.msgFontSize.getValue();
            frameLayer.remove();
            textLayer.remove();
            int height;
            if (fontMode == 0) {
                height = 96;
            } else {
                height = 120;
            }
            int top = 480 - height;
            frameLayer.initialize(0, top, 800, height, 14);
            textLayer.initialize(0, top, 800, height, 15);
            indicator.setY(450);
        }
        if (fontMode == 0) {
            // configureHud sets slot 49 to 1 before currentLayer() is read, so the first clear
            // acts on layer 1.
            configureHud(37, 7, 726, 80, 37, 7, 22, 22);
            currentLayer().clearRect(0, 0, 800, 96);
            textLayer.getLayer().clearRect(0, 0, 800, 96);
        } else {
            configureHud(36, 8, 728, 96, 36, 8, 26, 26);
            currentLayer().clearRect(0, 0, 800, 120);
            textLayer.getLayer().clearRect(0, 0, 800, 120);
        }
    }

    public final void relayout2() {
        relayout();
    }

    /**
     * Reveals the rest of the message at once. Does nothing when no reveal is pending.
     */
    public final void finishReveal() {
        // BaseScene's private finishReveal is not overridden by this method; calls made inside
        // BaseScene still use their own.
        if (revealing) {
            revealAll();
            revealing = false;
        }
    }

    @Override
    protected final void revealAll() {
        // Covers the full width and the frame's current height, 96 or 120.
        drawRegion(0, 0, 800, frameLayer.getBounds().height());
    }
}
