/*
 * Plays byte-coded animation scripts for a grid of cells. load reads a script from the data
 * archive, and setCell points a cell at its start through an offset table at the head of that
 * script. Creating an instance adds it to the engine's task queue. On each call, execute advances
 * every active cell by one opcode, or by one tick of a delay or hold. Opcodes wait, stop, restart,
 * loop at two nesting levels, or name a 28-byte command record; that record is decoded by
 * AnimeCommand and passed by kind to one of three subclass hooks. Cells are kept in a map keyed by
 * column and row, and startCell, stopCell, restart and the deactivate methods only change the
 * state codes that execute reads.
 */
package jp.evdavio.jokei3trial.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import jp.evdavio.jokei3trial.DialogUtil;
import jp.evdavio.jokei3trial.GameEngine;
import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.TimedTask;

public abstract class AnimeBase extends TimedTask {

    /**
     * Maps the boxed key column << 8 | row to its AnimeCell; entries are made only by getCell.
     */
    protected final HashMap cells = new HashMap();
    /**
     * Whole script with little-endian order; null until load succeeds, and execute does nothing
     * while it is null.
     */
    protected ByteBuffer data;
    protected String name;

    private void reset() {
        cells.clear();
        name = null;
        data = null;
    }

    public AnimeBase() {
        // Sets the task interval to 20 and adds the instance to the engine queue; until a script
        // is loaded, execute returns at once.
        super.setInterval(20L);
        GameEngine.getInstance().getTaskQueue().add(this);
    }

    protected abstract void onPlayCommand(AnimeCommand command);

    /**
     * 名前からファイルを読み取って内部のバッファーに格納する。
     * 
     * @param fileName 読み取るファイル名
     * @return 読み取りに成功すると true を、失敗すると false を返す
     */
    public final boolean load(String fileName) {
        // Clears cells and name first, so a failed read leaves data null and no cells.
        reset();
        this.data = GameEngine2.getInstance().getDataArchive().read(fileName);
        if (data == null)
            return false;
        final ByteBuffer buf = data;
        // reset nulls data, so the buffer is kept in a local and put back; every loaded script
        // starts with no cells.
        reset();
        data = buf;
        // Every int in the script (offsets, counts, command records) is read as little-endian.
        data.order(ByteOrder.LITTLE_ENDIAN);
        name = fileName;
        return true;
    }

    protected abstract void onLoopCommand(AnimeCommand command);

