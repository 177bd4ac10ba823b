/*
 * Composes each displayed frame and posts it to an Android surface. draw() fills an 800x480 frame
 * layer in one of two ways: with transparent pixels, or with the background layer shifted by the
 * current offset. LayerRegistry then paints the sprites on top, the dirty rectangle is copied into
 * an ARGB bitmap, and that bitmap is drawn onto the surface, scaled when the view is not 800x480.
 * saveScreenshot() runs the same composition over the full screen and writes a 140x84 PNG
 * thumbnail. create() must run before draw() or saveScreenshot(), since it allocates every buffer
 * they use.
 */
package jp.evdavio.jokei3trial.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.DialogUtil;
import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.GameView;
import jp.evdavio.jokei3trial.ScriptException;

public final class FadeSprite {
   /**
    * Created eagerly; create() and release() refill this one object rather than replacing it, so
    * any reference from getInstance() stays valid.
    */
   private static final FadeSprite instance = new FadeSprite();
   private final Paint paint = new Paint();
   private final Rect screenRect = new Rect();
   /**
    * Source and destination rectangles reused by every draw() call; scaled mode sets them to the
    * full screen and the view rect, unscaled mode to the clip rect.
    */
   final Rect srcRect = new Rect();
   final Rect dstRect = new Rect();
   private boolean active = false;
   private final ScreenTransition transition = new ScreenTransition();
   /**
    * True when the view size given to setSize() differs from 800x480 in either dimension.
    */
   private boolean scaled;
   /**
    * Shift applied to the background by drawOffset(); set without taking the lock and read each
    * time a frame is composed.
    */
   private int offsetX;
   private int offsetY;
   private int reserved = 0;
   /**
    * When false, frames and thumbnails show only the background, without the registered sprites.
    */
   private boolean spritesEnabled = true;
   private float scaleX;
   private float scaleY;
   /**
    * Format 1 layer the frame is composed into before its pixels go to screenBitmap.
    */
   private Layer frameLayer;
   private Bitmap screenBitmap;
   private Bitmap thumbnailBitmap;

   private FadeSprite() {
   }

   public static FadeSprite getInstance() {
      return instance;
   }

   // Copies src into dst shifted by the current offset; horizontal gaps are filled from the source's right edge, vertical gaps with 0.
   private final void drawOffset(Layer dst, Layer src, Rect dstRect) {
      int dstLeft = dstRect.left;
      int dstTop = dstRect.top;
      int dstWidth = dstRect.width();
      int dstHeight = dstRect.height();
      if (this.offsetX == 0 && this.offsetY == 0) {
         dst.copyFrom(dstLeft, dstTop, dstWidth, dstHeight, src, dstLeft, dstTop);
      } else {
         // clipRect is where the shifted 800x480 source lands in destination coordinates. With
         // offset (10, 0) and a full-screen dstRect, clipRect is (10, 0, 810, 480). The 790x480
         // overlap is copied from source x 0 to destination x 10, and the 10-pixel gap on the left
         // comes from source columns 790 to 799.
         Rect clipRect = new Rect(this.offsetX, this.offsetY, this.offsetX + 800, this.offsetY + 480);
         Rect intersectRect = new Rect();
         intersectRect.setIntersect(clipRect, dstRect);
         // Source coordinates of the overlap, found by undoing the offset.
         int srcLeft = intersectRect.left - clipRect.left;
         int srcTop = intersectRect.top - clipRect.top;
         int copyWidth = intersectRect.width();
         int copyHeight = intersectRect.height();
         dst.copyFrom(intersectRect.left, intersectRect.top, copyWidth, copyHeight, src, srcLeft, srcTop);
         int wrapWidth;
         // The wrap copies reuse the overlap's rows, so only rows where source and destination
         // meet get wrapped pixels; rows above or below are painted by the vertical steps below.
         if (dstRect.left < clipRect.left) {
            wrapWidth = clipRect.left - dstRect.left;
            dst.copyFrom(dstRect.left, intersectRect.top, wrapWidth, copyHeight, src, 800 - wrapWidth, srcTop);
         }

         if (clipRect.right < dstRect.right) {
            wrapWidth = dstRect.right - clipRect.right;
            int srcX = 800 - wrapWidth;
            dst.copyFrom(clipRect.right, intersectRect.top, wrapWidth, copyHeight, src, srcX, srcTop);
         }

         // Vertical gaps span the full width of dstRect, corners included.
         if (dstRect.top < clipRect.top) {
            dst.paintRect(dstRect.left, dstRect.top, dstRect.width(), clipRect.top - dstRect.top, 0);
         }

         if (clipRect.bottom < dstRect.bottom) {
            dst.paintRect(dstRect.left, clipRect.bottom, dstRect.width(), dstRect.bottom - clipRect.bottom, 0);
         }
      }

      // Every pixel of dstRect gets mask 255, whichever path filled it.
      dst.maskSetRect(dstLeft, dstTop, dstWidth, dstHeight, 255);
   }

