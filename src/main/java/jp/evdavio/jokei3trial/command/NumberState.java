/*
 * Holds the style, digit count, value, flag and renderer for a number being printed.
 */
package jp.evdavio.jokei3trial.command;

public final class NumberState {
    int charStyle;
    int digits;
    int value;
    boolean enabled;
    TextRenderer renderer;
}
