/*
 * Carries out numbered drawing calls on the layers held by LayerManager. The first script number
 * picks the call, and each call reads its arguments in a fixed order before acting. Codes 0 to 2
 * add, load or recreate layers, and codes 3 to 9 draw a rectangle into a target layer. After a
 * drawing call that targets layer 0, the same rectangle is passed to GameView.dispatchBounds;
 * drawing into other layers reports nothing to the view. Unknown codes throw
 * UnsupportedValueException.
 */
package jp.evdavio.jokei3trial.command;

import android.graphics.Rect;

import jp.evdavio.jokei3trial.GameView;
import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.layer.Layer;
import jp.evdavio.jokei3trial.layer.LayerManager;
import jp.evdavio.jokei3trial.audio.BaseCommand;
import jp.evdavio.jokei3trial.audio.Value;
import jp.evdavio.jokei3trial.audio.ValueList;

/**
 * Script function block "FuncLayer"; draws into layers. Changes on layer 0
 * are reported to the view.
 */
public final class LayerFunc extends BaseCommand {

    @Override
	public final void execute() throws UnsupportedValueException {
        // Drawing codes 3 to 9 share one argument layout: left, top, width, height, then the
        // target layer index, then values specific to each code.
        final int code = currentValue().getNumber();
        // Each case that uses this variable assigns it, and codes 3 to 9 test it afterwards to
        // decide whether to report to the view.
        int layerIndex;
        
        switch (code) {
        case 0:
            {
                // Appends n new empty layers to the manager. When n is 0 or less, the loop adds
                // none.
                int n = currentValue().getNumber();
                LayerManager layerMg = LayerManager.getInstance();
                
                for (int i = 0; i < n; ++i) {
                    layerMg.addLayer(new Layer());
                }
            }
            break;

        case 1:
            {
                // The arguments are the file name and then the target layer index. The name value
                // is kept, and its text is taken only after the index has been read.
                final Value fileNameValue = currentValue();
                layerIndex = currentValue().getNumber();

                String fileName = fileNameValue.getText();
                // The rectangle starts with all four edges at 0, and loadLayer fills it in.
                Rect bounds = new Rect();
                
                Layer layer = LayerManager.getInstance().getLayer(layerIndex);
                LayerManager layerMg = LayerManager.getInstance();
                
                layerMg.loadLayer(fileName, layer, bounds);
                ValueList secondary = gameState.secondary;
                // The loaded bounds go into slots 38 to 41 of gameState.secondary as left, top,
                // right and bottom, so the last two are edge coordinates, not a width and height.
                secondary.get(38).setNumber(bounds.left);
                secondary.get(39).setNumber(bounds.top);
                secondary.get(40).setNumber(bounds.right);
                secondary.get(41).setNumber(bounds.bottom);
            }
            break;

        case 2:
            {
                final int width = currentValue().getNumber();
                final int height = currentValue().getNumber();
                layerIndex = currentValue().getNumber();

                Layer layer = LayerManager.getInstance().getLayer(layerIndex);
                LayerManager layerMg = LayerManager.getInstance();
                
                // The layer is released before it is created again at the new size in the
                // manager's color format, so code 2 does not keep the layer's old data.
                layer.release();
                layer.create(width, height, layerMg.getColorFormat());
            }
            break;
            
        case 3:
            {
                final int left = currentValue().getNumber();
                final int top = currentValue().getNumber();
                final int width = currentValue().getNumber();
                final int height = currentValue().getNumber();
                layerIndex = currentValue().getNumber(); 

                // After the five common arguments, code 3 reads the source x, source y, source
                // layer index and an option. Any nonzero option passes true to copyFromOptional.
                final int srcX = currentValue().getNumber();
                final int srcY = currentValue().getNumber();
                final int srcLayerIndex = currentValue().getNumber();
                final int option = currentValue().getNumber();
                
                LayerManager.getInstance().getLayer(layerIndex).copyFromOptional(
                    left, top, width, height,
                    LayerManager.getInstance().getLayer(srcLayerIndex),
                    srcX, srcY,
                    option == 0 ? false : true);

                // Only layer 0 is reported to the view, using the same left, top, width and height
                // that were drawn.
                if (layerIndex == 0) {
                    GameView.dispatchBounds(left, top, width, height);
                }
            }
            break;

        case 4:
            {
                final int left = currentValue().getNumber();
                final int top = currentValue().getNumber();
                final int width = currentValue().getNumber();
                final int height = currentValue().getNumber();
                layerIndex = currentValue().getNumber();
                
                // Code 4 reads the same extra arguments as code 3, but it passes the option to
                // transFrom as the raw number.
                final int srcX = currentValue().getNumber();
                final int srcY = currentValue().getNumber();
                final int srcLayerIndex = currentValue().getNumber();
                final int option = currentValue().getNumber();

                LayerManager.getInstance().getLayer(layerIndex).transFrom(
                    left, top, width, height,
                    LayerManager.getInstance().getLayer(srcLayerIndex),
                    srcX, srcY, 
                    option);

                if (layerIndex == 0) {
                    GameView.dispatchBounds(left, top, width, height);
                }
            }
            break;
            
        case 5:
            {
                final int left = currentValue().getNumber();
                final int top = currentValue().getNumber();
                final int width = currentValue().getNumber();
                final int height = currentValue().getNumber();
                layerIndex = currentValue().getNumber();
                
                // Code 5 takes only the source x, source y and source layer, with no option.
                final int srcX = currentValue().getNumber();
                final int srcY = currentValue().getNumber();
                final int srcLayerIndex = currentValue().getNumber();

                LayerManager.getInstance().getLayer(layerIndex).maskFrom(
                    left, top, width, height,
                    LayerManager.getInstance().getLayer(srcLayerIndex),
                    srcX, srcY);

                if (layerIndex == 0) {
                    GameView.dispatchBounds(left, top, width, height);
                }
            }
            break;
        
        case 6:
            {
                final int left = currentValue().getNumber();
                final int top = currentValue().getNumber();
                final int width = currentValue().getNumber();
                final int height = currentValue().getNumber();
                layerIndex = currentValue().getNumber();
                // Code 6 reads a color and then an option, and any nonzero option becomes true.
                final int color = currentValue().getNumber();
                final int option = currentValue().getNumber();
    
                LayerManager.getInstance().getLayer(layerIndex).paintRectOptional(left, top, width, height, color, option != 0);
                if (layerIndex == 0) {
                    GameView.dispatchBounds(left, top, width, height);
                }
            }
            break;
            
        case 7:
            {
                final int left = currentValue().getNumber();
                final int top = currentValue().getNumber();
                final int width = currentValue().getNumber();
                final int height = currentValue().getNumber();
                layerIndex = currentValue().getNumber();

                // Code 7 reads no values beyond the five common arguments.
                LayerManager.getInstance().getLayer(layerIndex).halveRect(left, top, width, height);
                
                if (layerIndex == 0) {
                    GameView.dispatchBounds(left, top, width, height);
                }
            }
            break;
            
        case 8:
            {
                final int left = currentValue().getNumber();
                final int top = currentValue().getNumber();
                final int width = currentValue().getNumber();
                final int height = currentValue().getNumber();
                layerIndex = currentValue().getNumber();
                
                // Code 8 reads the same four extra values as codes 3 and 4, and it passes the
                // option to blendFrom unchanged.
                final int srcX = currentValue().getNumber();
                final int srcY = currentValue().getNumber();
                final int srcLayerIndex = currentValue().getNumber();
                final int option = currentValue().getNumber();

                LayerManager.getInstance().getLayer(layerIndex).blendFrom(
                    left, top, width, height, 
                    LayerManager.getInstance().getLayer(srcLayerIndex), 
                    srcX, srcY, 
                    option);
                
                if (layerIndex == 0) {
                    GameView.dispatchBounds(left, top, width, height);
                }
            }
            break;
            
        case 9:
            {
                final int left = currentValue().getNumber();
                final int top = currentValue().getNumber();
                final int width = currentValue().getNumber();
                final int height = currentValue().getNumber();
                layerIndex = currentValue().getNumber();
                // Code 9 reads one more number, which goes to maskSetRect together with the
                // rectangle.
                final int value = currentValue().getNumber();

                LayerManager.getInstance().getLayer(layerIndex).maskSetRect(left, top, width, height, value);
                
                if (layerIndex == 0) {
                    GameView.dispatchBounds(left, top, width, height);
                }
            }
            break;
            
        // Any code outside 0 to 9 ends here.
        default: throw new UnsupportedValueException("FuncLayer", code);	
        }
	}
}
