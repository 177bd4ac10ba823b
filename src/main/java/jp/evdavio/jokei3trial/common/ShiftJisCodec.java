/*
 * Converts between Java strings and Shift_JIS bytes using one shared encoder and decoder with
 * fixed 256-unit scratch buffers. When the coder path throws, it falls back to the String charset
 * methods. init creates the encoder and decoder; before it runs they are null, so each call takes
 * the fallback.
 */
package jp.evdavio.jokei3trial.common;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

public final class ShiftJisCodec {

    public static String getCharsetName() {
        return charsetName;
    }

    public static String decodeBytes(byte data[], int n) {
        String s;
        try {
            // Only the first n bytes are decoded.
            ByteBuffer bytebuf = ByteBuffer.wrap(data, 0, n);
            // The lock keeps concurrent callers from sharing the output buffer and decoder at the
            // same time.
            synchronized (decodeBuffer) {
                decodeBuffer.clear();
                decoder.reset();
                CoderResult result = decoder.decode(bytebuf, decodeBuffer, true);
                CoderResult normalized;
                if (result == CoderResult.OVERFLOW)
                    normalized = CoderResult.OVERFLOW;
                else
                    normalized = CoderResult.UNDERFLOW;
                result = normalized;
                decoder.flush(decodeBuffer);
                // Flipping limits the buffer to the decoded characters, so toString returns only
                // those.
                decodeBuffer.flip();
                s = decodeBuffer.toString();
            }
        } catch (Exception e) {
            try {
                // The fallback decodes with the same charset name and returns an empty string if
                // that name is unsupported.
                return new String(data, 0, n, charsetName);
            } catch (UnsupportedEncodingException unsupportedencodingexception) {
                return "";
            }
        }
        return s;
    }

    public static final boolean isLeadByte(byte b) {
        // Signed -127 to -97 and -32 to -17 are 0x81 to 0x9F and 0xE0 to 0xEF, the lead-byte
        // ranges tested here.
        return b >= -127 && b <= -97 || b >= -32 && b <= -17;
    }

    public static byte[] encodeString(String s) {
        byte b[];
        try {
            // Both the shared output buffer and the encoder are locked for the whole conversion.
            synchronized (encodeBuffer) {
                encodeBuffer.clear();
                synchronized (encoder) {
                    encoder.reset();
                    encoder.encode(CharBuffer.wrap(s), encodeBuffer, true);
                    encoder.flush(encodeBuffer);
                }
                encodeBuffer.flip();
                // Copies out exactly the encoded bytes, so the shared buffer can be reused by the
                // next call.
                b = new byte[encodeBuffer.limit()];
                encodeBuffer.get(b);
            }
        } catch (Exception e) {
            try {
                return s.getBytes(charsetName);
            } catch (UnsupportedEncodingException unsupportedencodingexception) {
                return new byte[0];
            }
        }
        return b;
    }

    public static boolean init() {
        Charset charset = Charset.forName("SJIS");
        encoder = charset.newEncoder();
        decoder = charset.newDecoder();
        charsetName = "SJIS";
        return true;
    }

    private static String charsetName = "SJIS";
    private static CharsetDecoder decoder;
    private static final CharBuffer decodeBuffer = CharBuffer.allocate(256);
    private static CharsetEncoder encoder;
    private static final ByteBuffer encodeBuffer = ByteBuffer.allocate(256);

}
