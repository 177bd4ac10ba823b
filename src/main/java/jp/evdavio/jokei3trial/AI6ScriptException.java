/*
 * Carries a script's exit reason up the call stack as a thrown value, and a catcher reads
 * getReason to learn why control left. raise looks the ExitReason up in a table that is built on
 * first use and throws one of five shared instances. Each instance is made once in the static
 * block and thrown again on every raise, so its stack trace is the one captured at class load, not
 * at the throw site. Because it extends Throwable and not Exception, a catch of Exception does not
 * stop it.
 */
package jp.evdavio.jokei3trial;

@SuppressWarnings("serial")
public final class AI6ScriptException extends Throwable {
    private static final AI6ScriptException flagLoad;
    /**
     * Null until the first raise. It is indexed by ExitReason ordinal and holds the case number
     * used in raise, or 0 where nothing is mapped.
     */
    private static int[] ordinalMap;
    private static final AI6ScriptException scriptExit;
    private final ExitReason reason;
    private static final AI6ScriptException scriptLibraryExit;
    private static final AI6ScriptException scriptTitle;
    private static final AI6ScriptException exitApplication;

    static  {
        exitApplication = new AI6ScriptException(ExitReason.ExitApplication);
        scriptExit = new AI6ScriptException(ExitReason.ScriptExit);
        scriptLibraryExit = new AI6ScriptException(ExitReason.ScriptLibraryExit);
        scriptTitle = new AI6ScriptException(ExitReason.ScriptTitle);
        flagLoad = new AI6ScriptException(ExitReason.FlagLoad);
    }

    private AI6ScriptException(final ExitReason reason) {
        // The message names the reason, for example "AI6ScriptException[ScriptExit]".
        super(String.format("AI6ScriptException[%s]", reason.toString()));
        this.reason = reason;
    }

    /**
     * Example: raise(ScriptTitle) reads the slot at ScriptTitle.ordinal(), finds 5 and throws
     * scriptTitle. Every such call throws that same object.
     */
    public static void raise(final ExitReason reason) throws AI6ScriptException {
        // A reason without an entry in the map gives 0, matches no case, and raise returns without
        // throwing.
        switch (getOrdinalMap()[reason.ordinal()]) {
            case 1: {
                throw exitApplication;
            }
            case 2: {
                throw scriptExit;
            }
            case 3: {
                throw scriptLibraryExit;
            }
            case 4: {
                throw flagLoad;
            }
            case 5: {
                throw scriptTitle;
            }
        }
    }

    /**
     * Built lazily and published once complete. Two threads racing here only build equal tables.
     */
    private static int[] getOrdinalMap() {
        int[] ordinalMap = AI6ScriptException.ordinalMap;
        if (ordinalMap == null) {
            // Each assignment below is guarded on its own, so a constant missing at run time
            // leaves only its own slot at 0 and the other reasons still map.
            ordinalMap = new int[ExitReason.values().length];
            try {
                ordinalMap[ExitReason.ExitApplication.ordinal()] = 1;
            } catch (NoSuchFieldError noSuchFieldError) {}
            try {
                ordinalMap[ExitReason.FlagLoad.ordinal()] = 4;
            } catch (NoSuchFieldError noSuchFieldError) {}
            try {
                ordinalMap[ExitReason.ScriptExit.ordinal()] = 2;
            } catch (NoSuchFieldError noSuchFieldError) {}
            try {
                ordinalMap[ExitReason.ScriptLibraryExit.ordinal()] = 3;
            } catch (NoSuchFieldError noSuchFieldError) {}
            try {
                ordinalMap[ExitReason.ScriptTitle.ordinal()] = 5;
            } catch (NoSuchFieldError noSuchFieldError) {}
            AI6ScriptException.ordinalMap = ordinalMap;
        }
        return ordinalMap;
    }

    public final ExitReason getReason() {
        return this.reason;
    }
}
