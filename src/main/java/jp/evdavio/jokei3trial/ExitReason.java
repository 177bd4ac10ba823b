package jp.evdavio.jokei3trial;

/**
 * Each constant is paired with one shared AI6ScriptException instance that raise() throws for it.
 */
public enum ExitReason {
    ExitApplication,
    ScriptExit,
    ScriptLibraryExit,
    FlagLoad,
    ScriptTitle;
}