   /**
    * Holds the class lock while the old buffers and transition buffer are freed and new ones
    * allocated; release() and allocate() also take the instance lock.
    */
   public static synchronized void create() throws ScriptException {
      release();
      instance.allocate();
   }

   public static void release() {
      FadeSprite sprite = instance;
      // The instance's lock, the one draw holds, so nothing is freed in the middle of a frame.
      synchronized (sprite) {
         if (sprite.frameLayer != null) {
            sprite.frameLayer.release();
            sprite.frameLayer = null;
         }

         if (sprite.screenBitmap != null) {
            sprite.screenBitmap.recycle();
            sprite.screenBitmap = null;
         }

         if (sprite.thumbnailBitmap != null) {
            sprite.thumbnailBitmap.recycle();
            sprite.thumbnailBitmap = null;
         }

         // Removes the transition's buffer sprite too; allocate() sets it up again through
         // transition.setup().
         sprite.transition.finish();
      }
   }

   private synchronized void resizeToScreen() {
      GameView gameView = GameView.getInstance();
      this.setSize(gameView.getWidth(), gameView.getHeight());
   }

   /**
    * Any exception, including a failed bitmap allocation, becomes a ScriptException; buffers made
    * before the failure stay assigned until the next release().
    */
   private synchronized void allocate() throws ScriptException {
      try {
         this.resizeToScreen();
         this.paint.setDither(true);
         this.transition.setup();
         // Frame layer and screen bitmap share the 800x480 game size, so draw() copies a rectangle
         // between them at the same coordinates.
         this.frameLayer = new Layer(800, 480, 1);
         this.screenBitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
         this.thumbnailBitmap = Bitmap.createBitmap(140, 84, Bitmap.Config.ARGB_8888);
      } catch (Exception e) {
         throw new ScriptException("Failed to create: FadeSprite Class", e);
      }
   }

   public final void setOffset(int offsetX, int offsetY) {
      this.offsetX = offsetX;
      this.offsetY = offsetY;
   }

   public final synchronized void draw(SurfaceView surfaceView, Rect clipRect) {
      if (this.active) {
         Rect intersectRect = new Rect();
         // Nothing is drawn when the clip rectangle misses the screen.
         if (intersectRect.setIntersect(clipRect, GameSettings.screenRect)) {
            // Engine flag 8192 selects a transparent frame: the frame rectangle is cleared instead
            // of filled from the background, the sprites are told so, and the surface canvas is
            // cleared before drawing.
            boolean clearBackground = GameEngine2.getInstance().testFlag(8192);
            if (clearBackground) {
               this.frameLayer.clearRect(intersectRect.left, intersectRect.top, intersectRect.width(), intersectRect.height());
            } else {
               Layer backgroundLayer = LayerManager.getInstance().getLayer(0);
               // Without a background layer the frame is neither composed nor posted.
               if (backgroundLayer == null) {
                  return;
               }

               this.drawOffset(this.frameLayer, backgroundLayer, intersectRect);
            }

            if (this.spritesEnabled) {
               LayerRegistry.getInstance().drawAll(this.frameLayer, intersectRect, clearBackground);
            }

            // Copies only the dirty rectangle into the same position in screenBitmap; the frame
            // layer's index for the rectangle's top-left, divided by 4, is the array offset and
            // the layer width is the row stride.
            this.screenBitmap.setPixels(this.frameLayer.getFullColorPixels(), this.frameLayer.getFullColorIndex(intersectRect.left, intersectRect.top) / 4, this.frameLayer.getWidth(), intersectRect.left, intersectRect.top, intersectRect.width(), intersectRect.height());
            SurfaceHolder holder = surfaceView.getHolder();
            if (holder != null && holder.getSurface().isValid()) {
               Canvas canvas = null;
               // Scaled mode locks and redraws the whole canvas, stretching the full bitmap onto
               // the view rect; on a 1600x960 view each source pixel covers 2x2. Unscaled mode
               // locks only the dirty rectangle and draws it one to one.
               if (this.scaled) {
                  this.srcRect.set(GameSettings.screenRect);
                  this.dstRect.set(this.screenRect);
                  canvas = holder.lockCanvas();
               } else {
                  this.dstRect.set(clipRect);
                  canvas = holder.lockCanvas(this.dstRect);
                  this.srcRect.set(this.dstRect);
               }

               if (canvas != null) {
                  try {
                     if (clearBackground) {
                        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                     }

                     canvas.drawBitmap(this.screenBitmap, this.srcRect, this.dstRect, this.paint);
                  } finally {
                     // Posting in finally keeps the canvas from staying locked if drawing throws.
                     holder.unlockCanvasAndPost(canvas);
                  }
               }
            }
         }
      }
   }

