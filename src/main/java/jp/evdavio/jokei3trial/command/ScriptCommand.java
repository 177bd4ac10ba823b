package jp.evdavio.jokei3trial.command;

import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.ScriptException;
import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.script.ScriptReader;
import jp.evdavio.jokei3trial.audio.BaseCommand;

/**
 * ScriptReader 制御command。
 */
public final class ScriptCommand extends BaseCommand {

    @Override
    public final void execute() throws ScriptException {
        int subcmd = currentValue().getNumber();

        switch (subcmd) {
        // The loaded script is pushed and the value stack is cleared.
        case 0: {
            String name = currentValue().getText();
            ScriptReader next = GameEngine2.loadScript(name);
            engine.pushScript(next);
            interpreter.clearStack();
            break;
        }
        // Like case 0, the value stack is cleared, but the script is called instead of pushed.
        case 1: {
            String name = currentValue().getText();
            ScriptReader next = GameEngine2.loadScript(name);
            engine.callScript(next);
            interpreter.clearStack();
            break;
        }
        case 2: {
            String name = currentValue().getText();
            ScriptReader next = GameEngine2.loadScript(name);
            // Mode 2 marks the script ended before adding and calling it. Unlike modes 0 and 1, it
            // leaves the interpreter as it is.
            next.markEnded();
            engine.addScript(next);
            engine.callScript(next);
            break;
        }
        default:
            throw new UnsupportedValueException("FuncScript", subcmd);
        }
    }
}
