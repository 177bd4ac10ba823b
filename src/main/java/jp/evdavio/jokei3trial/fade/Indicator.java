/*
 * An animated 26×26 cursor sprite run as a timed task. init loads its image, starts the layer
 * hidden and registers the task at a 200 ms interval. After that, each execute steps one frame
 * while the layer is visible. Two animations share the sheet: an 8-frame one in the row at y 0
 * when reverse is set, and a 9-frame one in the row at y 26. setShown grows or shrinks the layer
 * bounds and dispatches the affected rectangle, and release undoes init.
 */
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
    private final ImageLayer layer;
    private int frame;
    private boolean shown;
    private boolean reverse;
    private Layer image;

    public Indicator() {
        super();
        layer = new ImageLayer();
    }

    public final ImageLayer getLayer() {
        return layer;
    }

    public final void setY(final int y) {
        // The horizontal position is fixed at 740.
        layer.setPosition(740, y);
    }

    public final void setShown(boolean show) {
        if (shown != show) {
            shown = show;
            Point p = layer.getPosition();
            Rect r;
            if (show) {
                // Showing restarts the current animation at frame 0.
                setReverse(reverse);
                layer.setBounds(p.x, p.y, 26, 26);
                r = layer.getBounds();
            } else {
                // The old bounds are copied before shrinking, so the area dispatched is the one
                // being cleared.
                r = new Rect(layer.getBounds());
                layer.setBounds(p.x, p.y, 0, 0);
            }

            GameView.dispatchRect(r);
        }
    }

    public final void init() {
        LayerManager m = LayerManager.getInstance();
        image = m.loadLayer("a-mes_p.akb", null, null);
        layer.start(0, 0, 0, 0, 16, image, 0);
        layer.setVisible(false);
        super.setInterval(200L);
        GameEngine.getInstance().getTaskQueue().add(this);
    }

    public final void setReverse(boolean value) {
        reverse = value;
        frame = 0;
        execute();
    }

    @Override
    public final void execute() {
        if (this.layer.isVisible()) {
            int y;
            if (reverse) {
                // frame is wrapped before use and incremented after. For example, the normal
                // animation shows x offsets 0 to 208 and then returns to 0.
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

    public final void setReverseIfChanged(boolean value) {
        if (reverse != value) this.setReverse(value);
    }

    public final void release() {
        GameEngine.getInstance().getTaskQueue().remove(this);
        layer.remove();
        if (image != null) {
            image.release();
            image = null;
        }
    }

    public final boolean isShown() {
        return shown;
    }

    public final void show() {
        layer.show();
    }
}
