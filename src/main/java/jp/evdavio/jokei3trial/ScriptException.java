/*
 * Checked exception for script errors, carrying a message and an optional cause.
 */
package jp.evdavio.jokei3trial;

/** MES処理専用Exceptionクラス */
public class ScriptException extends Exception {

    public ScriptException(String message) {
        super(message);
    }

    public ScriptException(String message, Throwable cause) {
        super(message, cause);
    }
}
