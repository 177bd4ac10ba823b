/*
 * Shows a text panel over a back fill and waits until a timeout passes or input ends it.
 * showWait() acquires the panel and fades in the back fill. waitFor() stores the timeout, fade-out
 * length, slot and max, runs processEvents(), and then calls onFinish(), which fades the text out
 * with the stored length. onBegin() drains pending input, starts the text layer on layer 4 and
 * sets a deadline from the text speed. onUpdate() defers to the base class until the timeout
 * passes, then calls handleInput().
 */
package jp.evdavio.jokei3trial.fade;

import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.AI6ScriptException;
import jp.evdavio.jokei3trial.audio.Value;
import jp.evdavio.jokei3trial.layer.FillLayer;
import jp.evdavio.jokei3trial.layer.ImageLayer;
import jp.evdavio.jokei3trial.layer.LayerStack;

public final class TimedPanel extends BaseScene {
    private final FillLayer backLayer = new FillLayer();
    private final ImageLayer textLayer = new ImageLayer();
    /**
     * Fade-out length for the text layer, set by waitFor().
     */
    private int fadeLevel;
    /**
     * Passed to GameSettings.textSpeedDelay() to compute the deadline.
     */
    private int duration;
    /**
     * Milliseconds counted from waitStart.
     */
    private long waitTimeout;
    private long waitStart;
    /**
     * Guards acquire() and release() so that repeated calls act only once.
     */
    private boolean acquired;

    private void updateBack(boolean shown, boolean fade, LayerStack layerStack) {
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
    }

    private void updateText(boolean shown, boolean fade, LayerStack layerStack) {
        if (this.textLayer.isVisible() != shown) {
            // With no backing layer the text is only marked invisible, and nothing is added to the
            // stack.
            if (this.textLayer.getLayer() == null) {
                this.textLayer.setVisible(false);
            } else {
                int length;
                // Fading in always uses length 12. Fading out uses the fadeLevel passed to
                // waitFor().
                if (fade)
                    length = (shown) ? 12 : this.fadeLevel;
                else
                    length = 0;
                this.textLayer.setAlpha(0, 255);
                this.textLayer.setEndVisible(true);
                this.textLayer.setTweenLength(length);
                this.textLayer.setVisible(true);
                layerStack.add(this.textLayer);
                if (!shown)
                    this.textLayer.swapState();
                // The indicator uses the same length and direction as the text.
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
    }

    @Override
    protected final void drawRegion(int x, int y, int w, int h) {
    }

    @Override
    protected final void applyFade(boolean shown, boolean fade,
            LayerStack layerStack) {
        // The back layer is queued before the text layer and indicator.
        this.updateBack(shown, fade, layerStack);
        this.updateText(shown, fade, layerStack);
    }

    /**
     * A timeout of 0 waits until cancelled. On a AI6ScriptException the panel is reset and the
     * exception is rethrown. onFinish() runs only on a normal return.
     */
    public final Value waitFor(int slot, int timeout, int fadeLevel, int max) throws AI6ScriptException {
        try {
            // These fields are what onBegin(), onUpdate() and updateText() read.
            this.waitTimeout = timeout;
            this.fadeLevel = fadeLevel;
            this.slot = slot;
            this.duration = max;
            this.messageTimeout = -1;
            // enableFlag() is skipped when processEvents() throws; the catch path resets the panel
            // instead.
            this.disableFlag();
            this.processEvents();
            this.enableFlag();
        } catch (AI6ScriptException e) {
            this.onReset();
            throw e;
        }
        this.onFinish();
        return this.result;
    }

    @Override
    protected final void onFinish() throws AI6ScriptException {
        // wrap up current wait
        super.onFinish();
        LayerStack layerStack = new LayerStack();
        // Fades the text out, using fadeLevel as the length because fade is true and shown is
        // false.
        this.updateText(false, true, layerStack);
        layerStack.run();
    }

    @Override
    protected final void onBegin() throws AI6ScriptException {
        this.screenController.setActive(false);
        // Spins with an empty body while waitForInput() returns true, key 259 is not accepted and
        // key 256 is.
        while (this.engine.waitForInput() && !this.isKeyAccepted(259)
                && this.isKeyAccepted(256)) {
        }
        // The text layer is started here on each wait rather than in acquire(); release() removes
        // it.
        this.textLayer.start(0, 0, 800, 480, 12,
                this.getLayer(4), 0);
        this.indicator.setShown(false);
        this.voice.clearPending();
        super.onBegin();
        // 0 means wait until cancelled
        if (this.waitTimeout == 0) {
            this.indicator.getLayer().setOpacity(255);
            this.indicator.setY(440);
            this.indicator.setReverse(false);
            this.indicator.setShown(true);
            indicator.show();
        }
        // Example: if textSpeedDelay returns 500 at time 1000, the deadline is 1500.
        this.deadline = GameSettings.textSpeedDelay(this.duration);
        this.deadline += System.currentTimeMillis();
        this.waitStart = System.currentTimeMillis();
    }

    @Override
    protected final void setTint(int color) {
    }

    @Override
    protected final void onUpdate() throws AI6ScriptException {
        // 0 means wait until cancelled
        if (this.waitTimeout == 0 || System.currentTimeMillis() <= this.waitStart + this.waitTimeout) {
            super.onUpdate();
        } else {
            this.handleInput();
        }
    }

    public final void showWait(int color) throws AI6ScriptException {
        this.acquire();
        // Color 0 gives a half-opaque black backdrop; any other value gives a fully transparent
        // one.
        if (color == 0)
            this.backLayer.setColor(0x80000000);
        else
            this.backLayer.setColor(0x00000000);
        LayerStack layerStack = new LayerStack();
        this.updateBack(true, true, layerStack);
        layerStack.run();
    }

    @Override
    public final boolean acquire() {
        if (!this.acquired) {
            super.acquire();
            this.backLayer.initialize(0, 0, 800, 480, 11);
            // Default colour, which showWait() overrides after acquiring.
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
            this.acquired = false;
        }
    }

    @Override
    public final boolean isActive() {
        // Active exactly while the back layer is visible.
        return this.backLayer.isVisible();
    }

    @Override
    public final void relayout() {
    }

    @Override
    public final void onReset() throws AI6ScriptException {
        this.hide(true);
        // The indicator is marked hidden before release() removes the layers.
        this.indicator.setShown(false);
        this.release();
    }

    @Override
    protected final void revealAll() {
        // no-op
    }

    @Override
    protected final void advanceCursor() {
    }
}
