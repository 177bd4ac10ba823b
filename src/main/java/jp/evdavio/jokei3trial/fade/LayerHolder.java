/*
 * Owns three full-screen 800×480 layers: a top and a bottom image layer backed by layer-manager
 * layers 4 and 2, and a fill layer whose fade is driven by fadeIn and fadeOut. createLayers must
 * run before scrollMessage or resetLayers, which use the image layers without null checks, and
 * releaseLayers drops all three. scrollMessage copies a band of the text source into the top
 * layer, fades it in, then commits it to the bottom layer. offset records where the next band
 * starts.
 */
package jp.evdavio.jokei3trial.fade;

import android.graphics.Point;

import jp.evdavio.jokei3trial.DialogUtil;
import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.AI6ScriptException;
import jp.evdavio.jokei3trial.audio.DataBlock;
import jp.evdavio.jokei3trial.layer.FillLayer;
import jp.evdavio.jokei3trial.layer.ImageLayer;
import jp.evdavio.jokei3trial.layer.Layer;
import jp.evdavio.jokei3trial.layer.LayerManager;
import jp.evdavio.jokei3trial.layer.LayerStack;

public final class LayerHolder {
    private ImageLayer topLayer;
    private ImageLayer bottomLayer;
    private FillLayer messageLayer;
    private Point offset = new Point();

    /**
     * 裏画面の初期化
     */
    public final void createLayers() {
        // Old layers are released first, so repeated calls replace the layers rather than adding
        // more.
        releaseLayers();

        LayerManager manager = LayerManager.getInstance();
        Layer bottomSource = manager.getLayer(2);
        Layer topSource = manager.getLayer(4);

        topLayer = new ImageLayer();
        // A failed start shows an error dialog, but setup continues with the remaining layers.
        if (!this.topLayer.start(0, 0, 800, 480, 5, topSource, 0)) {
            DialogUtil.showError("メッセージスプライトの作成に失敗しました。");
        }

        bottomLayer = new ImageLayer();
        if (!bottomLayer.start(0, 0, 800, 480, 4, bottomSource, 0)) {
            DialogUtil.showError("メッセージスプライトの作成に失敗しました。");
        }

        messageLayer = new FillLayer();
        if (!messageLayer.initialize(0, 0, 800, 480, 3)) {
            DialogUtil.showError("メッセージスプライトの作成に失敗しました。");
        }
        messageLayer.setColor(0x64000000);
    }

    /**
     * 枠の消去
     */
    public final void fadeOverlay(final int duration) throws AI6ScriptException {
        // Fades only when the bottom layer exists and is visible, and leaves it invisible at the
        // end.
        if (bottomLayer != null && bottomLayer.isVisible()) {
            final LayerStack stack = new LayerStack();
            bottomLayer.setAlpha(255, 0);
            bottomLayer.setEndVisible(false);
            bottomLayer.setTweenLength(duration);
            stack.add(bottomLayer);
            stack.run();
        }
    }

