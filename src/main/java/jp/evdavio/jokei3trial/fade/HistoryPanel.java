/*
 * Shows message text revealed one line at a time over a translucent black backdrop. The back fill,
 * a text layer drawn from layer 4 and a one-line strip drawn from layer 1 are created in acquire()
 * and removed in release(). onBegin() places the strip at cursor.y and starts a 12-step tween.
 * Each finished strip is copied into the text layer by advanceCursor(), which moves cursor.y down
 * by secondary value 31 until it reaches value 47; revealAll() commits the current line at once.
 * applyFade() fades the back, then the text and indicator, through a LayerStack.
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
import jp.evdavio.jokei3trial.layer.Layer;
import jp.evdavio.jokei3trial.layer.LayerStack;

public final class HistoryPanel extends BaseScene {
    private final FillLayer backLayer = new FillLayer();
    private final ImageLayer textLayer = new ImageLayer();
    private final ImageLayer scrollLayer = new ImageLayer();
    /**
     * Guards acquire() and release() so that repeated calls create or remove the layers only once.
     */
    private boolean acquired;

    /**
     * Acts only when the visibility differs from the target. A fade uses length 12; otherwise length 0
     * is used. Hiding also calls swapState() after the layer is added.
     */
    private void updateLayers(boolean shown, boolean fade, LayerStack layerStack) {
        if (this.textLayer.isVisible() != shown) {
            int length = (fade) ? 12 : 0;
            this.textLayer.setAlpha(0, 255);
            this.textLayer.setEndVisible(true);
            this.textLayer.setTweenLength(length);
            this.textLayer.setVisible(true);
            layerStack.add(this.textLayer);
            if (!shown)
                this.textLayer.swapState();
            // The indicator follows the text layer with the same length and direction.
            if (this.indicator.isShown()) {
                ImageLayer nextMarkLayer = this.indicator.getLayer();
                nextMarkLayer.setAlpha(0, 255);
                nextMarkLayer.setEndVisible(true);
                nextMarkLayer.setTweenLength(length);
                nextMarkLayer.setVisible(true);
                layerStack.add(nextMarkLayer);
                if (!shown)
                    this.indicator.getLayer().swapState();
            }
        }
    }

    @Override
    protected final void drawRegion(int x, int y, int w, int h) {
    }

    @Override
    protected final void applyFade(boolean shown, boolean fade,
            LayerStack layerStack) {
        // The back layer is added to the stack before the text layer and indicator.
        if (this.backLayer.isVisible() != shown) {
            int length = (fade) ? 12 : 0;
            this.backLayer.setAlpha(0, 255);
            this.backLayer.setEndVisible(true);
            this.backLayer.setTweenLength(length);
            this.backLayer.setVisible(true);
            layerStack.add(this.backLayer);
            if (!shown)
                this.backLayer.swapState();
        }
        this.updateLayers(shown, fade, layerStack);
    }

    @Override
    protected final void setTint(int color) {
    }

    @Override
    protected final void onBegin() throws AI6ScriptException {
        int stripY = this.cursor.y;
        // The strip's offset and position both follow cursor.y, as they do when advanceCursor()
        // moves to the next line.
        this.scrollLayer.setOffset(0, stripY);
        this.scrollLayer.setPosition(0, stripY);
        this.scrollLayer.loadMask(1);
        this.scrollLayer.setTweenLength(12);
        this.scrollLayer.setVisible(true);
        this.scrollLayer.resetTween();
        // The indicator stays hidden until onUpdate() finds the reveal over.
        this.indicator.setShown(false);
        super.onBegin();
        // frameDelay is assigned after super.onBegin() returns, so 15 is the value in effect when
        // onBegin() ends.
        this.frameDelay = 15;
    }

    @Override
    protected final void onUpdate() throws AI6ScriptException {
        // When no line is pending and messageTimeout is -1, the indicator is shown once at y 440.
        if (!this.revealing && this.messageTimeout == -1
                && !this.indicator.isShown()) {
            this.indicator.getLayer().setOpacity(255);
            this.indicator.setY(440);
            this.indicator.setShown(true);
            // The indicator is drawn now only if the back layer is visible; otherwise only its
            // shown flag is set.
            if (this.backLayer.isVisible())
                indicator.show();
        }
        super.onUpdate();
    }

    @Override
    public final boolean acquire() {
        if (!this.acquired) {
            super.acquire();
            // The back fill and the text layer cover the full 800 by 480 screen.
            this.backLayer.initialize(0, 0, 800, 480, 11);
            this.textLayer.start(0, 0, 800, 480, 12, this.getLayer(4), 0);
            // The strip height is 22 for font mode 0 and 26 otherwise. It must match the copy
            // heights in revealAll(), advanceCursor() and configureHud().
            if (fontMode == 0) {
                this.scrollLayer.start(0, 0, 800, 22, 13, this.getLayer(1), 0);
            } else {
                this.scrollLayer.start(0, 0, 800, 26, 13, this.getLayer(1), 0);
            }
            // 0x80000000 is ARGB black at alpha 128, about half opacity.
            this.backLayer.setColor(0x80000000);
            this.acquired = true;
        }
        return true;
    }

    @Override
    public final void release() {
        if (this.acquired) {
            super.release();
            this.backLayer.remove();
            this.textLayer.remove();
            this.scrollLayer.remove();
            this.acquired = false;
        }
    }

    @Override
    public final boolean isActive() {
        // The panel counts as active exactly while its back layer is visible.
        return this.backLayer.isVisible();
    }

    @Override
    public final void relayout() {
        // Font metrics and the strip are rebuilt only when the font-size setting differs from
        // fontMode. For example, font size 20 gives a spacing of 22.
        if (GameSettings.msgFontSize.getValue() != fontMode) {
            FontFunc fontFunc = new FontFunc();
            ValueList values = this.gameState.secondary;
            int fontSize = GameSettings.fontSizeFor(GameSettings.msgFontSize.getValue());
            // The spacing is written to secondary values 30 and 31, and advanceCursor() steps
            // cursor.y by value 31.
            int spacing = fontSize + 2;
            fontFunc.setFontSize(fontSize);
            values.get(30).setNumber(spacing);
            values.get(31).setNumber(spacing);
            fontMode = GameSettings.msgFontSize.getValue();
            // The strip is removed before it is restarted, so its height matches the new fontMode.
            this.scrollLayer.remove();
            if (fontMode == 0) {
                this.scrollLayer.start(0, 0, 800, 22, 13, this.getLayer(1), 0);
            } else {
                this.scrollLayer.start(0, 0, 800, 26, 13, this.getLayer(1), 0);
            }
        }
        // This runs on every call, even when the font mode did not change; the last two arguments
        // match the strip height of 22 or 26.
        if (fontMode == 0) {
            this.configureHud(30, 52, 748, 428, 30, 52, 22, 22);
        } else {
            this.configureHud(36, 26, 728, 454, 36, 26, 26, 26);
        }
        // Both the text layer and the current layer are cleared, so relayout() discards any text
        // already shown.
        this.textLayer.getLayer().clearRect(0, 0, 800, 480);
        this.currentLayer().clearRect(0, 0, 800, 480);
    }

    /**
     * Order matters: the layers must exist before relayout(), and both must be done before setVisible().
     */
    public final void open() throws AI6ScriptException {
        this.acquire();
        this.relayout();
        this.setVisible(true);
    }

    @Override
    public final void onReset() throws AI6ScriptException {
        // The panel is hidden and the screen redrawn before release() removes the layers.
        this.hide(true);
        GameView.dispatchScreen();
        this.release();
    }

    public final void restart() throws AI6ScriptException {
        // Fades the text and indicator out over 12 steps and re-runs relayout(), then makes the
        // text layer visible and fully opaque again without a fade.
        LayerStack layerStack = new LayerStack();
        this.updateLayers(false, true, layerStack);
        layerStack.run();
        this.relayout();
        this.textLayer.setOpacity(255);
        this.textLayer.setVisible(true);
    }

    @Override
    protected final void revealAll() {
        Layer textLayerBacking = textLayer.getLayer();
        Layer currentLayer = this.getLayer(1);
        // The strip tween is finished and hidden before its rows are copied from layer 1 into the
        // text layer's backing.
        this.scrollLayer.finish();
        this.scrollLayer.setVisible(false);
        Rect r = this.scrollLayer.getBounds();
        if (fontMode == 0) {
            textLayerBacking.copyFrom(0, r.top, 800, 22, currentLayer, 0,
                    r.top);
        } else {
            ValueList values = this.gameState.secondary;
            // In the larger font mode the copy reaches down to secondary value 47 when that lies
            // below the strip. Example: top 100, bottom 126 and value 47 of 200 give a copy of 100
            // rows starting at y 100.
            if (r.bottom < values.get(47).getNumber())
                r.bottom = values.get(47).getNumber();
            textLayerBacking.copyFrom(0, r.top, 800, r.height(), currentLayer,
                    0, r.top);
        }
        this.scrollLayer.invalidate();
    }

    @Override
    protected final void advanceCursor() {
        // When the strip has stopped animating after stepping, its line is committed to the text layer.
        this.scrollLayer.step();
        this.scrollLayer.invalidate();
        if (!this.scrollLayer.isAnimating()) {
            Layer textLayerBacking = textLayer.getLayer();
            Layer currentLayer = this.getLayer(1);
            this.scrollLayer.finish();
            this.scrollLayer.setVisible(false);
            Rect r = this.scrollLayer.getBounds();
            if (fontMode == 0) {
                textLayerBacking.copyFrom(0, r.top, 800, 22, currentLayer, 0,
                        r.top);
            } else {
                textLayerBacking.copyFrom(0, r.top, 800, r.height(),
                        currentLayer, 0, r.top);
            }
            this.scrollLayer.invalidate();
            ValueList values = this.gameState.secondary;
            // Lines continue while cursor.y is above value 47, with a step of value 31. Setting
            // revealing to false ends the reveal and lets onUpdate() show the indicator.
            if (this.cursor.y < values.get(47).getNumber()) {
                // Example: with cursor.y 52 and value 31 of 22, the next line starts at y 74 and
                // gets a fresh 12-step tween.
                this.cursor.y += values.get(31).getNumber();
                this.scrollLayer.setOffset(0, this.cursor.y);
                this.scrollLayer.setPosition(0, this.cursor.y);
                this.scrollLayer.loadMask(1);
                this.scrollLayer.setTweenLength(12);
                this.scrollLayer.setVisible(true);
                this.scrollLayer.resetTween();
                this.revealing = true;
            } else {
                this.revealing = false;
            }
        }
    }
}
