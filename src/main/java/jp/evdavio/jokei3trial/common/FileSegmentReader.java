/*
 * Reads a byte range of a file into a given buffer, or into a new one sized to the range.
 */
package jp.evdavio.jokei3trial.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public final class FileSegmentReader {
    public static ByteBuffer readRange(String path, long position, long size, ByteBuffer buffer) throws IOException {
        FileChannel channel = null;
        try {
            channel = new FileInputStream(path).getChannel();
            // Size -1 means from position to the end of the file.
            if (size == -1) {
                size = channel.size() - position;
            }
            if (buffer == null) {
                buffer = ByteBuffer.allocate((int) size);
            } else if (buffer.limit() < size) {
                throw new BufferOverflowException();
            }
            channel.position(position);
            // This makes one read call and returns the buffer unflipped, with its position just
            // past the bytes read.
            channel.read(buffer);
            return buffer;
        } finally {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException iOException) {

                }
            }
        }
    }
}
