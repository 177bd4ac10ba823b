package jp.evdavio.jokei3trial.fade;

import android.graphics.Point;
import android.graphics.Rect;

import jp.evdavio.jokei3trial.GameEngine;
import jp.evdavio.jokei3trial.GameView;
import jp.evdavio.jokei3trial.TimedTask;
import jp.evdavio.jokei3trial.layer.ImageLayer;
import jp.evdavio.jokei3trial.layer.Layer;
import jp.evdavio.jokei3trial.layer.LayerManager;

/**
 * メッセージカーソル
 */
public final class Indicator extends TimedTask {
    /**
     * A 26×26 cursor animated from a sprite strip, ticked every 200 ms once init has run.
     */
    private final ImageLayer layer;
    private int frame;
    private boolean shown;
    private boolean reverse;
    private Layer sprite;

    public Indicator() {
        super();
        layer = new ImageLayer();
    }

    public final ImageLayer getLayer() {
        return layer;
    }

    public final void setX(final int x) {
        // The argument becomes the vertical position. The horizontal position is fixed at 740.
        layer.setPosition(740, x);
    }

    public final void setShown(boolean fg) {
        if (shown != fg) {
            shown = fg;
            Point p = layer.getPosition();
            Rect r;
            if (fg) {
                setReverse(reverse);
                layer.setBounds(p.x, p.y, 26, 26);
                r = layer.getBounds();
            } else {
                // The old bounds are copied before being zeroed, so the area the cursor left is
                // redrawn.
                r = new Rect(layer.getBounds());
                layer.setBounds(p.x, p.y, 0, 0);
            }

            GameView.dispatchRect(r);
        }
    }

    public final void init() {
        LayerManager m = LayerManager.getInstance();
        sprite = m.loadLayer("a-mes_p.akb", null, null);
        layer.start(0, 0, 0, 0, 16, sprite, 0);
        layer.setVisible(false);
        super.setInterval(200L);
        GameEngine.getInstance().getTaskQueue().add(this);
    }

    /**
     * Restarts the animation at frame 0 and draws it at once.
     */
    public final void setReverse(boolean fg) {
        reverse = fg;
        frame = 0;
        execute();
    }

    @Override
    public final void execute() {
        if (this.layer.isVisible()) {
            int y;
            // Row 0 has 8 frames and row 26 has 9. Frame 8 sits at offset 208.
            if (reverse) {
                frame %= 8;
                y = 0;
            } else {
                frame %= 9;
                y = 26;
            }

            this.layer.setOffset(frame * 26, y);
            this.layer.invalidate();
            ++frame;
        }
    }

    public final void setReverseIfChanged(boolean fg) {
        if (reverse != fg) this.setReverse(fg);
    }

    public final void release() {
        GameEngine.getInstance().getTaskQueue().remove(this);
        layer.remove();
        if (sprite != null) {
            sprite.release();
            sprite = null;
        }
    }

    public final boolean isShown() {
        return shown;
    }

    public final void stop() {
        layer.show();
    }
}
