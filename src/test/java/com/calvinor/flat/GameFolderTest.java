/*
 * Plain file-system tests of GameFolder: which files make a game folder complete, how locate
 * searches below a chosen folder, and how select and complete judge lists of folder names.
 * garrysMod builds a minimal complete tree of three-byte files. It places the packs in whichever
 * folder name it is given, so both the "sourceengine" and "hl2" spellings get tried.
 * DocumentSourceTest and GameActivityTest reuse it.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GameFolderTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    static void write(File file) throws IOException {
        file.getParentFile().mkdirs();
        // Files are written non-empty because check treats an empty pack descriptor as missing.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
    }

    /** A complete Garry's Mod tree with its Half-Life 2 packs in the given folder. */
    static File garrysMod(File root, String packFolder) throws IOException {
        write(new File(root, "garrysmod/gameinfo.txt"));
        write(new File(root, "garrysmod/garrysmod_dir.vpk"));
        write(new File(root, "platform/platform_misc_dir.vpk"));
        for (String pack : GameFolder.GMOD_HL2_PACKS) write(new File(root, packFolder + "/" + pack + "_dir.vpk"));
        return root;
    }

    @Test
    public void garrysModNeedsGameInfoPlatformAndEveryPack() throws IOException {
        File root = garrysMod(temp.newFolder(), "sourceengine");
        GameFolder.check(root);
        assertTrue(GameFolder.garrysModReady(garrysMod(temp.newFolder(), "hl2")));

        // Emptying one pack makes check fail with that pack's name in the message. Deleting
        // gameinfo.txt makes garrysModReady false.
        Files.write(new File(root, "sourceengine/hl2_misc_dir.vpk").toPath(), new byte[0]);
        try {
            GameFolder.check(root);
            fail("an empty pack descriptor counts as missing");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("hl2_misc_dir.vpk"));
        }
        File noGameInfo = garrysMod(temp.newFolder(), "sourceengine");
        new File(noGameInfo, "garrysmod/gameinfo.txt").delete();
        assertFalse(GameFolder.garrysModReady(noGameInfo));
    }

    @Test
    public void coreChecksPortalPacksAndComponentPacks() throws IOException {
        File portal2 = temp.newFolder("portal2");
        try {
            // For portal2 the core file is pak01_dir.vpk; for ep2 it is gameinfo.txt; an empty
            // update folder passes as is.
            GameFolder.core(portal2, "portal2");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("portal2/pak01_dir.vpk"));
        }
        write(new File(portal2, "pak01_dir.vpk"));
        GameFolder.core(portal2, "portal2");

        File ep2 = temp.newFolder("ep2");
        try {
            GameFolder.core(ep2, "ep2");
            fail();
        } catch (IOException expected) {
        }
        write(new File(ep2, "gameinfo.txt"));
        GameFolder.core(ep2, "ep2");
        GameFolder.core(temp.newFolder("update"), "update");
    }

    @Test
    public void locateFindsTheGameBelowTheChosenFolder() throws IOException {
        File picked = temp.newFolder("picked");
        File game = garrysMod(new File(picked, "steamapps/common/GarrysMod"), "sourceengine");
        // locate returns the canonical folder, even several levels down or under a name containing
        // a space. When nothing is found, the message names garrysmod.
        assertEquals(game.getCanonicalFile(), GameFolder.locate(picked));
        File outer = temp.newFolder("outer");
        File nested = garrysMod(new File(outer, "MuMu Shared/gmod"), "hl2");
        assertEquals(nested.getCanonicalFile(), GameFolder.locate(outer));
        try {
            GameFolder.locate(temp.newFolder("nothing"));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("garrysmod"));
        }
    }

    @Test
    public void selectKeepsOneSpellingPerFolderAndCompleteAcceptsPlatformStandIns() {
        // Unknown names are dropped and only one spelling of platform is kept; here the result is
        // garrysmod before platform.
        assertEquals(Arrays.asList("garrysmod", "platform"),
                GameFolder.select(Arrays.asList("Platform", "platform", "garrysmod", "readme", "custom")));
        // Folder names match regardless of case, and "sourceengine" counts as the pack folder;
        // without it the set is incomplete.
        assertTrue(GameFolder.complete(GameContentProfile.GARRYSMOD,
                Arrays.asList("GarrysMod", "sourceengine", "platform")));
        assertFalse(GameFolder.complete(GameContentProfile.GARRYSMOD, Arrays.asList("garrysmod", "platform")));
        assertTrue(GameFolder.complete(GameContentProfile.PORTAL2,
                Arrays.asList("portal2", "portal2_dlc1", "portal2_dlc2", "update", "platform")));
    }
}
