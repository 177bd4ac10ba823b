/*
 * Base class for drawables held in LayerRegistry, with bounds, visibility, opacity, z-order and a
 * tween stepped once per frame. Bits in flags select what the tween covers: 1 position, 2 alpha, 4
 * a start delay, 8 visibility at the end. setTween() or resetTween() scales the length by effect
 * speed and resets time. step() then advances one frame until elapsed reaches duration, and
 * finish() snaps to the targets and clears the flags. swapState() exchanges start and target
 * values so the same tween can run backwards.
 */
package jp.evdavio.jokei3trial.layer;

import android.graphics.Point;
import android.graphics.Rect;

import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.GameView;
import jp.evdavio.jokei3trial.common.FlagState;

public abstract class Sprite {
   protected final Rect bounds = new Rect();
   protected boolean visible;
   protected boolean endVisible;
   protected int opacity = 255;
   protected int zOrder;
   /**
    * Empty flags mean no tween is running; isAnimating() and step() test this.
    */
   protected FlagState flags = new FlagState();
   /**
    * duration is the scaled frame count, tweenLength the unscaled length, elapsed the frames done
    * and delay the frames to wait first.
    */
   protected int duration;
   protected int delay;
   protected int elapsed;
   protected int tweenLength;
   protected short startAlpha;
   protected short targetAlpha;
   protected final Point startPosition = new Point();
   protected final Point targetPosition = new Point();

   public final int getZOrder() {
      return this.zOrder;
   }

   public final void setZOrder(int v) {
      this.zOrder = v;
      // Marks the registry dirty so it knows the drawing order has changed.
      LayerRegistry.getInstance().markDirty();
   }

   public final void setPosition(int x, int y) {
      // Keeps the current width and height.
      this.setBounds(x, y, this.bounds.width(), this.bounds.height());
   }

   public final void setBounds(int x, int y, int w, int h) {
      this.bounds.set(x, y, x + w, y + h);
   }

   public abstract void draw(Layer target, Rect clipRect, boolean clearBackground);

   protected boolean initialize(int x, int y, int w, int h, int zOrder) {
      this.bounds.set(x, y, x + w, y + h);
      this.zOrder = zOrder;
      // Registers the sprite so LayerRegistry can draw it; always returns true.
      LayerRegistry.getInstance().add(this);
      return true;
   }

   public final boolean setVisible(boolean visible) {
      // Returns the old value and does not repaint; show() and hide() do the repainting.
      boolean oldVisible = this.visible;
      this.visible = visible;
      return oldVisible;
   }

   public final void setOpacity(int alpha) {
      // Clamped to 0 to 255.
      if (alpha < 0) {
         alpha = 0;
      } else if (alpha >= 255) {
         alpha = 255;
      }

      this.opacity = alpha;
   }

   public final void setAlpha(int startAlpha, int endAlpha) {
      // Sets the alpha flag; both values are clamped, so 300 becomes 255 and -5 becomes 0.
      this.flags.setFlag(2);
      if (startAlpha < 0) {
         startAlpha = 0;
      } else if (startAlpha > 255) {
         startAlpha = 255;
      }

      this.startAlpha = (short)startAlpha;
      if (endAlpha >= 0) {
         if (endAlpha > 255) {
            endAlpha = 255;
         }
      } else {
         endAlpha = 0;
      }

      this.targetAlpha = (short)endAlpha;
   }

   public final void setEndVisible(boolean endVisible) {
      this.flags.setFlag(8);
      this.endVisible = endVisible;
   }

   public final boolean isVisible() {
      return this.visible;
   }

   public final Rect getBounds() {
      // Returns the live Rect rather than a copy; changing it moves or resizes the sprite.
      return this.bounds;
   }

   public final void setTweenLength(int tweenLength) {
      this.tweenLength = tweenLength;
   }

   public final Point getPosition() {
      return new Point(this.bounds.left, this.bounds.top);
   }

   /**
    * tweenLength is the full tween length; mode 1 runs a quarter, 2 none, others half, so 60 gives
    * 30 or 15. With flag 16384 the duration is left as it was.
    */
   public final void setTween(int tweenMode) {
      GameEngine2 engine = GameEngine2.getInstance();
      if (!engine.testFlag(16384)) {
         switch(tweenMode) {
         case 1:
            this.duration = this.tweenLength / 4;
            break;
         case 2:
            this.duration = 0;
            break;
         default:
            this.duration = this.tweenLength / 2;
            break;
         }
      }

      this.elapsed = 0;
      // The start delay is scaled the same way, but only while the delay flag is set.
      if (this.flags.hasFlag(4) && !engine.testFlag(16384)) {
         switch(tweenMode) {
         case 1:
            this.delay /= 4;
            break;
         case 2:
            this.delay = 0;
            break;
         default:
            this.delay /= 2;
            break;
         }
      }

      // The sprite jumps to startAlpha at once, so the first drawn frame matches the tween start.
      if (this.flags.hasFlag(2)) {
         this.setOpacity(this.startAlpha);
      }

      this.onTweenStart();
   }

