package jp.evdavio.jokei3trial.script;

import java.util.ArrayList;

/**
 * Holds the DataEntry objects added by opcode 26. It is emptied whenever its id is selected
 * again.
 */
public final class ScriptBuffer extends ArrayList {
}
