package jp.evdavio.jokei3trial.command;

import jp.evdavio.jokei3trial.GameEngine;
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
        // The loaded script is pushed and the output is reset.
        case 0: {
            String name = currentValue().getText();
            ScriptReader next = GameEngine.loadScript(name);
            session.pushScript(next);
            output.reset();
            break;
        }
        // Like case 0, the output is reset, but the script is called instead of pushed.
        case 1: {
            String name = currentValue().getText();
            ScriptReader next = GameEngine.loadScript(name);
            session.callScript(next);
            output.reset();
            break;
        }
        case 2: {
            String name = currentValue().getText();
            ScriptReader next = GameEngine.loadScript(name);
            // Mode 2 marks the script ended before adding and calling it. Unlike modes 0 and 1, it
            // leaves the output as it is.
            next.markEnded();
            session.addScript(next);
            session.callScript(next);
            break;
        }
        default:
            throw new UnsupportedValueException("FuncScript", subcmd);
        }
    }
}
