/*
 * Exercises ModManager on plain temporary folders. scan groups what lies in garrysmod/custom into
 * entries, setEnabled renames pack files or writes a marker into folders, and remove deletes every
 * file of an entry. Each test writes fixtures, takes an entry from a fresh scan, acts on it and
 * scans again to see the change. An entry whose files changed after the scan is refused. The last
 * test covers ModToggleAll, which chooses one direction for custom mods and add-ons together.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModManagerTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    /**
     * The shared game root; custom is its garrysmod/custom folder, where the mods under test live.
     */
    private File shared;
    private File custom;

    @Before
    public void setUp() throws IOException {
        shared = temp.newFolder("shared");
        custom = new File(shared, "garrysmod/custom");
        custom.mkdirs();
    }

    /**
     * Writes three bytes and creates the parent folders, so a fixture only has to name a path.
     */
    private static void write(File file) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
    }

    /**
     * Scans with the single GARRYSMOD profile, so exactly one section is expected.
     */
    private List<ModManager.ModEntry> scan() throws IOException {
        List<ModManager.GameSection> sections = ModManager.scan(shared,
                Collections.singletonList(GameContentProfile.GARRYSMOD));
        assertEquals(1, sections.size());
        return sections.get(0).mods;
    }

    private ModManager.ModEntry find(String name) throws IOException {
        for (ModManager.ModEntry entry : scan()) if (entry.name.equals(name)) return entry;
        throw new AssertionError("no mod " + name);
    }

    @Test
    public void scanGroupsPacksAndSkipsContentFolders() throws IOException {
        // Only two of these become entries: the pair of pack files and the weapons folder. The
        // maps and sound folders, the empty folder and the loose text file are all left out.
        write(new File(custom, "weapons/materials/a.vmt"));
        write(new File(custom, "pack_dir.vpk"));
        write(new File(custom, "pack_000.vpk"));
        write(new File(custom, "maps/gm_test.bsp"));
        write(new File(custom, "sound/a.wav"));
        new File(custom, "empty/sub").mkdirs();
        write(new File(custom, "notes.txt"));

        List<ModManager.ModEntry> mods = scan();
        assertEquals(2, mods.size());
        assertEquals("pack_dir.vpk", mods.get(0).name);
        assertEquals(ModManager.Kind.VPK, mods.get(0).kind);
        // pack_dir.vpk and pack_000.vpk form one entry of two members, named after the _dir file.
        assertEquals(2, mods.get(0).members.size());
        assertEquals("weapons", mods.get(1).name);
        assertEquals(ModManager.Kind.FOLDER, mods.get(1).kind);
        assertTrue(mods.get(1).enabled);
    }

    @Test
    public void disableAndEnableRenamePacksAndMarkFolders() throws IOException {
        write(new File(custom, "pack_dir.vpk"));
        write(new File(custom, "pack_000.vpk"));
        write(new File(custom, "weapons/lua/a.lua"));

        // setEnabled returns the updated entry, and both pack files get DISABLED_PREFIX.
        ModManager.ModEntry pack = ModManager.setEnabled(find("pack_dir.vpk"), false);
        assertFalse(pack.enabled);
        assertTrue(new File(custom, ModManager.DISABLED_PREFIX + "pack_dir.vpk").isFile());
        assertTrue(new File(custom, ModManager.DISABLED_PREFIX + "pack_000.vpk").isFile());
        assertFalse(find("pack_dir.vpk").enabled);

        ModManager.setEnabled(find("weapons"), false);
        // A folder stays in place; disabling writes DISABLED_MARKER inside it.
        assertTrue(new File(custom, "weapons/" + ModManager.DISABLED_MARKER).isFile());
        assertFalse(find("weapons").enabled);

        // Entries are taken again from a scan because the earlier ones no longer match the disk.
        ModManager.setEnabled(find("pack_dir.vpk"), true);
        ModManager.setEnabled(find("weapons"), true);
        assertTrue(new File(custom, "pack_dir.vpk").isFile());
        assertTrue(new File(custom, "pack_000.vpk").isFile());
        assertFalse(new File(custom, "weapons/" + ModManager.DISABLED_MARKER).exists());
        assertTrue(find("pack_dir.vpk").enabled);
        assertTrue(find("weapons").enabled);
    }

    @Test
    public void disableRefusesWhenATargetHoldsFilesAndChangesNothing() throws IOException {
        write(new File(custom, "pack_dir.vpk"));
        write(new File(custom, "pack_000.vpk"));
        ModManager.ModEntry entry = find("pack_dir.vpk");
        // A directory now holds the prefixed name that pack_000 needs, so the rename cannot
        // complete.
        write(new File(custom, ModManager.DISABLED_PREFIX + "pack_000.vpk/keep.txt"));
        try {
            ModManager.setEnabled(entry, false);
            fail("a non-empty target must refuse the change");
        } catch (IOException expected) {
        }
        // Both originals keep their names, so the refusal also undoes or skips the pack_dir
        // rename.
        assertTrue(new File(custom, "pack_dir.vpk").isFile());
        assertTrue(new File(custom, "pack_000.vpk").isFile());
    }

    @Test
    public void removeDeletesEveryMemberInBothRoots() throws IOException {
        File user = temp.newFolder("user");
        // The same folder name under the user root and the shared root merges into one entry of
        // two members.
        write(new File(user, "garrysmod/custom/weapons/lua/b.lua"));
        write(new File(custom, "weapons/lua/a.lua"));
        List<ModManager.GameSection> sections = ModManager.scan(shared, user,
                Collections.singletonList(GameContentProfile.GARRYSMOD));
        ModManager.ModEntry entry = sections.get(0).mods.get(0);
        assertEquals(2, entry.members.size());
        ModManager.remove(entry);
        assertFalse(new File(custom, "weapons").exists());
        assertFalse(new File(user, "garrysmod/custom/weapons").exists());
        assertTrue(scan().isEmpty());
    }

    @Test
    public void changedModsAreRefused() throws IOException {
        write(new File(custom, "weapons/lua/a.lua"));
        ModManager.ModEntry entry = find("weapons");
        // Deleting the folder after the scan makes the entry stale, and both remove and setEnabled
        // must throw.
        Storage.delete(new File(custom, "weapons"));
        try {
            ModManager.remove(entry);
            fail();
        } catch (IOException expected) {
        }
        try {
            ModManager.setEnabled(entry, false);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void toggleAllTurnsEverythingOnThenOff() throws Exception {
        File content = temp.newFolder("content");
        write(new File(custom, "weapons/lua/a.lua"));
        // tools starts disabled under the content root and weapons is disabled in custom, so
        // nothing is on: enable is true and the count is 2.
        write(new File(content, "garrysmod/addons_disabled/tools/lua/b.lua"));
        ModManager.setEnabled(find("weapons"), false);
        ModToggleAll all = new ModToggleAll(ModManager.scan(shared, Collections.singletonList(GameContentProfile.GARRYSMOD)),
                GmodAddons.list(content), GmodAddons.listLocal(content));
        assertTrue(all.enable);
        assertEquals(2, all.count());
        all.apply(content, null);
        assertTrue(find("weapons").enabled);
        assertTrue(new File(content, "garrysmod/addons/tools").isDirectory());

        // After apply both are on, so a fresh ModToggleAll turns them off, again counting 2.
        all = new ModToggleAll(ModManager.scan(shared, Collections.singletonList(GameContentProfile.GARRYSMOD)),
                GmodAddons.list(content), GmodAddons.listLocal(content));
        assertFalse(all.enable);
        assertEquals(2, all.count());
        all.apply(content, null);
        assertFalse(find("weapons").enabled);
        assertTrue(new File(content, "garrysmod/addons_disabled/tools").isDirectory());
    }
}