   /**
    * Composes the full screen as draw() does, but always from the background layer, ignoring
    * engine flag 8192 and enable(); does nothing when layer 0 is missing.
    */
   public final synchronized void saveScreenshot(String saveFilePath) {
      Rect clipRect = GameSettings.screenRect;
      Layer layer = LayerManager.getInstance().getLayer(0);
      if (layer != null) {
         this.drawOffset(this.frameLayer, layer, clipRect);
         if (this.spritesEnabled) {
            LayerRegistry.getInstance().drawAll(this.frameLayer, clipRect, false);
         }

         this.screenBitmap.setPixels(this.frameLayer.getFullColorPixels(), this.frameLayer.getFullColorIndex(clipRect.left, clipRect.top) / 4, this.frameLayer.getWidth(), clipRect.left, clipRect.top, clipRect.width(), clipRect.height());
         Bitmap src = this.screenBitmap;
         Bitmap dst = this.thumbnailBitmap;
         Paint paint = new Paint();
         paint.setAntiAlias(true);
         paint.setFilterBitmap(true);
         paint.setDither(true);
         Canvas canvas = new Canvas(dst);
         canvas.drawColor(0, PorterDuff.Mode.CLEAR);
         // Scales the 800x480 image down to 140x84 with filtering; the thumbnail is cleared first
         // so earlier content cannot show through transparent pixels.
         canvas.drawBitmap(src, clipRect, new Rect(0, 0, dst.getWidth(), dst.getHeight()), paint);
         OutputStream output = null;

         try {
            try {
               output = new BufferedOutputStream(new FileOutputStream(saveFilePath));
               // PNG is lossless, so the quality argument 100 has no effect.
               this.thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            } catch (FileNotFoundException e) {
               AppLogger.logThrowable(e);
               DialogUtil.showInfo(String.format("サムネイルの保存に失敗しました%n%s", saveFilePath));
            }
         } finally {
            if (output != null) {
               try {
                  output.close();
               } catch (IOException e) {
               }
            }

         }
      }
   }

   /**
    * scaleX and scaleY hold 800/width and 480/height, so a 1600-wide view gives 0.5. screenRect
    * becomes the draw destination from (0, 0), and bitmap filtering is on only when scaling.
    */
   public final synchronized void setSize(int sizeX, int sizeY) {
      this.scaled = false;
      if (sizeX != 800) {
         this.scaled = true;
      }

      if (sizeY != 480) {
         this.scaled = true;
      }

      this.scaleX = 800.0F / (float)sizeX;
      this.scaleY = 480.0F / (float)sizeY;
      this.screenRect.right = sizeX;
      this.screenRect.bottom = sizeY;
      this.paint.setFilterBitmap(this.scaled);
   }

   /**
    * draw() returns at once until this has been called.
    */
   public final void enable() {
      this.active = true;
   }

   public final ScreenTransition getTransition() {
      return this.transition;
   }
}