   public final int getOpacity() {
      return this.opacity;
   }

   public void remove() {
      LayerRegistry.getInstance().remove(this);
   }

   public final void show() {
      if (!this.visible) {
         this.setVisible(true);
         // Repaints only when visibility actually changes.
         GameView.dispatchRect(this.bounds);
      }
   }

   public final void hide() {
      if (this.visible) {
         this.setVisible(false);
         GameView.dispatchRect(this.bounds);
      }
   }

   public final void invalidate() {
      GameView.dispatchRect(this.bounds);
   }

   public final boolean isAnimating() {
      return !this.flags.isEmpty();
   }

   public final void swapState() {
      // Only values whose flag is set are swapped; calling this twice restores the original state.
      if (this.flags.hasFlag(1)) {
         int x = this.startPosition.x;
         int y = this.startPosition.y;
         Point newPosition = this.startPosition;
         newPosition.x = this.targetPosition.x;
         newPosition.y = this.targetPosition.y;
         this.targetPosition.x = x;
         this.targetPosition.y = y;
      }

      if (this.flags.hasFlag(2)) {
         short ta = this.startAlpha;
         this.startAlpha = this.targetAlpha;
         this.targetAlpha = ta;
      }

      if (this.flags.hasFlag(8)) {
         this.endVisible = !this.endVisible;
      }

      this.onSwapState();
   }

   protected void onSwapState() {
   }

   public final void resetTween() {
      GameEngine2 engine = GameEngine2.getInstance();
      // Uses the effect speed setting, or mode 0 when engine flag 16384 is set.
      int tweenMode = !engine.testFlag(16384) ? GameSettings.effectSpeed.getValue() : 0;
      this.setTween(tweenMode);
   }

   protected void onTweenStart() {
   }

   public final void step() {
      int elapsed = this.elapsed;
      int duration = this.duration;
      if (!this.flags.isEmpty()) {
         // Reaching duration ends the tween. This also covers duration 0: the first step()
         // finishes before any division by duration.
         if (elapsed >= duration) {
            this.finish();
         } else {
            if (this.flags.hasFlag(4)) {
               // While delay counts down, elapsed does not advance.
               if (this.delay > 0) {
                  --this.delay;
                  return;
               }

               this.flags.clearFlag(4);
            }

            if (this.flags.hasFlag(1)) {
               // Linear integer interpolation: start 0, target 100, duration 30 and elapsed 10
               // give 33.
               int newX = this.startPosition.x + (this.targetPosition.x - this.startPosition.x) * elapsed / duration;
               int newY = this.startPosition.y + (this.targetPosition.y - this.startPosition.y) * elapsed / duration;
               this.setPosition(newX, newY);
            }

            if (this.flags.hasFlag(2)) {
               int alpha = this.startAlpha;
               // Alpha uses the same rule: 0 to 255 over 30 frames gives 127 at elapsed 15.
               int newAlpha = alpha + elapsed * (this.targetAlpha - this.startAlpha) / duration;
               this.setOpacity(newAlpha);
            }

            this.onStep();
            ++this.elapsed;
         }
      }
   }

   protected void onStep() {
   }

   /**
    * Snaps to all targets, sets visibility from endVisible when flag 8 is set, then clears the flags
    * so step() does nothing until a new tween is set.
    */
   public final void finish() {
      if (this.flags.hasFlag(4)) {
         this.delay = 0;
      }

      if (this.flags.hasFlag(1)) {
         Point p = this.targetPosition;
         this.setBounds(p.x, p.y, this.bounds.width(), this.bounds.height());
      }

      if (this.flags.hasFlag(8)) {
         this.setVisible(this.endVisible);
      }

      if (this.flags.hasFlag(2)) {
         this.setOpacity(this.targetAlpha);
      }

      // onFinish() runs before the flags are reset, so subclasses can still see which parts were
      // animated.
      this.onFinish();
      this.flags.reset();
   }

   protected void onFinish() {
   }
}
