package app.reflect;

/**
 * Stands for the strings that the code keeps hidden. The tables they are decoded from are not part
 * of this project, so nothing is decoded: each key reads as its own decimal text.
 */
public final class EncodedStringReader {

    /** Returns the key's decimal text. */
    public static String read(long key) {
        return Long.toString(key);
    }
}
