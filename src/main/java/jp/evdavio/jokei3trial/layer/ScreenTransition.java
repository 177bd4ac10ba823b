/*
 * Runs screen transitions through one 800x480 ImageLayer buffer drawn over the scene.
 * fadeToColor() and fadeFromBlack() tween the buffer's opacity through LayerStack. fadeOut() and
 * crossFade() step a rule-table transition frame by frame in applyFade(). The buffer's visibility
 * marks a transition in progress: fadeOut() and fadeFromBlack() act only while it is visible, and
 * LayerManager.getLayer(-1) reads it too. setup() must run before use, and finish() removes the
 * buffer.
 */
package jp.evdavio.jokei3trial.layer;

import android.graphics.Rect;

import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.GameView;
import jp.evdavio.jokei3trial.AI6ScriptException;

public final class ScreenTransition {
   private final ImageLayer buffer = new ImageLayer();

   private void applyFade(int x, int y, int w, int h, int type, int duration, boolean blend) throws AI6ScriptException {
      GameEngine2 engine = GameEngine2.getInstance();
      Layer layer = this.buffer.getLayer();
      // The buffer's alpha bytes are kept; every step is given them, and blend mode restores them
      // at the end.
      byte[] backup = layer.copyAlphaBytes();
      if (blend) {
         layer.maskSetRect(x, y, w, h, 0);
         this.buffer.setOpacity(255);
         this.buffer.show();
      }

      int steps;
      // Step count follows the effect speed, forced to mode 0 by engine flag 16384: duration 60
      // gives 30 steps, 15 in mode 1 and none in mode 2. checkSkip() returning false also drops it
      // to none.
      switch (!engine.testFlag(16384) ? GameSettings.effectSpeed.getValue() : 0) {
      case 1:
         steps = duration / 4;
         break;
      case 2:
         steps = 0;
         break;
      default:
         steps = duration / 2;
         break;
      }

      if (!engine.checkSkip()) {
         steps = 0;
      }

      byte[] ruleMask = null;
      if (steps > 0) {
         ruleMask = LayerManager.loadBinary(type);
      }

      // Without steps or a rule table the fade jumps straight to its end state.
      if (steps > 0 && ruleMask != null) {
         // Level rises by 512/steps per frame until it reaches 512. With 30 steps it grows by
         // about 17.07 each time and spread is about 290.13. The loop also stops once checkSkip()
         // returns false.
         float step = 512.0F / (float)steps;
         float spread = 256.0F + 2.0F * step;

         for (float level = step; level < 512.0F && engine.checkSkip(); level += step) {
            engine.resetTimer();
            layer.applyBinaryTrans(x, y, w, h, backup, ruleMask, level, spread, step, blend);
            GameView.dispatchBounds(x, y, w, h);
            engine.waitFrame();
         }
      }

      // Blend mode ends with the saved alpha restored, otherwise the buffer is hidden; either way
      // the rectangle is repainted.
      if (blend) {
         layer.setAlphaBytes(backup);
      } else {
         this.buffer.hide();
      }

      GameView.dispatchBounds(x, y, w, h);
   }

   public final void setup() {
      // Covers the full 800x480 screen at z-order 10.
      this.buffer.initialize(0, 0, 800, 480, 10);
   }

   public final void setZOrder(int zOrder) {
      this.buffer.setZOrder(zOrder);
   }

   public final void fadeToColor(int color, int duration) throws AI6ScriptException {
      // A visible buffer is first hidden and refilled with a copy of layer 0, so the fade starts
      // from that layer's contents.
      if (this.buffer.isVisible()) {
         this.buffer.setVisible(false);
         Layer src = LayerManager.getInstance().getLayer(0);
         Layer dst = this.buffer.getLayer();
         dst.copyFrom(0, 0, dst.getWidth(), dst.getHeight(), src, 0, 0);
      }

      // color -1 keeps the buffer contents; any other value is painted opaque, with the top byte
      // forced to 0xFF.
      if (color != -1) {
         Layer l = this.buffer.getLayer();
         l.paintRect(0, 0, l.getWidth(), l.getHeight(), -16777216 | color);
      }

      LayerStack stack = new LayerStack();
      // Opacity tweens from 0 to 255 over duration, run through a LayerStack holding only the
      // buffer.
      this.buffer.setOpacity(0);
      this.buffer.setVisible(true);
      this.buffer.setAlpha(0, 255);
      this.buffer.setTweenLength(duration);
      stack.add(this.buffer);
      stack.run();
   }

   public final void fadeOut(int x, int y, int w, int h, int type, int duration) throws AI6ScriptException {
      if (this.buffer.isVisible()) {
         this.applyFade(x, y, w, h, type, duration, false);
      }
   }

   public final void crossFade(int x, int y, int w, int h, int color, int type, int duration) throws AI6ScriptException {
      if (this.buffer.isVisible()) {
         this.buffer.setVisible(false);
         Layer src = LayerManager.getInstance().getLayer(0);
         Layer dst = this.buffer.getLayer();
         // Copies the same rectangle of the source into x, y of the buffer.
         dst.copyFrom(x, y, w, h, src, x, y);
      }

      if (color != -1) {
         Layer l = this.buffer.getLayer();
         l.paintRect(x, y, w, h, -16777216 | color);
      }

      this.applyFade(x, y, w, h, type, duration, true);
   }

   public final void finish() {
      this.buffer.remove();
   }

   public final void fadeFromBlack(int duration) throws AI6ScriptException {
      if (this.buffer.isVisible()) {
         LayerStack stack = new LayerStack();
         // Opacity tweens from 255 to 0, and the end-visibility flag hides the buffer when done,
         // whatever colour it holds.
         this.buffer.setOpacity(255);
         this.buffer.setVisible(true);
         this.buffer.setAlpha(255, 0);
         this.buffer.setEndVisible(false);
         this.buffer.setTweenLength(duration);
         stack.add(this.buffer);
         stack.run();
      }
   }

   public final boolean isActive() {
      return this.buffer.isVisible();
   }

   public final void stop() {
      this.buffer.hide();
   }

   public final Rect getBounds() {
      return this.buffer.getBounds();
   }

   public final ImageLayer getBuffer() {
      return this.buffer;
   }
}
