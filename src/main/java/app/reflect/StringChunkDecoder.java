/*
 * Rebuilds a string from a table of character chunks. decodeString derives a start index and a
 * running state from the seed through HashUtils, then reads a length from the first table entry.
 * It then reads that many following entries, each mixed with the state carried over from the
 * previous step.
 */
package app.reflect;

/**
 * Decodes strings stored in chunked character tables.
 */
public class StringChunkDecoder {

    public static final int CHUNK_SIZE = 8191;

    public static String decodeString(long seed, String[] chunks) {
        long state = HashUtils.hashLong(HashUtils.mixHash64(seed & 0xFFFF_FFFFL));
        long derived = HashUtils.hashLong(state);
        long descriptor = seed >>> 32;
        int lengthMask = (int) (state >>> 32) & 0xFFFF;
        int hashPart = (int) (derived >>> 16) & 0xFFFF_0000;
        int startIndex = (int) (descriptor ^ lengthMask ^ hashPart);
        long cursor = decodeChunk(startIndex, chunks, derived);
        int valueLength = (int) ((cursor >>> 32) & 0xFFFFL);
        char[] out = new char[valueLength];
        for (int i = 0; i < valueLength; i++) {
            long current = cursor;
            cursor = decodeChunk(startIndex + i + 1, chunks, current);
            out[i] = (char) ((cursor >>> 32) & 0xFFFFL);
        }
        return new String(out);
    }

    public static long decodeChunk(int entryIndex, String[] chunks, long state) {
        long mixed = HashUtils.hashLong(state);
        // Entries are addressed across chunks of 8191 chars, so entry 10000 is chunk 1, position
        // 1809.
        int chunkIndex = entryIndex / CHUNK_SIZE;
        int valueIndex = entryIndex % CHUNK_SIZE;
        long source = (long) chunks[chunkIndex].charAt(valueIndex);
        return mixed ^ (source << 32);
    }
}
