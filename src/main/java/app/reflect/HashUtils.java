package app.reflect;

/**
 * 64-bit mixing functions.
 */
public final class HashUtils {

    /** Multiply-xorshift mix of a 64-bit value. */
    public static long hashLong(long value) {
        long h = (value ^ (value >>> 31)) * 0x6A09E667F3BCC909L;
        return h ^ (h >>> 27);
    }

    /** Two multiply-xorshift rounds, so that every input bit reaches every output bit. */
    public static long mixHash64(long value) {
        long h = (value ^ (value >>> 30)) * 0xBB67AE8584CAA73BL;
        h = (h ^ (h >>> 29)) * 0x3C6EF372FE94F82BL;
        return h ^ (h >>> 32);
    }
}