    @Override
    public final void execute() {
        // Steps nothing unless a script is loaded and engine flag 16 is set.
        if (data == null || !GameEngine2.getInstance().testFlag(16))
            return;
        AnimeCommand cmd;
        int x;
        int y;
        int n;
        for (AnimeCell cell : (Collection<AnimeCell>) cells.values()) {
            // Only states 255 and 4 skip the cell, so cells in states 0, 1 and 3 are all stepped.
            if (cell.isInactive() || cell.isEnded())
                continue;
            // A delay uses one call per count without reading an opcode; delay 3 skips the next
            // three calls.
            if (cell.delay > 0) {
                cell.delay--;
                continue;
            }
            // For a running or suspended cell this changes the state so that later calls skip it;
            // only a cell in another state keeps counting the hold down.
            if (cell.hold > 0) {
                if (cell.isRunning())
                    cell.state = 255;
                else if (cell.isSuspended())
                    cell.state = 4;
                cell.hold--;
                continue;
            }
            // Reads the opcode byte at start + pos and moves pos past it; ByteBuffer.get is
            // signed, so byte 0xFF arrives as -1.
            switch (data.get(cell.start + cell.pos++)) {
                case 0: // '\0'
                    assert false : "invalid Anime Code = " + 0;
                    break;

                case -1:
                case 4: // '\004'
                    // Opcodes 4 and 0xFF stop the cell by marking it inactive.
                    cell.state = 255;
                    break;

                case 1: // '\001'
                    // Opcode 1 makes the same state change as the hold branch, then reads a 4-byte
                    // hold count.
                    if (cell.isRunning())
                        cell.state = 255;
                    else if (cell.isSuspended())
                        cell.state = 4;
                    cell.hold = cell.readInt(data);
                    break;

                case 2: // '\002'
                    cell.delay = cell.readInt(data);
                    break;

                case 3: // '\003'
                    // Opcode 3 starts the cell's script again from its first byte.
                    cell.pos = 0;
                    break;

                case 5: // '\005'
                    // loopStart is taken after the count is read, so jumps land on the first byte
                    // of the loop body.
                    cell.loopCount = cell.readInt(data);
                    cell.loopStart = cell.pos;
                    cell.loopCountInit = cell.loopCount;
                    break;

                case 6: // '\006'
                    // With a non-zero count the body runs count times (count 3 falls to 2 and 1
                    // with jumps back, then 0 falls through); count 0 repeats forever.
                    if (cell.loopCountInit != 0) {
                        cell.loopCount--;
                        if (cell.loopCount > 0)
                            cell.pos = cell.loopStart;
                    } else {
                        cell.pos = cell.loopStart;
                    }
                    break;

                case 7: // '\007'
                    // Opcodes 7 and 8 are a second loop level with the same rules, so a sub-loop
                    // can sit inside a main loop.
                    cell.subLoopCount = cell.readInt(data);
                    cell.subLoopStart = cell.pos;
                    cell.subLoopInit = cell.subLoopCount;
                    break;

                case 8: // '\b'
                    if (cell.subLoopInit != 0) {
                        cell.subLoopCount--;
                        if (cell.subLoopCount > 0)
                            cell.pos = cell.subLoopStart;
                    } else {
                        cell.pos = cell.subLoopStart;
                    }
                    break;

                default:
                    // Any other opcode is followed by a 4-byte index into the command table at
                    // byte 1280.
                    n = cell.readInt(data);
                    x = cell.x;
                    y = cell.y;
                    cmd = new AnimeCommand(data, n);
                    // Kinds 0 and 1 go to their hooks, kind 2 goes to no hook, and every other
                    // kind goes to onOtherCommand.
                    if (cmd.kind == 0)
                        onPlayCommand(cmd);
                    else if (cmd.kind == 1)
                        onLoopCommand(cmd);
                    else if (cmd.kind == 2)
                        continue;
                    else
                        onOtherCommand(cmd);
                    break;
            }
        }

    }

    protected abstract void onOtherCommand(AnimeCommand command);

    public final void clear() {
        reset();
    }

    public final void setCell(int x, int y) {
        if (data == null) {
            // With no script there is no offset table, so an error dialog is shown and no cell is
            // created.
            DialogUtil.showError("AnimeBase#set%n\u30a2\u30cb\u30e1\u30d0\u30c3\u30d5\u30a1\u304c\u767b\u9332\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
            return;
        }
        // A cell's start is a 4-byte table entry at index x * 32 + y; x 1, y 2 reads the int at
        // byte (32 + 2) * 4 = 136.
        int n = data.getInt((x * 32 + y) * 4);
        AnimeCell cell = getCell(x, y);
        // Clears all progress counters and leaves the cell inactive (255) until startCell or
        // restart sets state 1.
        cell.state = 255;
        cell.start = 0;
        cell.pos = 0;
        cell.delay = 0;
        cell.hold = 0;
        cell.loopStart = 0;
        cell.loopCount = 0;
        cell.loopCountInit = 0;
        cell.subLoopStart = 0;
        cell.subLoopCount = 0;
        cell.subLoopInit = 0;
        cell.start = n;
    }

    public final void restart() {
        // Sets each cell that is not inactive to running, ended and suspended cells included; pos
        // is kept, so each cell goes on from where it was.
        for (AnimeCell cell : (Collection<AnimeCell>) cells.values())
            if (!cell.isInactive())
                cell.state = 1;

    }

    public final void stopCell(int x, int y) {
        // State 0 is not one of the states that execute skips.
        getCell(x, y).state = 0;
    }

    public final void deactivateAll() {
        Iterator iterator = cells.values().iterator();
        while (iterator.hasNext())
            ((AnimeCell) iterator.next()).state = 255;

    }

    public final void startCell(int x, int y) {
        getCell(x, y).state = 1;
    }

    public final void deactivateCell(int x, int y) {
        getCell(x, y).state = 255;
    }

    protected final AnimeCell getCell(int column, int row) {
        // Column goes into the upper bits and row into the low 8 bits, so a key is unique only
        // while row is below 256.
        int n = column << 8 | row;
        AnimeCell cell = (AnimeCell) cells.get(n);
        if (cell == null) {
            cell = new AnimeCell(column, row);
            cells.put(n, cell);
        }
        return cell;
    }
}
