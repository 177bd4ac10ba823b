package jp.evdavio.jokei3trial.command;

import java.nio.BufferOverflowException;

import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.DialogUtil;
import jp.evdavio.jokei3trial.ExitReason;
import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.ScriptException;
import jp.evdavio.jokei3trial.AI6ScriptException;
import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.script.ScriptReader;
import jp.evdavio.jokei3trial.audio.BaseCommand;
import jp.evdavio.jokei3trial.audio.DataBlock;

/**
 * Read, manipulate and swap flag buffers.
 */
public class FlagFunc extends BaseCommand {

    /** Loads flag file {@code idx} into {@code f}. */
    private static boolean loadFlags(int idx, DataBlock f) {
        // Both helpers build the file name from idx in the same way, so a load and a save with the
        // same idx use one file.
        String fName = GameSettings.flagFileName(idx);
        return f.load(fName);
    }

    /** Saves {@code f} to flag file {@code idx}. */
    private static boolean saveFlags(int idx, DataBlock f) {
        String fName = GameSettings.flagFileName(idx);
        return f.save(fName);
    }

    @Override
    public final void execute() throws ScriptException, AI6ScriptException {
        final int code = currentValue().getNumber();

        switch (code) {
        case 0:
            {
                // gameState and the engine's temp state are allocated with the same four sizes, in
                // the argument order bytes, shorts, flags, primary.
                final int byteCount = currentValue().getNumber();
                final int shortCount = currentValue().getNumber();
                final int flagCount = currentValue().getNumber();
                final int primaryCount = currentValue().getNumber();
                
                gameState.allocate(byteCount, shortCount, flagCount, primaryCount);
                engine.getTempState().allocate(byteCount, shortCount, flagCount, primaryCount);
            }
            break;
            
        case 1:
            {
                // Flag file idx is loaded into gameState first, because the script to switch to is
                // taken from gameState.name after that load. FlagLoad is then raised to leave the
                // current execution.
                final int idx = currentValue().getNumber();
                loadFlagFile(idx);
                final ScriptReader reader = GameEngine2.loadScript(gameState.name);
                engine.setCurrentScript(reader);
                AI6ScriptException.raise(ExitReason.FlagLoad);
            }
            break;

        case 2:
            {
                final int idx = currentValue().getNumber();
                saveFlagFile(idx);
            }
            break;
            
        case 3:
            {
                // The second argument is the offset used in both arrays and the third is the
                // count. For example, 10 and 4 copy bytes 10 to 13 from the file into gameState.
                final int idx = currentValue().getNumber();
                final int offset = currentValue().getNumber();
                final int count = currentValue().getNumber();
                
                final DataBlock dest = gameState;            
                final DataBlock src = new DataBlock();

                try {
                    loadFlags(idx, src);
                    System.arraycopy(src.bytes, offset, dest.bytes, offset, count);
                }  catch (IndexOutOfBoundsException e) {
                    AppLogger.logThrowable(e);
                    DialogUtil.showError("フラグバッファを超えて読み込もうとしています");
                }
            }
            break;
            
        case 4:
            {
                final int idx = currentValue().getNumber();
                final int offset = currentValue().getNumber();
                final int count = currentValue().getNumber();
                
                final DataBlock dest = gameState;            
                final DataBlock src = new DataBlock();

                try {
                    loadFlags(idx, src);
                    // This works like code 3, but on the short arrays.
                    System.arraycopy(src.shorts, offset, dest.shorts, offset, count);
                }  catch (IndexOutOfBoundsException e) {
                    AppLogger.logThrowable(e);
                    DialogUtil.showError("フラグバッファを超えて読み込もうとしています");
                }
            }
            break;
            
        case 5:
            {
                final int idx = currentValue().getNumber();
                final int offset = currentValue().getNumber();
                final int count = currentValue().getNumber();
                
                loadFlagRange(idx, offset, count);
            }
            break;
            
        case 6:
            {
                final int idx = currentValue().getNumber();
                final int offset = currentValue().getNumber();
                final int count = currentValue().getNumber();
                
                loadPrimaryRange(idx, offset, count);
            }
            break;

        case 7:
            {
                // Codes 7 to 10 write in three steps: load the file, copy the range from gameState
                // over it, and save the whole block back. Data outside the range keeps the file's
                // values.
                final int idx = currentValue().getNumber();
                final int offset = currentValue().getNumber();
                final int count = currentValue().getNumber();
    
                final DataBlock src = gameState;
                final DataBlock dest = new DataBlock();
                
                try {
                    loadFlags(idx, dest);
                    System.arraycopy(src.bytes, offset, dest.bytes, offset, count);
                    // The block is saved only when the copy did not throw; on error the file is
                    // left unchanged.
                    saveFlags(idx, dest);
                } catch (IndexOutOfBoundsException e) {
                    AppLogger.logThrowable(e);
                    DialogUtil.showError("フラグバッファを超えて書き込もうとしています");
                }
            }
            break;
            
        case  8:
            {
                final int idx = currentValue().getNumber();
                final int offset = currentValue().getNumber();
                final int count = currentValue().getNumber();
    
                final DataBlock source = gameState;
                final DataBlock dest = new DataBlock();

                try {
                    loadFlags(idx, dest);
                    System.arraycopy(source.shorts, offset, dest.shorts, offset, count);
                    saveFlags(idx, dest);
                } catch (IndexOutOfBoundsException e) {
                    AppLogger.logThrowable(e);
                    DialogUtil.showError("フラグバッファを超えて書き込もうとしています");
                }
            }
            break;
            
        case  9:
            {
                final int idx = currentValue().getNumber();
                final int offset = currentValue().getNumber();
                final int count = currentValue().getNumber();
                
                saveFlagRange(idx, offset, count);
            }
            break;

        case  10:
            {
                final int idx = currentValue().getNumber();
                final int offset = currentValue().getNumber();
                final int count = currentValue().getNumber();

                final DataBlock source = gameState;
                final DataBlock dest = new DataBlock();
                
                try {
                    loadFlags(idx, dest);
                    // The same offset is used on both sides, and count is passed as the second
                    // argument to copyRange.
                    dest.primary.copyRange(offset, count, source.primary, offset);
                    saveFlags(idx, dest);
                } catch (IndexOutOfBoundsException e) {
                    AppLogger.logThrowable(e);
                    DialogUtil.showError("フラグバッファを超えて書き込もうとしています");
                }
            }
            break;
            
        case 11:
            {
                final int idx = currentValue().getNumber();

                // The argument is only the flag file index; the merge rule is in mergeFlags.
                mergeFlagFile(idx);
            }
            break;
            
        case 12:
            {
                // the argument is read but not used
                currentValue().getNumber();
            }
            break;
            
        default:  throw new UnsupportedValueException("FuncFlagBase", code);
        }
    }

