package jp.evdavio.jokei3trial.audio;

import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.GestureHandler;
import jp.evdavio.jokei3trial.ScriptException;
import jp.evdavio.jokei3trial.AI6ScriptException;
import jp.evdavio.jokei3trial.script.ScriptManager;

/**
 * Base for script commands. The engine, interpreter, game state and gesture handler are looked up
 * once at construction.
 */
public abstract class BaseCommand {
	protected final GameEngine2 session;
	protected final ScriptManager output;
	protected final DataBlock input;
	protected final GestureHandler settings;
	
	protected BaseCommand() {
		session = GameEngine2.getInstance();
		output = session.getInterpreter();
		input = session.getGameState();
		settings = GestureHandler.getInstance();
	}
	
	public abstract void execute() throws ScriptException, AI6ScriptException;
	
	protected final void writeInt(int value) {
		output.pushInt(value);
	}
	
	protected final void writeString(String value) {
		output.pushString(value);
	}
	
	/**
	 * Booleans go on the stack as 1 or 0.
	 */
	protected final void writeBool(boolean value) {
		output.pushInt(value ? 1 : 0);
	}
	
	protected final void writeValue(Value value) {
		output.push(value);
	}

	/**
	 * Pops, so each call removes the value it returns.
	 */
	protected final Value currentValue() {
		return output.pop();
	}
}
