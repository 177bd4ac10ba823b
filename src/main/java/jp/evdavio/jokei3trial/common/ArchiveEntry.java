/*
 * Immutable value for one index record. Its three ints are set once in the constructor and read
 * directly as public fields.
 */
package jp.evdavio.jokei3trial.common;

/**
 * One entry of an archive index: the decoded size, the packed size, and the packed data's
 * absolute offset in the archive file.
 */
final class ArchiveEntry {

    public ArchiveEntry(int decodedSize, int packedSize, int offset) {
        this.decodedSize = decodedSize;
        this.packedSize = packedSize;
        this.offset = offset;
    }

    public final int decodedSize;
    public final int packedSize;
    public final int offset;
}
