/*
 * Holds one file's bytes read from the data archive and can write them out under the game root
 * path. load replaces the held buffer, and save writes all of it from the start.
 */
package jp.evdavio.jokei3trial.common;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.DialogUtil;
import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.GameSettings;

public final class ByteBufferFile {

    public ByteBufferFile() {
    }

    public final boolean load(String name) {
        // Returns true even when the archive read gives null; save then writes nothing and also
        // returns true.
        buffer = GameEngine2.getInstance().getDataArchive().read(name);
        return true;
    }

    public final boolean save(String filename) {
        if (buffer == null)
            return true;
        // Rewinding makes the whole buffer up to its limit get written, whatever reads came
        // before.
        buffer.rewind();
        // The path is resolved under the game root; a write error shows a dialog naming the file
        // and makes save return false.
        String absolutePath = GameSettings.rootFilePath(filename, new Object[0]);
        FileChannel channel = null;
        boolean success = true;
        try {
            channel = (new FileOutputStream(absolutePath)).getChannel();
            channel.write(buffer);
        } catch (Exception e) {
            AppLogger.logThrowable(e);
            DialogUtil.showError("%s\u306e\u66f8\u304d\u8fbc\u307f\u306b\u5931\u6557\u3057\u307e\u3057\u305f", filename);
            success = false;
        } finally {
            if (channel != null) {
                try {
                    // Close errors are ignored so the write result stands.
                    channel.close();
                } catch (IOException ioexception) {

                }
            }
        }
        return success;
    }

    private ByteBuffer buffer;
}
