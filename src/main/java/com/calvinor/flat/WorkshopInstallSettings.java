package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Whether Garry's Mod Workshop items are installed packed. The choice is a flag file in filesDir,
 * so every process of the app reads the same answer without shared preferences.
 */
final class WorkshopInstallSettings {
    /** Present only when the user turned packing off: packing is the default. */
    static final String UNPACKED_FLAG = "workshop-unpacked";

    private WorkshopInstallSettings() {}

    static boolean packed(File filesDir) {
        return !new File(filesDir, UNPACKED_FLAG).exists();
    }

    static void setPacked(File filesDir, boolean packed) throws IOException {
        File flag = new File(filesDir, UNPACKED_FLAG);
        if (packed) Files.deleteIfExists(flag.toPath());
        else if (!flag.isFile()) Storage.atomicText(flag, "");
    }
}
