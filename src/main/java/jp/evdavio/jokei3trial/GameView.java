/*
 * Holds a single SurfaceView for the game activity and forwards redraw requests for a rectangle to
 * the FadeSprite layer. create replaces any earlier view after detaching its surface callback, and
 * destroy clears it. The static dispatch methods do nothing while no view exists. Surface
 * callbacks resize the layer and raise a state flag when the size changes.
 */
package jp.evdavio.jokei3trial;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import jp.evdavio.jokei3trial.layer.FadeSprite;

public final class GameView extends SurfaceView implements
        SurfaceHolder.Callback {
    /**
     * Written only under the class lock in create and destroy; readers copy it into a local, so a
     * concurrent destroy cannot null it between the check and the call.
     */
    private static GameView instance;

    private GameView(AI6Activity context) {
        super(context);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSLUCENT);

        // フォーカスを有効
        setFocusable(true);
        requestFocus();
    }

    public static GameView getInstance() {
        return instance;
    }

    /**
     * Turns position and size into edges: x 10, y 20, width 100 and height 50 give Rect(10, 20,
     * 110, 70).
     */
    public static void dispatchBounds(int x, int y, int width, int height) {
        GameView inst = instance;
        if (inst == null) {
            return;
        }
        inst.notifyLayer(new Rect(x, y, x + width, y + height));
    }

    public static void dispatchRect(Rect rect) {
        GameView inst = instance;
        if (inst == null) {
            return;
        }
        inst.notifyLayer(rect);
    }

    public static synchronized void create(AI6Activity context) {
        // Detaches the previous view's callback first, so that view no longer gets surface events.
        destroy();
        instance = new GameView(context);
    }

    public static synchronized void destroy() {
        if (instance != null) {
            SurfaceHolder holder = instance.getHolder();
            holder.removeCallback(instance);
            instance = null;
        }
    }

    /**
     * Synchronized on the view, so draws and the surface callbacks of one view never overlap;
     * skipped while no FadeSprite exists.
     */
    private synchronized void notifyLayer(Rect rect) {
        FadeSprite layer = FadeSprite.getInstance();
        if (layer != null) {
            layer.draw(this, rect);
        }
    }

    public static void dispatchScreen() {
        GameView inst = instance;

        if (inst == null) {
            return;
        }

        inst.notifyLayer(GameSettings.screenRect);
    }

    public final AI6Activity getActivity() {
        // The cast holds because the only constructor takes an AI6Activity.
        return (AI6Activity) getContext();
    }

    @Override
    public final synchronized void surfaceChanged(SurfaceHolder holder,
            int format, int width, int height) {
        // Keeps the layer's size equal to the surface's new pixel size.
        FadeSprite.getInstance().setSize(width, height);

        GameEngine engine = GameEngine.getInstance();
        if (engine != null) {
            // State flag 8 is set on every size change. It is skipped while no engine exists.
            engine.getStateFlags().setFlag(AI6Activity.F_FITTED);
        }
    }

    @Override
    public final synchronized void surfaceCreated(SurfaceHolder holder) {
        holder.setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    public final synchronized void surfaceDestroyed(SurfaceHolder holder) {
    }
}
