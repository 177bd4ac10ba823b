/*
 * Renders one character at a time with Android's Paint into a small ARGB bitmap. Its pixels go
 * into a format 1 layer, and from there into a target Layer. setFontSize() must run before
 * drawChar(), since it creates the glyph bitmap, canvas and layer, each a square of font size plus
 * 2.
 */
package jp.evdavio.jokei3trial.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Typeface;

public final class TextRenderer {
   private final Paint paint = new Paint();
   private final Path path = new Path();
   private int fontSize;
   private boolean outlined = false;
   private int styleCount = 0;
   private int glyphSize;
   private boolean bold = false;
   private Bitmap glyphBitmap = null;
   private Canvas glyphCanvas = null;
   private Layer glyphLayer = null;

   public final synchronized void release() {
      if (this.glyphBitmap != null) {
         this.glyphBitmap.recycle();
         this.glyphBitmap = null;
         this.glyphCanvas = null;
      }

      if (this.glyphLayer != null) {
         this.glyphLayer.release();
         this.glyphLayer = null;
      }

   }

   public final synchronized void setFontSize(int size) {
      this.fontSize = size;
      this.paint.setAntiAlias(true);
      this.paint.setTextAlign(Paint.Align.LEFT);
      this.paint.setTextSize((float)this.fontSize);
      this.paint.setTypeface(Typeface.MONOSPACE);
      this.release();
      // A font size of 24 gives 26x26 glyph buffers.
      this.glyphSize = this.fontSize + 2;
      this.glyphBitmap = Bitmap.createBitmap(this.glyphSize, this.glyphSize, Bitmap.Config.ARGB_8888);
      this.glyphCanvas = new Canvas(this.glyphBitmap);
      this.glyphLayer = new Layer(this.glyphSize, this.glyphSize, 1);
   }

   public final boolean drawChar(String text, int index, int x, int y, int color, int shadowColor, Layer layer) {
      int shiftY = this.fontSize;
      // The path's baseline sits fontSize below the top of the glyph square.
      this.paint.getTextPath(text, index, index + 1, 0.0F, (float)shiftY, this.path);
      // The outline is stroked in the shadow colour first, so the fill drawn next lies on top of
      // it.
      if (this.outlined) {
         // -16777216 is 0xFF000000, which makes both colours opaque.
         this.paint.setColor(-16777216 | shadowColor);
         this.paint.setStyle(Paint.Style.STROKE);
         this.paint.setStrokeWidth(this.bold ? 2.0F : 0.8F);
         this.glyphCanvas.drawPath(this.path, this.paint);
      }

      this.paint.setColor(-16777216 | color);
      if (this.bold) {
         this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
         this.paint.setStrokeWidth(0.8F);
      } else {
         this.paint.setStyle(Paint.Style.FILL);
      }

      this.glyphCanvas.drawPath(this.path, this.paint);
      char ch = text.charAt(index);
      // printable ASCII or half-width katakana
      boolean isHalfWidth = ' ' <= ch && ch <= '~' || '\uff61' <= ch && ch <= '\uff9f';
      this.glyphBitmap.getPixels(this.glyphLayer.getFullColorPixels(), this.glyphLayer.getFullColorIndex(0, 0), this.glyphLayer.getWidth(), 0, 0, this.glyphSize, this.glyphSize);
      // The canvas is cleared after its pixels are read, ready for the next character.
      this.glyphCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
      // The whole glyphSize square is copied to x, y, and the return value tells the caller
      // whether the character is half-width.
      layer.copyFrom(x, y, this.glyphSize, this.glyphSize, this.glyphLayer, 0, 0);
      return isHalfWidth;
   }

   public final void setStyle(int styleFlags) {
      // Bits 1 and 2 select bold and bit 512 selects outline; styleCount is 1 when either is on,
      // else 0.
      this.bold = (styleFlags & 3) != 0;
      this.outlined = (styleFlags & 512) != 0;
      this.styleCount = 0;
      if (this.outlined || this.bold) {
         ++this.styleCount;
      }

   }
}
