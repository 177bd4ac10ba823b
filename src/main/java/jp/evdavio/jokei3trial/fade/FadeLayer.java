/*
 * Darkens the screen as a timed task by raising the opacity of a black fill layer. fadeIn() queues
 * the task, and each execute() tick raises alpha by 4 until 255. completeFade() jumps straight to
 * opaque and unqueues the task. start() sets up the layer and interval once, and stop() removes
 * both.
 */
package jp.evdavio.jokei3trial.fade;

import jp.evdavio.jokei3trial.GameEngine;
import jp.evdavio.jokei3trial.GameView;
import jp.evdavio.jokei3trial.TimedTask;
import jp.evdavio.jokei3trial.layer.FillLayer;

public final class FadeLayer extends TimedTask {

    private final FillLayer screen = new FillLayer();
    private boolean running = false;
    private boolean fading = false;
    private int alpha = 0;

    /**
     * Only ever raises alpha, capped at 255, and returns the resulting value; if the layer is
     * hidden, it first restarts the fade from 0. Example with alpha 100: raiseAlpha(80) returns
     * 100, and raiseAlpha(300) returns 255.
     */
    public final int raiseAlpha(int alpha) {
        if(!screen.isVisible()){
            fadeIn();
        }
        if (this.alpha >= alpha){
            return this.alpha;
        }
        this.alpha = Math.min(0xff, alpha);
        this.screen.setOpacity(this.alpha);
        return this.alpha;
    }

    public final boolean start() {
        if(!running) {
            screen.initialize(0, 0, 800, 480, 99);
            // Opaque black in ARGB; the visible strength comes from setOpacity.
            screen.setColor(0xff000000);
            super.setInterval(15L);
            running = true;
        }
        return true;
    }

    public final void stop() {
        if(running) {
            GameEngine.getInstance().getTaskQueue().remove(this);
            screen.remove();
        }
        running = false;
    }

    @Override
    public final void execute() {
        if ((fading)) {
            // From 0 a fade takes 64 ticks: 63 steps reach 252, and the next step is capped at
            // 255.
            alpha = Math.min(0xff, alpha + 4);
            screen.setOpacity(alpha);
            GameView.dispatchRect(screen.getBounds());
            // The task stays queued after this point but does nothing until removed.
            if (alpha == 0xFF) {
                fading = false;
                screen.setOpacity(alpha);
            }
        }
    }
    public final boolean isVisible() {
        return screen.isVisible();
    }

    public final int getAlpha() {
        return alpha;
    }

    public final void fadeIn(){
        screen.setVisible(true);
        alpha = 0;
        fading = true;
        GameEngine.getInstance().getTaskQueue().add(this);
    }
    public final void completeFade(){
        alpha = 0xFF;
        fading = false;
        screen.setOpacity(alpha);
        GameEngine.getInstance().getTaskQueue().remove(this);
    }
    public final void hide(){
        screen.setVisible(false);
    }

}
