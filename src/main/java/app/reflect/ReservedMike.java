package app.reflect;

/**
 * Holds only a no-op hook that runs before archive extraction.
 */
public final class ReservedMike {

    /** Does nothing; called before an asset archive is extracted. */
    public static void prepare() {
    }
}
