package jp.evdavio.jokei3trial.command;

import jp.evdavio.jokei3trial.GameEngine;
import jp.evdavio.jokei3trial.AI6ScriptException;
import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.audio.BaseCommand;

/**
 * Script function block "FuncAnime"; forwards its calls to the engine's renderer.
 */
public final class AnimeFunc extends BaseCommand {

    @Override
    public final void execute() throws UnsupportedValueException, AI6ScriptException {
        // Each code reads its own arguments in a fixed order before calling the renderer. Any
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
                // Both coordinates are read before the call, so the first argument is x and the
                // second is y.
                final int x = currentValue().getNumber();
                final int y = currentValue().getNumber();
    
                GameEngine.getInstance().getRenderer().setCell(x, y);
            }
            break;  

        case 2:
            {
                // Columns come first and rows second, matching the order startCell takes them.
                final int x = currentValue().getNumber();
                final int y = currentValue().getNumber();

                GameEngine.getInstance().getRenderer().startCell(x, y);
            }
            break;  

        case 3:
            {
                final int x = currentValue().getNumber();
                final int y = currentValue().getNumber();

                GameEngine.getInstance().getRenderer().stopCell(x, y);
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
                final int x = currentValue().getNumber();
                final int y = currentValue().getNumber();
    
                GameEngine.getInstance().getRenderer().openCell(x, y);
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
                // The column comes first in the argument list: x is read before y and passed in
                // that same order.
                final int x = currentValue().getNumber();
                final int y = currentValue().getNumber();
                
                GameEngine.getInstance().getRenderer().clearCell(x, y);
            }
            break;

        case 9:
            {
                final int x = currentValue().getNumber();
                // The cell's column is the first argument and its row the second.
                final int y = currentValue().getNumber();
                
                writeBool(GameEngine.getInstance().getRenderer().tryFlip(x, y));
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