    /**
     * ヒストリースクロール
     */
    public final void scrollMessage(int duration, final int maskId, final int mode) throws AI6ScriptException {
        final DataBlock state = GameEngine2.getInstance().getGameState();
        // The default band is centred and one row tall. For example, slot 46 at 37 gives x = 763 /
        // 2 = 381 and width 39.
        int x = (800 - state.secondary.get(46).getNumber()) / 2, y = state.secondary.get(47).getNumber(), width = state.secondary
                .get(46).getNumber() + 2, height = state.secondary.get(31).getNumber();

        // offset starts at (0, 0) and is otherwise set to slot 47, or to slot 47 plus slot 31.
        // This full-width, two-row copy from offset.y therefore runs when slot 47 is greater than
        // the stored offset, such as on a call before resetLayers.
        if (offset.y < y) {
            width = 800;
            x = 0;
            y = offset.y;
            height = state.secondary.get(31).getNumber() * 2;
        }

        final int index = state.secondary.get(49).getNumber();
        final Layer src = LayerManager.getInstance().getLayer(index);
        // The source is read from x 0 at the same y, while the destination starts at x.
        topLayer.getLayer().copyFromOptional(x, y, width, height, src, 0, y, true);
        // Mode 1 widens the later commit to the whole screen and also fades the bottom layer out
        // during the top fade-in.
        if (1 == mode) {
            x = 0;
            y = 0;
            width = 800;
            height = 480;
        }

        try {
            final LayerStack stack = new LayerStack();
            if (1 == mode) {
                bottomLayer.setAlpha(255, 0);
                bottomLayer.setTweenLength(duration);
                bottomLayer.setVisible(true);
                stack.add(bottomLayer);
            }

            // Mode 3 fades in through the mask given by maskId.
            if (3 == mode) topLayer.loadMask(maskId);
            topLayer.setAlpha(0, 255);
            topLayer.setTweenLength(duration);
            topLayer.setVisible(true);
            stack.add(topLayer);
            stack.run();

            // After the fade has run, the revealed area is copied into the bottom layer at full
            // opacity.
            bottomLayer.getLayer().copyFromOptional(x, y, width, height, topLayer.getLayer(), x, y, true);
            bottomLayer.setOpacity(255);
        } finally {
            // Runs even when the fade throws, so offset always moves to one row below the start
            // and the top layer is hidden and cleared for the next call.
            offset.set(0, state.secondary.get(47).getNumber() + state.secondary.get(31).getNumber());
            topLayer.setVisible(false);
            topLayer.getLayer().clearRect(0, 0, 800, 480);
        }
    }

    /**
     * 裏画面の解放
     */
    public final void releaseLayers() {
        if (topLayer != null) {
            final Layer layer = topLayer.getLayer();
            // Allocated surfaces are painted over the whole 800×480 area with 0xff000000 before
            // removal.
            if (layer != null && layer.isAllocated()) layer.paintRect(0, 0, 800, 480, 0xff000000);
            topLayer.remove();
            topLayer = null;
        }

        if (bottomLayer != null) {
            final Layer layer = bottomLayer.getLayer();
            if (layer != null && layer.isAllocated()) layer.paintRect(0, 0, 800, 480, 0xff000000);
            bottomLayer.remove();
            bottomLayer = null;
        }

        if (messageLayer != null) {
            messageLayer.remove();
            messageLayer = null;
        }
    }

    /**
     * 透明度を 255 にして表示
     */
    public final void fadeIn(final int duration) throws AI6ScriptException {
        // Runs only when the fill layer exists and is hidden.
        if (messageLayer != null && !messageLayer.isVisible()) {
            final LayerStack stack = new LayerStack();
            messageLayer.setAlpha(0, 255);
            messageLayer.setTweenLength(duration);
            messageLayer.setVisible(true);
            stack.add(messageLayer);
            stack.run();
        }
    }

    /**
     * 裏画面の初期化
     */
    public final void resetLayers() {
        final DataBlock state = GameEngine2.getInstance().getGameState();
        final LayerManager layers = LayerManager.getInstance();
        final int index = state.secondary.get(49).getNumber();
        // Needs createLayers first. Clears the top, bottom and source surfaces and shows the
        // bottom layer at once.
        topLayer.getLayer().clearRect(0, 0, 800, 480);
        bottomLayer.getLayer().clearRect(0, 0, 800, 480);
        bottomLayer.show();
        layers.getLayer(index).clearRect(0, 0, 800, 480);

        // The text area becomes the whole screen minus one cell on the right; with 22-pixel cells,
        // slot 44 becomes 778. offset points at the start row.
        state.secondary.get(42).setNumber(0);
        state.secondary.get(43).setNumber(0);
        state.secondary.get(44).setNumber(800 - state.secondary.get(30).getNumber());
        state.secondary.get(45).setNumber(480);
        offset.set(0, state.secondary.get(47).getNumber());
    }

    /**
     * 透明度を 255 から 0 に変化させる
     */
    public final void fadeOut(final int duration) throws AI6ScriptException {
        // Runs only when the fill layer is visible. Unlike fadeIn, it sets the end state to
        // invisible, so the layer stays hidden after the tween.
        if (messageLayer != null && messageLayer.isVisible()) {
            final LayerStack stack = new LayerStack();
            messageLayer.setAlpha(255, 0);
            messageLayer.setEndVisible(false);
            messageLayer.setTweenLength(duration);
            stack.add(messageLayer);
            stack.run();
        }
    }
}
