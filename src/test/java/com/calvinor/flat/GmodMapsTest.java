/*
 * Checks how GmodMaps finds .bsp maps in a content folder and a user folder, groups them into
 * named categories, and works out which extra games are mounted. A game counts as mounted either
 * because its folder sits in the content folder or because the user's cfg/mount.cfg points at a
 * folder that exists. The tests also check the notes and warnings given when a category needs
 * content that is not mounted. Each test builds a fresh content/user pair in a temporary folder
 * and compares results as strings, so grouping and ordering are checked together.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GmodMapsTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Flattens the groups to "name=[map, ...]" in group order and in each group's map order, so
     * one string comparison checks membership, sorting and category order at once.
     */
    private static String names(List<GmodMaps.Category> groups) {
        List<String> out = new ArrayList<>();
        for (GmodMaps.Category group : groups) {
            List<String> maps = new ArrayList<>();
            for (GmodMaps.Entry entry : group.maps) maps.add(entry.map);
            out.add(group.name + "=" + maps);
        }
        return out.toString();
    }

    @Test
    public void mapsOfTheGameThePlayerAndMountedGamesAreGrouped() throws IOException {
        File content = temp.newFolder("content"), user = temp.newFolder("user");
        // garrysmod/maps also holds a .txt file and a file name with a space, and ep2/maps holds a
        // second gm_construct; none of these extras appears in the expected output below.
        for (String path : Arrays.asList("garrysmod/maps/gm_flatgrass.bsp", "garrysmod/maps/gm_construct.bsp",
                "garrysmod/maps/cs_office.bsp", "garrysmod/maps/mylab.bsp", "garrysmod/maps/notes.txt",
                "garrysmod/maps/bad name.bsp", "ep2/maps/ep2_outland_01.bsp", "ep2/maps/credits.bsp",
                "ep2/maps/gm_construct.bsp"))
            GameFolderTest.write(new File(content, path));
        GameFolderTest.write(new File(user, "maps/gm_Attic.bsp"));

        // gm_Attic from the user folder joins the content maps in one group, gm_construct is
        // listed once despite two copies, credits is grouped by its ep2 folder rather than its
        // name, and mylab falls to Other.
        assertEquals("[Sandbox=[gm_Attic, gm_construct, gm_flatgrass], Episode 2=[credits, ep2_outland_01],"
                + " Counter-Strike=[cs_office], Other=[mylab]]",
            names(GmodMaps.group(GmodMaps.scan(content, user))));
        // Only ep2 counts: it is the one game folder in the content folder besides garrysmod.
        Set<String> mounted = GmodMaps.mountedGameIds(content, user);
        assertEquals("[ep2]", mounted.toString());
        assertNull(GmodMaps.missingContentNote("Episode 2", mounted));
        assertNull(GmodMaps.missingContentWarning("gm_construct", "Sandbox", mounted));
        // gm_construct lands in a category that needs no other game, so the required list is
        // empty.
        assertTrue(GmodMaps.requiredGames(GmodMaps.category("gm_construct", null)).isEmpty());
        // With a null folder the category comes from the map name alone: de_dust2 has no file here
        // yet still gets a category.
        assertEquals("Counter-Strike", GmodMaps.category("de_dust2", null));
        // cstrike is not in the mounted set, so the note names the game to install; the warning
        // below starts with the map name followed by that note.
        assertEquals("需要 反恐精英：起源", GmodMaps.missingContentNote("Counter-Strike", mounted));
        assertTrue(GmodMaps.missingContentWarning("cs_office", "Counter-Strike", mounted)
            .startsWith("cs_office 需要 反恐精英：起源"));
    }

    @Test
    public void mountCfgMountsGamesWhoseFolderExists() throws IOException {
        File content = temp.newFolder("content"), user = temp.newFolder("user");
        File css = temp.newFolder("css");
        GameFolderTest.write(new File(css, "maps/de_dust2.bsp"));
        GameFolderTest.write(new File(user, "cfg/mount.cfg"));
        // The cstrike entry points at the existing css folder, the tf entry is behind //, and
        // hl2mp points at a path that does not exist, so only cstrike should be mounted.
        Files.write(new File(user, "cfg/mount.cfg").toPath(), ("\"mountcfg\"\n{\n \"cstrike\" \"" + css
            + "\"\n // \"tf\" \"/nowhere\"\n \"hl2mp\" \"/nowhere\"\n}\n").getBytes(StandardCharsets.UTF_8));

        Set<String> mounted = GmodMaps.mountedGameIds(content, user);
        assertEquals("[cstrike]", mounted.toString());
        assertNull(GmodMaps.missingContentWarning("cs_office", "Counter-Strike", mounted));
        // Maps inside a folder mounted through mount.cfg are scanned as well: de_dust2 comes only
        // from css/maps.
        assertEquals("[Counter-Strike=[de_dust2]]", names(GmodMaps.group(GmodMaps.scan(content, user))));
    }
}
