/*
 * Wraps a byte array so it can be a HashMap key with content equality; the hash is computed once,
 * so the array must not change afterwards.
 */
package jp.evdavio.jokei3trial.common;

import java.util.Arrays;

final class ByteArrayKey {

    public ByteArrayKey(byte bytes[]) {
        if (bytes == null) {
            throw new NullPointerException();
        } else {
            this.bytes = bytes;
            hash = Arrays.hashCode(this.bytes);
            return;
        }
    }

    @Override
    public final boolean equals(Object other) {
        boolean flag = false;
        if (other instanceof ByteArrayKey) {
            ByteArrayKey key = (ByteArrayKey) other;
            // Comparing the cached hashes first skips the byte-by-byte comparison for most keys
            // that differ.
            if (hash == key.hash)
                flag = Arrays.equals(bytes, key.bytes);
        }
        return flag;
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    private final byte bytes[];
    private final int hash;
}
