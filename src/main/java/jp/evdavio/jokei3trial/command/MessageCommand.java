/*
 * Script command that keeps a read-flag bit buffer held by the interpreter. It can allocate or
 * clear the buffer, load it from or save it to the file named by GameSettings.oneMesFileName, set
 * one bit, or report one bit back to the script. execute reads a mode number, then that mode's
 * arguments from currentValue in order. Loading needs an allocated buffer and shows an error
 * without one; saving skips an empty buffer silently. I/O exceptions are logged and shown in an
 * error dialog instead of being thrown.
 */
package jp.evdavio.jokei3trial.command;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.DialogUtil;
import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.common.AppUtils;
import jp.evdavio.jokei3trial.audio.BaseCommand;
import jp.evdavio.jokei3trial.audio.BitMask;

/**
 * 既読テキスト管理command。
 */
public final class MessageCommand extends BaseCommand {

    @Override
    public final void execute() throws UnsupportedValueException {
        int mode = currentValue().getNumber();

        switch (mode) {
        case 0: { // 既読バッファ確保
            int capacity = currentValue().getNumber();
            // The capacity argument goes to allocate unchecked.
            interpreter.getReadFlags().allocate(capacity);
            break;
        }

        case 1: // 既読バッファクリア
            interpreter.getReadFlags().clearAll();
            break;

        case 2: { // 既読データ読み込み
            BitMask buf = interpreter.getReadFlags();
            // Mode 0 must have run first; with an empty buffer only the dialog appears and no file
            // is opened.
            if (buf.isEmpty()) {
                DialogUtil.showError("既読バッファが作成されていません");
            } else {
                String path = GameSettings.oneMesFileName();
                BufferedInputStream in = null;
                try {
                    in = new BufferedInputStream(new FileInputStream(path));
                    // The file's bytes are read into the array returned by getBits, and saveLog
                    // writes getBits out, so the file holds that array's raw bytes.
                    in.read(buf.getBits());
                } catch (Exception e) {
                    AppLogger.logThrowable(e);
                    // Any exception, such as a missing file, is logged and reported with the path,
                    // and the script keeps running.
                    DialogUtil.showError("%s%n%s", path, e);
                } finally {
                    if (in != null) {
                        // The stream is closed whether or not the read failed; an error on close
                        // is dropped.
                        try { in.close(); } catch (IOException ignored) {}
                    }
                }
            }
            break;
        }

        case 3: // 既読データ書き出し
            saveLog();
            break;

        case 4: {
            int index = currentValue().getNumber();
            markRead(index);
            break;
        }

        case 5: {
            int index = currentValue().getNumber();
            writeBool(isRead(index));
            break;
        }

        default:
            throw new UnsupportedValueException("FuncOneMes", mode);
        }
    }

    /** 指定indexの既読ビットを立てる。 */
    public final void markRead(int index) {
        // Negative indices are ignored here, and isRead treats them as already set.
        if (0 <= index) {
            interpreter.getReadFlags().setBit(index);
        }
    }

    /** 既読ビットデータをファイルに書き出す。 */
    public final void saveLog() {
        BitMask buf = interpreter.getReadFlags();
        // Unlike mode 2, an empty buffer is skipped with no dialog.
        if (!buf.isEmpty()) {
            String path = GameSettings.oneMesFileName();
            BufferedOutputStream out = null;
            try {
                AppUtils.ensureNoMediaDir(GameSettings.savePath);
                out = new BufferedOutputStream(new FileOutputStream(path));
                out.write(buf.getBits());
                // Closing inside the try flushes the buffered bytes, so a failed flush is logged
                // and shown like a failed write; the finally close covers exceptions thrown before
                // this line.
                out.close();
            } catch (Exception e) {
                AppLogger.logThrowable(e);
                DialogUtil.showError("%s%n%s", path, e);
            } finally {
                if (out != null) {
                    try { out.close(); } catch (IOException ignored) {}
                }
            }
        }
    }

    /** 指定indexの既読ビットを判定する。負のindexは常にtrue。 */
    public final boolean isRead(int index) {
        // Negative indices return before getReadFlags is called, so they report true even when no
        // buffer was allocated.
        return (index < 0) ? true : interpreter.getReadFlags().isBitSet(index);
    }
}
