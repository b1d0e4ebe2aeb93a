/*
 * Checks MoveImporter.move, which moves the game folders from a chosen source into a target folder
 * and reports progress through a callback that records percents. The first test moves onto an
 * existing install and then repeats the same move. The second checks two refusals that must leave
 * the game where it was.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoveImporterTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Percents reported by the latest move; each move must finish on 100.
     */
    private final List<Integer> percents = new ArrayList<>();

    @Test
    public void moveActivatesTheGameFoldersAndKeepsAddons() throws IOException {
        File source = GameFolderTest.garrysMod(temp.newFolder("GarrysMod"), "sourceengine");
        GameFolderTest.write(new File(source, "readme.txt"));
        File target = temp.newFolder("srceng");
        // The target already holds an add-on and a game file, like an install made outside the
        // importer.
        GameFolderTest.write(new File(target, "garrysmod/addons/mine.gma"));
        GameFolderTest.write(new File(target, "garrysmod/gameinfo.txt"));

        MoveImporter.move(source, target, GameContentProfile.GARRYSMOD, (label, percent) -> percents.add(percent));

        // Each of the three game folders ends up in the target and is gone from the source.
        for (String folder : new String[] {"garrysmod", "sourceengine", "platform"}) {
            assertTrue(folder, new File(target, folder).isDirectory());
            assertFalse(folder, new File(source, folder).exists());
        }
        assertTrue(new File(target, "sourceengine/hl2_misc_dir.vpk").isFile());
        assertTrue(new File(target, "garrysmod/addons/mine.gma").isFile());
        assertTrue(new File(target, MoveImporter.COMPLETE).isFile());
        assertFalse(new File(target, MoveImporter.PENDING).exists());
        // A file outside the game folders stays in the source.
        assertTrue(new File(source, "readme.txt").isFile());
        assertEquals(Integer.valueOf(100), percents.get(percents.size() - 1));
        GameFolder.check(target);
        // the previous install was not made by the importer, so it is parked, not deleted
        String[] parked = target.list((dir, name) -> name.startsWith(".sourceandroid-previous-"));
        assertEquals(1, parked.length);

        // choosing the same source again finds the game already in place
        percents.clear();
        MoveImporter.move(source, target, GameContentProfile.GARRYSMOD, (label, percent) -> percents.add(percent));
        assertEquals(Integer.valueOf(100), percents.get(percents.size() - 1));
    }

    @Test
    public void incompleteSourcesAndNestedTargetsAreRefusedUntouched() throws IOException {
        // This source lacks sourceengine, so the move is refused with a message naming the game,
        // and the source is kept.
        File source = temp.newFolder("partial");
        GameFolderTest.write(new File(source, "garrysmod/gameinfo.txt"));
        GameFolderTest.write(new File(source, "platform/a.vpk"));
        File target = temp.newFolder("srceng");
        try {
            MoveImporter.move(source, target, GameContentProfile.GARRYSMOD, (label, percent) -> { });
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("Garry's Mod"));
        }
        assertTrue(new File(source, "garrysmod/gameinfo.txt").isFile());

        File game = GameFolderTest.garrysMod(temp.newFolder("game"), "sourceengine");
        try {
            // A target inside the source itself is refused, and the game tree still passes
            // GameFolder.check.
            MoveImporter.move(game, new File(game, "garrysmod/inner"), GameContentProfile.GARRYSMOD, (label, percent) -> { });
            fail();
        } catch (IOException expected) {
        }
        GameFolder.check(game);
    }
}
