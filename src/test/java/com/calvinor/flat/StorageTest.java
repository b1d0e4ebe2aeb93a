/*
 * Tests that exporting the saves of a game user folder and restoring them brings the saved files
 * back as they were, and that a bad backup is refused with an IOException while the saves stay
 * untouched. Backups are built in memory, either by Storage.exportSaves or by zip, and are fed to
 * Storage.restoreSaves as streams.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * Each test gets its own user folder, so files left by one test never reach the next.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private static void write(File file, String text) throws IOException {
        // Creates save/, cfg/ and cache/ as needed, so each file can be written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Arguments alternate entry name and text, so an odd count would make the lookup of i + 1
     * throw; an empty call yields a zip with no entries.
     */
    private static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void exportedSavesRestoreOverLaterChanges() throws IOException {
        File user = new File(temp.newFolder("user"), "garrysmod");
        write(new File(user, "save/slot1.sav"), "one");
        write(new File(user, "cfg/config.cfg"), "bind w +forward");
        // A cache file that the restore is expected to leave alone.
        write(new File(user, "cache/big.bin"), "skip");
        ByteArrayOutputStream backup = new ByteArrayOutputStream();
        Storage.exportSaves(user, backup);

        // Changes after the export: one save overwritten and one added, both of which the restore
        // must undo.
        write(new File(user, "save/slot1.sav"), "changed");
        write(new File(user, "save/slot2.sav"), "new");
        Storage.restoreSaves(user, new ByteArrayInputStream(backup.toByteArray()));

        assertEquals("one", read(new File(user, "save/slot1.sav")));
        // A save that was not in the backup is removed, so the restore replaces the save folder
        // instead of merging into it.
        assertFalse(new File(user, "save/slot2.sav").exists());
        // The config in the backup comes back with its exported text.
        assertEquals("bind w +forward", read(new File(user, "cfg/config.cfg")));
        // The cache file is still there after the restore.
        assertTrue(new File(user, "cache/big.bin").isFile());
        // A non-empty before-restore.zip is written next to the user folder, holding the state
        // that was replaced.
        assertTrue(new File(user.getParentFile(), "before-restore.zip").length() > 0);
        // No restore.pending marker is left once a restore has finished.
        assertFalse(new File(user.getParentFile(), "restore.pending").exists());
    }

    @Test
    public void badBackupsLeaveSavesAsTheyWere() throws IOException {
        File user = new File(temp.newFolder("user"), "garrysmod");
        write(new File(user, "save/slot1.sav"), "one");
        // Each case is one backup: a path that climbs out of save, a file outside the backed-up
        // folders, the same entry twice, and a zip with no entries.
        String[][] bad = {
            {"save/../../escape.txt", "x"},
            {"lua/autorun.lua", "x"},
            {"save/a.sav", "x", "save/a.sav", "y"},
            {},
        };
        for (String[] entries : bad) {
            try {
                Storage.restoreSaves(user, new ByteArrayInputStream(zip(entries)));
                // fail throws AssertionError, which the IOException catch does not take, so a
                // backup that is wrongly accepted fails the test with its entries in the message.
                fail(String.join(",", entries));
            } catch (IOException expected) {
            }
            // Checked after every case, so a refused backup must not have touched the existing
            // save either.
            assertEquals("one", read(new File(user, "save/slot1.sav")));
        }
        assertFalse(new File(temp.getRoot(), "escape.txt").exists());
    }
}
