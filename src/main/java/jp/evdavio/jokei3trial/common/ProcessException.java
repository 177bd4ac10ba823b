/*
 * Checked exception type with no members of its own.
 */
package jp.evdavio.jokei3trial.common;

public final class ProcessException extends Exception {
}
