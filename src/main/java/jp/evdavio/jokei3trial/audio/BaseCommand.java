/*
 * Base for script commands: each subclass implements execute() and exchanges values with the
 * script interpreter through the push and pop helpers below. The engine, interpreter, game state
 * and gesture handler are fetched from singletons once, at construction, so these four references
 * stay fixed for the life of the command.
 */
package jp.evdavio.jokei3trial.audio;

import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.GestureHandler;
import jp.evdavio.jokei3trial.ScriptException;
import jp.evdavio.jokei3trial.AI6ScriptException;
import jp.evdavio.jokei3trial.script.ScriptManager;

public abstract class BaseCommand {
	protected final GameEngine2 engine;
	protected final ScriptManager interpreter;
	protected final DataBlock gameState;
	protected final GestureHandler gestureHandler;
	
	protected BaseCommand() {
		engine = GameEngine2.getInstance();
		interpreter = engine.getInterpreter();
		gameState = engine.getGameState();
		gestureHandler = GestureHandler.getInstance();
	}
	
	public abstract void execute() throws ScriptException, AI6ScriptException;
	
	protected final void writeInt(int value) {
		interpreter.pushInt(value);
	}
	
	protected final void writeString(String value) {
		interpreter.pushString(value);
	}
	
	/**
	 * Booleans travel as ints, true as 1 and false as 0, so script code reads them back with the
	 * integer helpers.
	 */
	protected final void writeBool(boolean value) {
		interpreter.pushInt(value ? 1 : 0);
	}
	
	protected final void writeValue(Value value) {
		interpreter.push(value);
	}

	/**
	 * Pops, so each call consumes one value from the interpreter and a second call returns the one
	 * beneath it.
	 */
	protected final Value currentValue() {
		return interpreter.pop();
	}
}
