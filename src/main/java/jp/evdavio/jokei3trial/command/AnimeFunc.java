package jp.evdavio.jokei3trial.command;

import jp.evdavio.jokei3trial.GameEngine;
import jp.evdavio.jokei3trial.AI6ScriptException;
import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.audio.BaseCommand;

/**
 * Script function block "FuncAnime"; forwards its calls to the engine state.
 */
public final class AnimeFunc extends BaseCommand {

    @Override
    public final void execute() throws UnsupportedValueException, AI6ScriptException {
        // Each code reads its own arguments in a fixed order before calling the engine state. Any
        // code outside 0 to 11 throws.
        final int code = currentValue().getNumber();

        switch (code) {
        case 0:
            {
                final String pictureName = currentValue().getText();

                GameEngine.getInstance().getRenderer().load(pictureName);
            }
            break;
            
        case 1:
            {
                // Both offsets are read before the call, so the first argument is x and the second
                // is y.
                final int xOffset = currentValue().getNumber();
                final int yOffset = currentValue().getNumber();
    
                GameEngine.getInstance().getRenderer().setCell(xOffset, yOffset);
            }
            break;  

        case 2:
            {
                // Columns come first and rows second, matching the order startCell takes them.
                final int cols = currentValue().getNumber();
                final int rows = currentValue().getNumber();

                GameEngine.getInstance().getRenderer().startCell(cols, rows);
            }
            break;  

        case 3:
            {
                final int width = currentValue().getNumber();
                final int height = currentValue().getNumber();

                GameEngine.getInstance().getRenderer().stopCell(width, height);
            }
            break;  

        case 4:
            {
                final int x = currentValue().getNumber();
                final int y = currentValue().getNumber();
    
                GameEngine.getInstance().getRenderer().deactivateCell(x, y);
            }
            break;          

        case 5:
            {
                final int target = currentValue().getNumber();
                final int speed = currentValue().getNumber();
    
                GameEngine.getInstance().getRenderer().openCell(target, speed);
            }
            break;
            
        case 6:
            // Codes 6, 7, 10 and 11 take no arguments.
            GameEngine.getInstance().getRenderer().restart();

            break;
            
        case 7:
            GameEngine.getInstance().getRenderer().deactivateAll();
            break;
            
        case 8:
            {
                // The row comes first in the argument list: dstY is read before dstX and passed in
                // that same order.
                final int dstY = currentValue().getNumber();
                final int dstX = currentValue().getNumber();
                
                GameEngine.getInstance().getRenderer().clearCell(dstY, dstX);
            }
            break;

        case 9:
            {
                final int font = currentValue().getNumber();
                // The font is the first argument and the new string position the second.
                final int newStringPos = currentValue().getNumber();
                
                writeBool(GameEngine.getInstance().getRenderer().tryFlip(font, newStringPos));
            }
            break;
            
        case 10:
            GameEngine.getInstance().getRenderer().reset();
            break;
            
        case 11:
            GameEngine.getInstance().getRenderer().resetMarks();
            break;
            
        default: throw new UnsupportedValueException("FuncAnime", code);
        }
    }
}
