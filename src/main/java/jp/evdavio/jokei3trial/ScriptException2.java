package jp.evdavio.jokei3trial;

@SuppressWarnings("serial")
public final class ScriptException2 extends Throwable {
    private static final ScriptException2 flagLoad;
    private static int[] ordinalMap;
    private static final ScriptException2 scriptExit;
    private final ExitReason reason;
    private static final ScriptException2 scriptLibraryExit;
    private static final ScriptException2 scriptTitle;
    private static final ScriptException2 exitApplication;

    static  {
        exitApplication = new ScriptException2(ExitReason.ExitApplication);
        scriptExit = new ScriptException2(ExitReason.ScriptExit);
        scriptLibraryExit = new ScriptException2(ExitReason.ScriptLibraryExit);
        scriptTitle = new ScriptException2(ExitReason.ScriptTitle);
        flagLoad = new ScriptException2(ExitReason.FlagLoad);
    }

    private ScriptException2(final ExitReason reason) {
        // The message names the reason, for example "AI6ScriptException[ScriptExit]".
        super(String.format("AI6ScriptException[%s]", reason.toString()));
        this.reason = reason;
    }

    public static void raise(final ExitReason reason) throws ScriptException2 {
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
        int[] ordinalMap = ScriptException2.ordinalMap;
        if (ordinalMap == null) {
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
            ScriptException2.ordinalMap = ordinalMap;
        }
        return ordinalMap;
    }

    public final ExitReason getReason() {
        return this.reason;
    }
}
