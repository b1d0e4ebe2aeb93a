/*
 * Wraps the two-argument CursorWindow constructor, taking a window name and a size.
 */
package app.reflect;

import android.database.CursorWindow;

/**
 * Factory for {@link CursorWindow} instances.
 */
public final class CursorWindowFactory {

    public static CursorWindow newCursorWindow(String name, long windowSize) {
        return new CursorWindow(name, windowSize);
    }
}
