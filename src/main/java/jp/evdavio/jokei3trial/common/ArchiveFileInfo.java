/*
 * Immutable value for callers that read an entry from disk. offset and length are longs so
 * positions in large files fit, while decodedSize stays an int.
 */
package jp.evdavio.jokei3trial.common;

/**
 * Where one entry's bytes lie on disk: the file path, the offset and length of the stored bytes,
 * and the decoded size (-1 for a direct-mode file).
 */
public final class ArchiveFileInfo {

    public ArchiveFileInfo(String path, long offset, long length, int decodedSize) {
        this.path = path;
        this.offset = offset;
        this.length = length;
        this.decodedSize = decodedSize;
    }

    public final String path;
    public final long offset;
    public final long length;
    public final int decodedSize;
}
