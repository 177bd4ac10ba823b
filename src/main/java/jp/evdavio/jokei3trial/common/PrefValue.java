/*
 * Binds one integer preference, stored under the key prefName_valueName, to a default value, with
 * booleans stored as 1 or 0. setValue writes and commits at once. stageValue and resetValue only
 * put the value into the shared editor, where it stays until Prefs.commit or a later committing
 * put.
 */
package jp.evdavio.jokei3trial.common;

import jp.evdavio.jokei3trial.GameSettings;

public final class PrefValue {

    public PrefValue(String prefName, String valueName, int defaultValue) {
        key = Prefs.joinKey(prefName, valueName);
        this.defaultValue = defaultValue;
    }

    public PrefValue(String prefName, String valueName, boolean defaultValue) {
        this(prefName, valueName, defaultValue ? 1 : 0);
    }

    /**
     * Committed immediately, unlike stageValue.
     */
    public final void setValue(int value) {
        GameSettings.getPreferences().putInt(key, value);
    }

    public final void setFlag(boolean flag) {
        setValue(flag ? 1 : 0);
    }

    public final boolean isEnabled() {
        // Any non-zero value counts as enabled.
        return getValue() != 0;
    }

    /**
     * @return 設定値を返す。設定値がない場合は、そのデフォルト値を返す。
     */
    public final int getValue() {
        return GameSettings.getPreferences().getInt(key, defaultValue);
    }

    public final void stageValue(int value) {
        GameSettings.getPreferences().stageInt(key, value);
    }

    /**
     * Staged only, like stageValue.
     */
    public final void resetValue() {
        stageValue(defaultValue);
    }

    private final int defaultValue;
    private final String key;
}
