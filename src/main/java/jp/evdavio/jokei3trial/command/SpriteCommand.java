package jp.evdavio.jokei3trial.command;

import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.layer.LayerRegistry;
import jp.evdavio.jokei3trial.audio.BaseCommand;

/**
 * スプライトレイヤー制御command。
 */
public final class SpriteCommand extends BaseCommand {

    @Override
    public final void execute() throws UnsupportedValueException {
        int mode = currentValue().getNumber();

        switch (mode) {
        case 0:
            // Mode 0 hides and mode 1 shows every sprite of the z-order given by the next argument.
            // Other modes throw.
            LayerRegistry.getInstance().hideByZOrder(currentValue().getNumber());
            break;

        case 1:
            LayerRegistry.getInstance().showByZOrder(currentValue().getNumber());
            break;

        default:
            throw new UnsupportedValueException("FuncSprite", mode);
        }
    }
}
