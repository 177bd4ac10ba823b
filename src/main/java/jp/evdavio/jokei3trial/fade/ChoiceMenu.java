/*
 * Builds a choice screen from up to three item images over the layer 2 background and puts it on
 * layer 0. setItem only records an image name and marks its slot. drawItems starts the ImageLayer
 * on layer 5 once, copies layer 2 into it, then loads each selected image through layer 4 and
 * layers it into place. show() copies the result straight to layer 0, while the other drawing
 * methods first fade it in over 8 steps.
 */
package jp.evdavio.jokei3trial.fade;

import jp.evdavio.jokei3trial.GameView;
import jp.evdavio.jokei3trial.AI6ScriptException;
import jp.evdavio.jokei3trial.layer.ImageLayer;
import jp.evdavio.jokei3trial.layer.LayerManager;
import jp.evdavio.jokei3trial.layer.LayerStack;

public final class ChoiceMenu {
    /**
     * Set once the ImageLayer has been started, so later initBackground() calls do nothing.
     */
    private boolean initialized = false;
    /**
     * Indexed 0 to 2; a slot is drawn only while its flag is true.
     */
    private boolean[] itemSelected = new boolean[3];
    private String[] itemImage = new String[3];
    private final ImageLayer layer = new ImageLayer();

    // draw all items into buffer (sub-layer)
    private void drawItems(Boolean toMain) {
        // Every redraw starts from a full 800 by 480 copy of layer 2, so items deselected since
        // the last draw disappear.
        this.initBackground();
        this.initBackground();
        this.layer.getLayer().copyFrom(0, 0, 800, 480,
                LayerManager.getInstance().getLayer(2), 0, 0);
        for (int i = 0; i < 3; ++i) {
            if (this.itemSelected[i]) {
                this.initBackground();
                LayerManager.getInstance().loadLayer(this.itemImage[i],
                        LayerManager.getInstance().getLayer(4), null);
                // draw image file from layer 4 to layer 5
                switch (i) {
                case 0:
                    this.layer.getLayer().layerFrom(0, 0, 800, 480,
                            LayerManager.getInstance().getLayer(4), 0, 0);
                    break;
                // Item 1 takes source columns 144 to 799 and places them at x 0, and item 2 takes
                // source columns 0 to 655 and places them at x 144; 144 + 656 = 800 keeps both on
                // screen. Items are drawn in index order, so a later item covers an earlier one
                // where they overlap.
                case 1:
                    this.layer.getLayer().layerFrom(0, 0, 656, 480,
                            LayerManager.getInstance().getLayer(4), 144, 0);
                    break;
                case 2:
                    this.layer.getLayer().layerFrom(144, 0, 656, 480,
                            LayerManager.getInstance().getLayer(4), 0, 0);
                    break;
                default:
                    break;
                }
            }
        }
        // With false the result stays only in the buffer, for the caller to fade in.
        if (toMain)
            LayerManager.getInstance().getLayer(0).copyFrom(0, 0, 800, 480,
                    this.layer.getLayer(), 0, 0);
    }

    private void initBackground() {
        if (!this.initialized) {
            // initialize layer state
            this.layer.start(0, 0, 800, 480, 3, LayerManager.getInstance()
                    .getLayer(5), 0);
            this.initialized = true;
        }
    }

    /**
     * Deselects one item, then redraws and blends the new state onto layer 0 with a length-8
     * transition.
     */
    public final void finishItem(int i) throws AI6ScriptException {
        // The flag is cleared before drawing, so the faded-in frame no longer contains this item.
        this.itemSelected[i] = false;
        this.drawItems(Boolean.valueOf(false));
        LayerStack stack = new LayerStack();
        this.layer.setAlpha(0, 255);
        this.layer.setTweenLength(8);
        this.layer.setVisible(true);
        stack.add(this.layer);
        stack.run();
        // After the fade the composite is also written into layer 0; the buffer is then hidden and
        // cleared, so the next draw starts empty.
        LayerManager.getInstance().getLayer(0).copyFrom(0, 0, 800, 480,
                this.layer.getLayer(), 0, 0);
        this.layer.hide();
        this.layer.getLayer().clearRect(0, 0, 800, 480);
    }

    public final void setItem(String imageName, int index) {
        // Index must be 0 to 2; other values throw ArrayIndexOutOfBoundsException.
        this.itemSelected[index] = true;
        // load item bitmap later
        this.itemImage[index] = imageName;
    }

    /**
     * Clears every flag without redrawing and always returns true.
     */
    public final boolean resetItems() {
        for (int i = 0; i < 3; ++i)
            this.itemSelected[i] = false;
        return true;
    }

    public final void show() {
        // Unlike the other drawing methods, this copies to layer 0 without a fade, then marks the
        // layer's bounds for redraw.
        this.drawItems(Boolean.valueOf(true));
        // invalidate screen
        GameView.dispatchRect(this.layer.getBounds());
        this.layer.getLayer().clearRect(0, 0, 800, 480);
    }

    public final void hide() throws AI6ScriptException {
        // Fades in the current selection and copies it to layer 0; no flags change.
        this.drawItems(Boolean.valueOf(false));
        LayerStack stack = new LayerStack();
        this.layer.setAlpha(0, 255);
        this.layer.setTweenLength(8);
        this.layer.setVisible(true);
        stack.add(this.layer);
        stack.run();
        LayerManager.getInstance().getLayer(0).copyFrom(0, 0, 800, 480,
                this.layer.getLayer(), 0, 0);
        this.layer.hide();
        this.layer.getLayer().clearRect(0, 0, 800, 480);
    }

    public final void showWithFade() throws AI6ScriptException {
        this.drawItems(Boolean.valueOf(false));
        LayerStack stack = new LayerStack();
        this.layer.setAlpha(0, 255);
        this.layer.setTweenLength(8);
        this.layer.setVisible(true);
        stack.add(this.layer);
        stack.run();
        // Same fade as hide(), but the result reaches layer 0 through maskFrom instead of
        // copyFrom.
        LayerManager.getInstance().getLayer(0).maskFrom(0, 0, 800, 480,
                this.layer.getLayer(), 0, 0);
        this.layer.hide();
        this.layer.getLayer().clearRect(0, 0, 800, 480);
    }

    public final void redrawAll() throws AI6ScriptException {
        // All flags are cleared first, so only the layer 2 background is faded in.
        for (int i = 0; i < 3; ++i)
            this.itemSelected[i] = false;
        this.drawItems(Boolean.valueOf(false));
        LayerStack stack = new LayerStack();
        this.layer.setAlpha(0, 255);
        this.layer.setTweenLength(8);
        this.layer.setVisible(true);
        stack.add(this.layer);
        stack.run();
        LayerManager.getInstance().getLayer(0).copyFrom(0, 0, 800, 480,
                this.layer.getLayer(), 0, 0);
        this.layer.hide();
        this.layer.getLayer().clearRect(0, 0, 800, 480);
    }

    public final void clearSelection() {
        // Same as resetItems() without a return value.
        for (int i = 0; i < 3; ++i)
            this.itemSelected[i] = false;
    }
}
