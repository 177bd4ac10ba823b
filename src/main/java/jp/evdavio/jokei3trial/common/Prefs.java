/*
 * Wraps one Android SharedPreferences file and a single Editor created with it. Grouped keys are
 * built as prefName, an underscore, and valueName. The put methods commit at once; stageInt only
 * records the change, so it is saved by the next commit or committing put along with every other
 * staged change. After close, the methods that read or write fail with NullPointerException.
 */
package jp.evdavio.jokei3trial.common;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {

    public Prefs(Context context, String filename) {
        // MODE_PRIVATE limits the file to this app.
        prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static String joinKey(String prefName, String valueName) {
        // For example, "snd" and "vol" give "snd_vol"; a null prefName becomes the text null.
        return (new StringBuilder(String.valueOf(prefName))).append('_').append(valueName).toString();
    }

    public final int getInt(String name, int defaultValue) {
        return prefs.getInt(name, defaultValue);
    }

    public final int getGroupInt(String prefName, String valueName, int defaultValue) {
        return getInt(joinKey(prefName, valueName), defaultValue);
    }

    public final String getGroupString(String prefName, String valueName, String defaultValue) {
        return prefs.getString(joinKey(prefName, valueName), defaultValue);
    }

    public final void close() {
        editor = null;
        prefs = null;
    }

    public final void commit() {
        editor.commit();
    }

    public final void putInt(String name, int value) {
        editor.putInt(name, value);
        // commit writes synchronously, so this call blocks until the file is saved.
        editor.commit();
    }

    public final void putGroupInt(String prefName, String valueName, int value) {
        putInt(joinKey(prefName, valueName), value);
    }

    public final void putGroupString(String prefName, String valueName, String value) {
        editor.putString(joinKey(prefName, valueName), value);
        editor.commit();
    }

    public final void stageInt(String name, int value) {
        editor.putInt(name, value);
    }

    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;
}
