package jp.evdavio.jokei3trial.command;

import java.util.ArrayList;

import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.ScriptException;
import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.audio.BaseCommand;
import jp.evdavio.jokei3trial.audio.DataBlock;
import jp.evdavio.jokei3trial.audio.IndexTable;
import jp.evdavio.jokei3trial.audio.Record;
import jp.evdavio.jokei3trial.audio.Value;
import jp.evdavio.jokei3trial.audio.ValueList;

/**
 * セーブ管理command。
 */
public final class SaveCommand extends BaseCommand {

    @Override
    public final void execute() throws ScriptException {
        int mode = currentValue().getNumber();

        switch (mode) {
        case 0: { // SaveByNo
            int slot = currentValue().getNumber();
            onSlotSave(slot);
            break;
        }
        case 1: { // LoadByNo
            int slot = currentValue().getNumber();
            onSlotLoad(slot);
            break;
        }
        case 2: { // GetSaveData
            int destStart = currentValue().getNumber();
            int group = currentValue().getNumber();
            int identifier = currentValue().getNumber();
            // Scripts query and edit the save list. Slot files are written from the slot save list.
            IndexTable saveList = engine.getSaveList();
            Record record = saveList.find(group, identifier);
            // A missing record writes 0 and leaves the destination variables unchanged. A hit
            // copies every item and writes 1.
            if (null == record) {
                writeInt(0);
            } else {
                ValueList primary = gameState.primary;
                ArrayList<Value> items = record.getItems();
                // The record decides how many variables are written. For example, 3 items at
                // destStart 10 fill primary 10, 11 and 12.
                for (int i = 0; i < items.size(); i++) {
                    primary.get(destStart + i).copyFrom(items.get(i));
                }
                writeInt(1);
            }
            break;
        }
        case 3: { // GetSaveList
            int destStart = currentValue().getNumber();
            int group = currentValue().getNumber();
            IndexTable saveList = engine.getSaveList();
            ArrayList<Record> records = saveList.findRange(group);
            int size = records.size();
            ValueList primary = gameState.primary;
            // One slot number is stored per record, in findRange order, and then the count. For
            // example, a group of 2 records fills destStart and destStart+1 and writes 2.
            for (int i = 0; i < size; i++) {
                primary.get(destStart + i).setNumber(records.get(i).getLine());
            }
            writeInt(size);
            break;
        }
        case 4: { // SetSaveData
            int srcStart = currentValue().getNumber();
            int count = currentValue().getNumber();
            int group = currentValue().getNumber();
            int identifier = currentValue().getNumber();
            // The key is the group and the slot is the identifier, the same pair that find and
            // remove look up.
            Record record = new Record();
            record.setGroup(group);
            record.setLine(identifier);
            ArrayList<Value> items = record.getItems();
            ValueList primary = gameState.primary;
            for (int i = 0; i < count; i++) {
                // Items come from count consecutive primary variables, e.g. srcStart 5 with count
                // 3 takes 5, 6 and 7. A count of 0 inserts an empty record.
                items.add(new Value(primary.get(srcStart + i)));
            }
            IndexTable saveList = engine.getSaveList();
            saveList.insert(record);
            break;
        }
        case 5: { // DelSaveData
            int group = currentValue().getNumber();
            int identifier = currentValue().getNumber();
            IndexTable saveList = engine.getSaveList();
            saveList.remove(group, identifier);
            break;
        }
        case 6: { // DelSaveList
            int group = currentValue().getNumber();
            IndexTable saveList = engine.getSaveList();
            saveList.removeRange(group);
            break;
        }
        case 7: { // ClearSaveList
            IndexTable saveList = engine.getSaveList();
            saveList.clear();
            break;
        }
        case 8: {
            restoreState();
            break;
        }
        case 9: {
            IndexTable saveList = engine.getSaveList();
            engine.loadSaveList(saveList);
            break;
        }
        case 10: {
            engine.jumpToSavedEntries();
            break;
        }
        case 11: { // AbortSave
            abortSave();
            break;
        }
        default:
            throw new UnsupportedValueException("FuncSave", mode);
        }
    }

    /** スロットにセーブする。 */
    public final void onSlotSave(int slot) {
        // The slot file is written from the slot save list. Edits to the save list reach it only
        // through copyFrom in onSlotLoad or abortSave.
        String path = GameSettings.saveDataFileName(slot);
        engine.getSlotSaveList().save(path);
    }

    /** セーブデータを書き戻す。 */
    public final void restoreState() {
        IndexTable slotSaveList = engine.getSlotSaveList();
        engine.writeSaveList(slotSaveList);
    }

    /** スロットからロードする。 */
    public final void onSlotLoad(int slot) {
        String path = GameSettings.saveDataFileName(slot);
        IndexTable saveList = engine.getSaveList();
        IndexTable slotSaveList = engine.getSlotSaveList();
        // The file is loaded into the save list, then copied to the slot save list: both hold it.
        saveList.load(path);
        slotSaveList.copyFrom(saveList);
    }

    /** セーブ中断。 */
    public final void abortSave() {
        Object lock = engine.getLock();
        // When byte 0xfb1 of gameState is zero, the save state is captured. Otherwise the only
        // effect is clearing the running flag if it is set.
        if (0 == gameState.bytes[0xfb1]) {
            // Holding the engine lock makes the table copy, the save-list write and the snapshot
            // one step for anything else synchronizing on the same lock.
            synchronized (lock) {
                IndexTable saveList = engine.getSaveList();
                IndexTable slotSaveList = engine.getSlotSaveList();
                // The slot save list is synced first, so the written list matches the save list.
                slotSaveList.copyFrom(saveList);
                DataBlock tempState = engine.getTempState();
                engine.writeSaveList(slotSaveList);
                tempState.copyFrom(gameState);
                // The tag is set after copyFrom so it is part of the snapshot; running is set
                // last.
                tempState.secondary.get(51).setText("AbortSave");
                engine.setRunning(true);
            }
        } else if (engine.isRunning()) {
            engine.setRunning(false);
        }
    }
}
