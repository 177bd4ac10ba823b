/*
 * Reads and writes preference values addressed by a section and a key. The type of the third
 * script argument picks between the integer and the string form of each call.
 */
package jp.evdavio.jokei3trial.command;

import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.audio.BaseCommand;
import jp.evdavio.jokei3trial.audio.Value;

/**
 * Ini file functions.
 */
public final class IniFunc extends BaseCommand {
    
    @Override
    public final void execute() throws UnsupportedValueException {
        final int code = currentValue().getNumber();
        // These locals are shared by both cases, and each case assigns them again before using
        // them.
        String section, key;
        Value value;
        int defaultValue;
        String defaultString;
        
        switch (code) {
        case 0:
            {
                section = currentValue().getText();
                key = currentValue().getText();
                value = currentValue();

                // The default's type decides the result's type. A number default reads and writes
                // back an integer, and any other default reads and writes back a string.
                if (value.isNumber()) {
                    defaultValue = value.getNumber();
                    writeInt(GameSettings.getPreferences().getGroupInt(section, key, defaultValue));
                } else {
                    defaultString = value.getText();
                    writeString(GameSettings.getPreferences().getGroupString(section, key, defaultString));
                }
            }
            break;
    
        case 1:
            {
                section = currentValue().getText();
                key = currentValue().getText();
                value = currentValue();

                // Here the third argument is the value that gets stored, not a default, and its
                // type picks putGroupInt or putGroupString.
                if (value.isNumber()) {
                    defaultValue = value.getNumber();
                    GameSettings.getPreferences().putGroupInt(section, key, defaultValue);
                } else {
                    defaultString = value.getText();
                    GameSettings.getPreferences().putGroupString(section, key, defaultString);
                }
            }
            break;
            
        default: throw new UnsupportedValueException("FuncIni", code);
        }
    }
}
