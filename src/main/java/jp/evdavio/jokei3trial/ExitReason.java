package jp.evdavio.jokei3trial;

/**
 * Each constant is paired with one shared ScriptException2 instance that raise() throws for it.
 */
public enum ExitReason {
    ExitApplication,
    ScriptExit,
    ScriptLibraryExit,
    FlagLoad,
    ScriptTitle;
}
