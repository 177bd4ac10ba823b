/*
 * Provides Java entry points to native decoders. decode expands a packed byte range inside a
 * buffer, and the decodeLayer methods decode into byte, short or int arrays. The 24- and 32-bit
 * methods take input from the buffer's current position to its limit, while the others take an
 * explicit offset and length. The native library must be loaded before any call, or the native
 * methods cannot be linked.
 */
package jp.evdavio.jokei3trial.common;

import java.nio.ByteBuffer;

public final class LzDecode {
    private static native int DecodeBuffer(ByteBuffer source, int offset, int size, int sizeBits, int bufferSize);

    private static native void DecodeLayer16(ByteBuffer source, int offset, int available, short[] dest, int destOffset, int destV, int top, int destH);

    private static native void DecodeLayer24(ByteBuffer source, int offset, int available, int[] dest, int destOffset, int destV, int top, int destH, int bits);

    private static native void DecodeLayer32(ByteBuffer source, int offset, int available, int[] dest, int destOffset, int destV, int top, int destH);

    private static native void DecodeLayer8(ByteBuffer source, int offset, int available, byte[] dest, int destOffset, int destV, int top, int destH);

    public static int decode(ByteBuffer src, int offset, int size, int outsize) {
        // Passes 0 as sizeBits and returns the native result unchanged.
        return DecodeBuffer(src, offset, size, 0, outsize);
    }

    public static void decodeLayer16(ByteBuffer src, int offset, int available, short[] dst, int dstOff, int destV, int top, int destH) {
        DecodeLayer16(src, offset, available, dst, dstOff, destV, top, destH);
    }

    public static void decodeLayer32(ByteBuffer buffer, int[] dest, int destOffset, int destV, int top, int destH) {
        // The Java side only passes position and remaining as offset and length; it does not move
        // the position itself.
        DecodeLayer32(buffer, buffer.position(), buffer.remaining(), dest, destOffset, destV, top, destH);
    }

    public static void decodeLayer24(ByteBuffer buffer, int[] dest, int destOffset, int destV, int top, int destH, int bits) {
        DecodeLayer24(buffer, buffer.position(), buffer.remaining(), dest, destOffset, destV, top, destH, bits);
    }

    public static void decodeLayer8(ByteBuffer buffer, int offset, int available, byte[] dest, int destOffset, int destV, int top, int destH) {
        DecodeLayer8(buffer, offset, available, dest, destOffset, destV, top, destH);
    }
}