    /**
     * Copies count flag bytes at offset from flag file flagIndex into gameState. This is the reverse
     * direction of saveFlagRange, and nothing is saved.
     */
    public final void loadFlagRange(int flagIndex, int offset, int count) {
        final DataBlock dest = gameState;
        final DataBlock source = new DataBlock();

        try {
            loadFlags(flagIndex, source);
            System.arraycopy(source.flags, offset, dest.flags, offset, count);
        } catch (ArrayIndexOutOfBoundsException e) {
            AppLogger.logThrowable(e);
            DialogUtil.showError("フラグバッファを超えて読み込もうとしています");
        }
    }

    /**
     * Merge DataBlocks into one.
     * 
     * Works like:
     * <pre>
     *  for (bytePos = 0; bytePos < numBytes; ++bytePos) {
     *     if (dest[bytePos] < src[bytePos]) {
     *         dest[bytePos] = src[bytePos];
     *     }
     *  }
     * </pre>
     * 
     * Overwrites the values in 'dest' with source's unless the value in
     * the destination byte array is bigger at the same position.
     * 
     * @param dest Destination flag (operand A)
     * @param source Source flag (operand B)
     */
    protected void mergeFlags(DataBlock dest, DataBlock source) {

        byte[] destBytes = dest.bytes;
        byte[] sourceBytes = source.bytes;

        // Only the first len bytes of dest are compared, so any extra bytes in a longer dest keep
        // their values. Bytes compare as signed values: a dest byte of -1 (0xFF) is replaced by a
        // source byte of 5.
        final int len = sourceBytes.length;

        if (destBytes.length >= len) {
            for (int i = 0; i < len; i++) {
                if (destBytes[i] < sourceBytes[i]) {
                    destBytes[i] = sourceBytes[i];
                }
            }
        } else {
            // A shorter dest gets no change at all, not even a partial merge.
            DialogUtil.showError("フラグバッファを超えて書き込みを行おうとしています");
        }
    }

    /**
     * Loads flag file flagIndex and passes its primary to gameState.primary.copyRange. offset is
     * the offset on both sides and count is the second argument.
     */
    public final void loadPrimaryRange(int flagIndex, int offset, int count) {
        final DataBlock dest = gameState;
        final DataBlock source = new DataBlock();

        try {
            loadFlags(flagIndex, source);
            dest.primary.copyRange(offset, count, source.primary, offset);
        } catch (BufferOverflowException e) {
            AppLogger.logThrowable(e);
            DialogUtil.showError("フラグバッファを超えて読み込もうとしています");
        }
    }

    public final boolean loadFlagFile(int flagIndex) {
        return loadFlags(flagIndex, gameState);
    }

    /**
     * Copies count flag bytes at offset from gameState into flag file flagIndex and saves the file.
     * The save is skipped if the copy throws.
     */
    public final void saveFlagRange(int flagIndex, int offset, int count) {
        final DataBlock source = gameState;
        final DataBlock dest = new DataBlock();
        
        try {
            loadFlags(flagIndex, dest);
            System.arraycopy(source.flags, offset, dest.flags, offset, count);
            saveFlags(flagIndex, dest);
        } catch (IndexOutOfBoundsException e) {
            AppLogger.logThrowable(e);
            DialogUtil.showError("フラグバッファを超えて書き込もうとしています");
        }
    }

    public final boolean saveFlagFile(int flagIndex) {
        return FlagFunc.saveFlags(flagIndex, gameState);
    }

    /**
     * Loads file flagIndex, raises each byte to gameState's value where gameState's byte is larger,
     * and saves the result. gameState itself is not changed.
     */
    public final void mergeFlagFile(int flagIndex) {
        final DataBlock source = gameState;
        final DataBlock dest = new DataBlock();

        loadFlags(flagIndex, dest);
        mergeFlags(dest, source);
        saveFlags(flagIndex, dest);
    }
}
