/*
 * Reports an image's size and decodes it into a target layer.
 */
package jp.evdavio.jokei3trial.layer;

import android.graphics.Rect;

interface LayerDecoder {
   void decode(Layer target, Rect clipRect);

   int getHeight();

   int getWidth();
}
