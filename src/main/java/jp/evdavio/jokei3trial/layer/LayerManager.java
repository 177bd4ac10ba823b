/*
 * Owns the list of indexed layers and the layer image archive. create() replaces any previous
 * instance, reads the high-colour setting, opens the matching archive and adds an 800x480
 * background layer as index 0. getInstance() therefore returns null until create() has run.
 * loadLayer() reads an image in the current colour format from that archive and decodes it into a
 * given or new layer. loadBinary() reads numbered 800x480 byte tables from the engine's data
 * archive.
 */
package jp.evdavio.jokei3trial.layer;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;

import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.DialogUtil;
import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.ScriptException;
import jp.evdavio.jokei3trial.common.AppUtils;
import jp.evdavio.jokei3trial.common.Archive;

public final class LayerManager {
   /**
    * Null before create() and after destroy().
    */
   private static LayerManager instance;
   private final Archive archive = new Archive();
   private final ArrayList layers = new ArrayList();
   /**
    * Chosen once per create() from GameSettings; fixes both the archive opened and the colour
    * format of every layer this manager makes.
    */
   private boolean highColor = false;

   private LayerManager() {
   }

   private static Layer newLayer(int width, int height, int format) {
      return new Layer(width, height, format);
   }

   public static LayerManager getInstance() {
      return instance;
   }

   public static synchronized void create() throws ScriptException {
      destroy();
      instance = new LayerManager();
      instance.loadResources();
   }

   /**
    * Type 3 becomes "03.bin" in the engine's data archive. Exactly 384000 bytes are copied, one
    * for each of 800x480 positions. A missing entry returns null, and ByteBuffer.get throws
    * BufferUnderflowException if fewer bytes remain.
    */
   public static byte[] loadBinary(int type) {
      GameEngine2 engine = GameEngine2.getInstance();
      String fileName = String.format("%02d.bin", type);
      ByteBuffer buffer = engine.getDataArchive().readShared(fileName);
      byte[] result;
      if (buffer == null) {
         result = null;
      } else {
         result = new byte[384000];
         buffer.get(result);
      }

      return result;
   }

   public static synchronized void destroy() {
      if (instance != null) {
         instance.releaseLayers();
         instance = null;
      }
   }

   private synchronized void loadResources() throws ScriptException {
      // Layers from an earlier load are released first, so the new background becomes index 0.
      this.releaseLayers();

      try {
         this.highColor = false;
         this.highColor = GameSettings.useHighColor.isEnabled();
         String fileName = this.highColor ? "LayerH.jarc" : "Layer.jarc";
         this.archive.open(fileName, false, true, 3);
         this.addLayer(this.createLayer(800, 480));
      } catch (Exception e) {
         throw new ScriptException(String.format("LayerManager#create%nfailed to create"), e);
      }
   }

   private synchronized void releaseLayers() {
      // The list is emptied after every layer is released, so indexes restart at 0.
      this.archive.clear();

      for (Object entry : this.layers) {
         Layer l = (Layer)entry;
         l.release();
      }

      this.layers.clear();
   }

   public final Layer getLayer(int index) {
      Layer layer = null;
      // Index -1 depends on whether the transition buffer is visible: visible gives layer 0,
      // hidden gives the buffer's own layer. Any other index outside the list gives null.
      if (index == -1) {
         if (FadeSprite.getInstance().getTransition().isActive()) {
            layer = (Layer)this.layers.get(0);
         } else {
            GameEngine2.getInstance();
            layer = FadeSprite.getInstance().getTransition().getBuffer().getLayer();
         }
      } else if (index >= 0 && index < this.layers.size()) {
         layer = (Layer)this.layers.get(index);
      }

      return layer;
   }

   public final Layer createLayer(int width, int height) {
      int format = this.getColorFormat();
      return newLayer(width, height, format);
   }

   public final Layer loadLayer(String name, Layer target, Rect clipRect) {
      Object image = null;
      Layer layer = null;

      try {
         int format = this.getColorFormat();
         // A target that is already allocated must use the manager's colour format; a mismatch
         // goes to the error handler below.
         if (target != null && target.isAllocated()) {
            int targetFormat = target.getFormat();
            if (format != targetFormat) {
               throw new Exception("invalid color format");
            }
         }

         // Format 2 reads the .a16 entry with LzLayerImage, and format 1 reads the .akb entry with
         // TiledLayerImage. A missing entry returns null without any dialog.
         if (format == 2) {
            name = AppUtils.replaceExtension(name, ".a16");
            ByteBuffer buffer = this.archive.readShared(name);
            if (buffer == null) {
               return layer;
            }

            image = new LzLayerImage(buffer);
         } else {
            name = AppUtils.replaceExtension(name, ".akb");
            ByteBuffer buffer = this.archive.readShared(name);
            if (buffer == null) {
               return layer;
            }

            image = new TiledLayerImage(buffer);
         }

         int imageWidth = ((LayerDecoder)image).getWidth();
         int imageHeight = ((LayerDecoder)image).getHeight();
         int targetX = 0;
         int targetY = 0;
         // Without a target, a layer of exactly the image size is created and kept in layer so it
         // can be released on failure. A supplied target only has to be at least as large, and
         // stays with the caller.
         if (target == null) {
            imageWidth += targetX;
            imageHeight += targetY;
            target = newLayer(imageWidth, imageHeight, format);
            layer = target;
         } else if (target.getWidth() >= imageWidth + targetX && target.getHeight() >= imageHeight + targetY) {
            layer = null;
         } else {
            String message = String.format("invalid layer size%nlayer = %d, %d%nxywh = %d, %d, %d, %d", target.getWidth(), target.getHeight(), targetX, targetY, imageWidth, imageHeight);
            throw new InvalidParameterSpecException(message);
         }

         ((LayerDecoder)image).decode(target, clipRect);
         // Returns the target in both cases, either the new layer or the one passed in.
         return target;
      } catch (Exception e) {
         // Only a layer created here is released; errors are logged, shown with the replaced name
         // and reported as null.
         if (layer != null) {
            layer.release();
         }

         AppLogger.logThrowable(e);
         DialogUtil.showError("LayerManager#loadLayer() error%n%s%n%s", new Object[]{name, e});
         return null;
      }
   }

   public final void addLayer(Layer layer) {
      this.layers.add(layer);
   }

   public final boolean isHighColor() {
      return this.highColor;
   }

   /**
    * 2 in high-colour mode, 1 otherwise; this is the format given to every layer made through
    * createLayer() or loadLayer().
    */
   public final int getColorFormat() {
      return this.highColor ? 2 : 1;
   }
}
