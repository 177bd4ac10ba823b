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
    private static boolean isFlagSet(int idx, DataBlock f) {
        // Both helpers build the file name from idx in the same way, so a load and a save with the
        // same idx use one file.
        String fName = GameSettings.flagFileName(idx);
        return f.load(fName);
    }

    /** Saves {@code f} to flag file {@code idx}. */
    private static boolean isFlagSetSecondary(int idx, DataBlock f) {
        String fName = GameSettings.flagFileName(idx);
        return f.save(fName);
    }

    @Override
    public final void execute() throws ScriptException, AI6ScriptException {
        final int code = currentValue().getNumber();

        switch (code) {
        case 0:
            {
                // Input and the session's temp state are allocated with the same four sizes, in
                // the argument order Y, X, per column, per row.
                final int sizeY = currentValue().getNumber();
                final int sizeX = currentValue().getNumber();
                final int bytesPerColumn = currentValue().getNumber();
                final int bytesPerRow = currentValue().getNumber();
                
                input.allocate(sizeY, sizeX, bytesPerColumn, bytesPerRow);
                session.getTempState().allocate(sizeY, sizeX, bytesPerColumn, bytesPerRow);
            }
            break;
            
        case 1:
            {
                // Flag file idx is loaded into input first, because the script to switch to is
                // taken from input.name after that load. FlagLoad is then raised to leave the
                // current execution.
                final int idx = currentValue().getNumber();
                isFlagSetOnCurrent(idx);
                final ScriptReader reader = GameEngine2.loadScript(input.name);
                session.setCurrentScript(reader);
                AI6ScriptException.raise(ExitReason.FlagLoad);
            }
            break;

        case 2:
            {
                final int idx = currentValue().getNumber();
                isFlagSetSecondaryOnCurrent(idx);
            }
            break;
            
        case 3:
            {
                // The second argument is the offset used in both arrays and the third is the
                // count. For example, 10 and 4 copy bytes 10 to 13 from the file into input.
                final int idx = currentValue().getNumber();
                final int bitsEnd = currentValue().getNumber();
                final int bitsStart = currentValue().getNumber();
                
                final DataBlock dest = input;            
                final DataBlock src = new DataBlock();

                try {
                    isFlagSet(idx, src);
                    System.arraycopy(src.bytes, bitsEnd, dest.bytes, bitsEnd, bitsStart);
                }  catch (IndexOutOfBoundsException e) {
                    AppLogger.logThrowable(e);
                    DialogUtil.showError("フラグバッファを超えて読み込もうとしています");
                }
            }
            break;
            
        case 4:
            {
                final int idx = currentValue().getNumber();
                final int shortsEnd = currentValue().getNumber();
                final int shortsStart = currentValue().getNumber();
                
                final DataBlock dest = input;            
                final DataBlock src = new DataBlock();

                try {
                    isFlagSet(idx, src);
                    // This works like code 3, but on the short arrays.
                    System.arraycopy(src.shorts, shortsEnd, dest.shorts, shortsEnd, shortsStart);
                }  catch (IndexOutOfBoundsException e) {
                    AppLogger.logThrowable(e);
                    DialogUtil.showError("フラグバッファを超えて読み込もうとしています");
                }
            }
            break;
            
        case 5:
            {
                final int idx = currentValue().getNumber();
                final int pixelsEnd = currentValue().getNumber();
                final int pixelsStart = currentValue().getNumber();
                
                copyFlagRange(idx, pixelsEnd, pixelsStart);
            }
            break;
            
        case 6:
            {
                final int idx = currentValue().getNumber();
                final int zBufferEnd = currentValue().getNumber();
                final int zBufferSize = currentValue().getNumber();
                
                writeFlagBuffer(idx, zBufferEnd, zBufferSize);
            }
            break;

        case 7:
            {
                // Codes 7 to 10 write in three steps: load the file, copy the range from input
                // over it, and save the whole block back. Data outside the range keeps the file's
                // values.
                final int idx = currentValue().getNumber();
                final int bitsEnd = currentValue().getNumber();
                final int bitsStart = currentValue().getNumber();
    
                final DataBlock src = input;
                final DataBlock dest = new DataBlock();
                
                try {
                    isFlagSet(idx, dest);
                    System.arraycopy(src.bytes, bitsEnd, dest.bytes, bitsEnd, bitsStart);
                    // The block is saved only when the copy did not throw; on error the file is
                    // left unchanged.
                    isFlagSetSecondary(idx, dest);
                } catch (IndexOutOfBoundsException e) {
                    AppLogger.logThrowable(e);
                    DialogUtil.showError("フラグバッファを超えて書き込もうとしています");
                }
            }
            break;
            
        case  8:
            {
                final int idx = currentValue().getNumber();
                final int shortsEnd = currentValue().getNumber();
                final int shortsStart = currentValue().getNumber();
    
                final DataBlock source = input;
                final DataBlock dest = new DataBlock();

                try {
                    isFlagSet(idx, dest);
                    System.arraycopy(source.shorts, shortsEnd, dest.shorts, shortsEnd, shortsStart);
                    isFlagSetSecondary(idx, dest);
                } catch (IndexOutOfBoundsException e) {
                    AppLogger.logThrowable(e);
                    DialogUtil.showError("フラグバッファを超えて書き込もうとしています");
                }
            }
            break;
            
        case  9:
            {
                final int idx = currentValue().getNumber();
                final int pixelsEnd = currentValue().getNumber();
                final int pixelsStart = currentValue().getNumber();
                
                copyFlagsBack(idx, pixelsEnd, pixelsStart);
            }
            break;

        case  10:
            {
                final int idx = currentValue().getNumber();
                final int zBufferEnd = currentValue().getNumber();
                final int zBufferStart = currentValue().getNumber();

                final DataBlock source = input;
                final DataBlock dest = new DataBlock();
                
                try {
                    isFlagSet(idx, dest);
                    // Both offsets are zBufferEnd, and zBufferStart is passed as the second
                    // argument to copyRange.
                    dest.primary.copyRange(zBufferEnd, zBufferStart, source.primary, zBufferEnd);
                    isFlagSetSecondary(idx, dest);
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
                swapFlags(idx);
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
     * Copies top pixels at offset bottom from flag file flagIndex into input. This is the reverse
     * direction of copyFlagsBack, and nothing is saved.
     */
    public final void copyFlagRange(int flagIndex, int bottom, int top) {
        final DataBlock source = input;
        final DataBlock dest = new DataBlock();

        try {
            isFlagSet(flagIndex, dest);
            System.arraycopy(dest.pixels, bottom, source.pixels, bottom, top);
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
     * Loads flag file flagIndex and passes its primary to input.primary.copyRange. srcX1 is the
     * offset on both sides and srcY1 is the second argument.
     */
    public final void writeFlagBuffer(int flagIndex, int srcX1, int srcY1) {
        final DataBlock source = input;
        final DataBlock dest = new DataBlock();

        try {
            isFlagSet(flagIndex, dest);
            source.primary.copyRange(srcX1, srcY1, dest.primary, srcX1);
        } catch (BufferOverflowException e) {
            AppLogger.logThrowable(e);
            DialogUtil.showError("フラグバッファを超えて読み込もうとしています");
        }
    }

    public final boolean isFlagSetOnCurrent(int i) {
        return isFlagSet(i, input);
    }

    /**
     * Copies srcY1 pixels at offset srcX1 from input into flag file flagIndex and saves the file.
     * The save is skipped if the copy throws.
     */
    public final void copyFlagsBack(int flagIndex, int srcX1, int srcY1) {
        final DataBlock source = input;
        final DataBlock dest = new DataBlock();
        
        try {
            isFlagSet(flagIndex, dest);
            System.arraycopy(source.pixels, srcX1, dest.pixels, srcX1, srcY1);
            isFlagSetSecondary(flagIndex, dest);
        } catch (IndexOutOfBoundsException e) {
            AppLogger.logThrowable(e);
            DialogUtil.showError("フラグバッファを超えて書き込もうとしています");
        }
    }

    public final boolean isFlagSetSecondaryOnCurrent(int i) {
        return FlagFunc.isFlagSetSecondary(i, input);
    }

    /**
     * Loads file i, raises each byte to input's value where input's byte is larger, and saves the
     * result. Input itself is not changed.
     */
    public final void swapFlags(int i) {
        final DataBlock source = input;
        final DataBlock dest = new DataBlock();

        isFlagSet(i, dest);
        mergeFlags(dest, source);
        isFlagSetSecondary(i, dest);
    }
}
