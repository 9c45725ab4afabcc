/*
 * Static byte-array helpers that keep no state: a bounds check, a way to rethrow any Throwable
 * without declaring it, a range comparison of two arrays, and byte-order reversal for int and
 * short values.
 */
package bytes;

import java.nio.charset.Charset;

final class ByteUtils {

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public static void checkOffsetAndCount(long arrayLength, long offset, long count)
    {
        // The OR of offset and count is negative if either one is, because the sign bit survives.
        // The subtraction form avoids overflowing offset + count. Example: length 10, offset 8,
        // count 3 gives 10 - 8 = 2 < 3, so it throws.
        if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count) {
            throw new ArrayIndexOutOfBoundsException(String.format("size=%s offset=%s byteCount=%s", arrayLength, offset, count));
        }
    }

    /**
     * The cast to T is erased at runtime, and the compiler infers an unchecked T, so a checked
     * exception escapes undeclared.
     */
    public static void sneakyThrow(Throwable t) {
        throwUnchecked(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable toThrow) throws T {
        throw (T) toThrow;
    }

    /**
     * bytesLimit is a count of bytes compared from each start position, not an end index. Both
     * ranges must lie inside their arrays.
     */
    public static boolean rangeEquals(byte[] segmentBytes, int segmentPos, byte[] bytesBytes, int bytesPos, int bytesLimit) {
        for (int i = 0; i < bytesLimit; i++) {
            if (segmentBytes[i + segmentPos] != bytesBytes[i + bytesPos]) return false;
        }
        return true;
    }

    /**
     * Reverses the order of bytes in the specified int value.
     */
    public static int reverseBytesInt(int i) {
        // Example: 0x11223344 becomes 0x44332211. The >>> 24 brings the top byte down without sign
        // extension.
        return (i & 0xff) << 24 | (i & 0xff00) << 8 |
                (i & 0xff0000) >>> 8 | (i >>> 24);
    }

    /**
     * Reverses the order of bytes in the specified short value.
     */
    public static short reverseBytesShort(short s) {
        // Masking to 0xffff stops sign extension, so >>> 8 shifts in zeros. Example: 0x1234
        // becomes 0x3412.
        int i = s & 0xffff;
        return (short) ((i & 0xff) << 8 | (i & 0xff00) >>> 8);
    }
}
