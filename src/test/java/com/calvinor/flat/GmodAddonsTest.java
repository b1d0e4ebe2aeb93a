/*
 * Tests add-on installation and management under a content root and a user folder. SteamWorkshop
 * unpacks a raw download, and GmodAddons.install places it under garrysmod/addons/<id> with its
 * metadata. list, groups, setEnabled, removeGroup, remove and the join cache then act on what is
 * installed. gma builds archives in memory, so no fixture files are needed. installMapPack
 * installs a map pack either packed or unpacked, while installSimple installs a one-file item in
 * the collections given. setUp gives each test fresh content and user folders.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GmodAddonsTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private File root;
    private File user;

    @Before
    public void setUp() throws IOException {
        root = temp.newFolder("content");
        user = temp.newFolder("user");
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** A GMA (version 3) as GmaArchive reads it: header, file table, data, then the archive CRC. */
    static byte[] gma(String title, String author, String... namesAndTexts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One little-endian buffer is reused throughout: clear() resets its position, and int
        // writes take only its first four bytes.
        ByteBuffer number = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        out.writeBytes(bytes("GMAD"));
        out.write(3);
        out.writeBytes(new byte[16]);
        out.write(0);
        for (String text : new String[] {title, "{\"description\":\"\",\"type\":\"map\"}", author}) {
            out.writeBytes(bytes(text));
            out.write(0);
        }
        out.writeBytes(new byte[4]);
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            CRC32 crc = new CRC32();
            crc.update(bytes(namesAndTexts[i + 1]));
            out.write(number.clear().putInt(i / 2 + 1).array(), 0, 4);
            out.writeBytes(bytes(namesAndTexts[i]));
            out.write(0);
            // The size is the String length, which equals the byte count only because these texts
            // are ASCII.
            out.writeBytes(number.clear().putLong(namesAndTexts[i + 1].length()).array());
            out.write(number.clear().putInt((int) crc.getValue()).array(), 0, 4);
        }
        out.writeBytes(new byte[4]);
        for (int i = 1; i < namesAndTexts.length; i += 2) out.writeBytes(bytes(namesAndTexts[i]));
        CRC32 crc = new CRC32();
        crc.update(out.toByteArray());
        out.write(number.clear().putInt((int) crc.getValue()).array(), 0, 4);
        return out.toByteArray();
    }

    /** Unpacks a raw download of a GMA and a loose map the way SteamDownloads does, then installs it. */
    private SteamWorkshop installMapPack(long id, boolean packed) throws Exception {
        // The raw download holds one archive plus a loose map. keepPacked chooses whether the
        // archive stays whole, as content_1.gma, or is extracted.
        File raw = temp.newFolder();
        write(new File(raw, "addon.gma"), gma("Racing Pack", "Alice", "lua/autorun/race.lua", "print(1)",
                "maps/gm_race.bsp", "VBSP race"));
        write(new File(raw, "gm_loose.bsp"), bytes("VBSP loose"));
        File prepared = new File(temp.newFolder(), id + "/prepared");
        SteamWorkshop workshop = new SteamWorkshop(GameContentProfile.GARRYSMOD).keepPacked(packed);
        workshop.unpack(raw, prepared);
        // 1700 comes back as the first value from installed(). Collection 900 gives the group
        // named "Racing Set".
        JSONObject meta = GmodAddons.metadata(Long.toString(id), "Racing", 1700L,
                Collections.singletonList("Map"), workshop.gmaInfo(), 0L)
                .put("collections", new JSONArray().put(new JSONObject().put("id", "900").put("title", "Racing Set")));
        if (workshop.packed()) meta.put("format", "gma");
        GmodAddons.install(root, id, prepared, meta, workshop.checksums());
        return workshop;
    }

    /** A Workshop add-on with one file, in the given collections. */
    private void installSimple(long id, String... collections) throws Exception {
        File prepared = temp.newFolder();
        write(new File(prepared, "lua/autorun/a" + id + ".lua"), bytes("-- " + id));
        JSONArray groups = new JSONArray();
        for (String collection : collections)
            groups.put(new JSONObject().put("id", collection).put("title", "Set " + collection));
        // Items are installed with no checksums.
        GmodAddons.install(root, id, prepared, GmodAddons.metadata(Long.toString(id), "Item " + id, 10L,
                null, null, 0L).put("collections", groups), null);
    }

    /**
     * Looks an add-on up by id and fails loudly when it is absent.
     */
    private GmodAddons.Addon addon(String id) throws IOException {
        for (GmodAddons.Addon addon : GmodAddons.list(root)) if (addon.id.equals(id)) return addon;
        throw new AssertionError("no add-on " + id);
    }

    @Test
    public void installedItemShowsInInstalledListAndGroups() throws Exception {
        installMapPack(3001, true);
        File folder = new File(root, "garrysmod/addons/3001");
        // The packed install keeps the archive as content_1.gma and moves the loose map under
        // maps/.
        assertTrue(new File(folder, "content_1.gma").isFile());
        assertTrue(new File(folder, "maps/gm_loose.bsp").isFile());

        long[] installed = GmodAddons.installed(root).get(3001L);
        assertEquals(1700L, installed[0]);
        // The second value is the folder size minus the metadata file.
        assertEquals(GmodAddons.size(folder) - new File(folder, GmodAddons.METADATA).length(), installed[1]);
        List<GmodAddons.Addon> list = GmodAddons.list(root);
        assertEquals(1, list.size());
        assertEquals("Racing", list.get(0).title());
        assertEquals("Alice", list.get(0).author());
        assertEquals("地图", AddonIconSource.typeName(list.get(0).meta));
        assertTrue(list.get(0).enabled);
        List<GmodAddons.Group> groups = GmodAddons.groups(list);
        assertEquals(1, groups.size());
        assertEquals("Racing Set", groups.get(0).name());
        assertEquals(list.get(0), groups.get(0).addons.get(0));
        // The item belongs to a collection, so nothing is ungrouped; listLocal leaves Workshop
        // items out.
        assertTrue(GmodAddons.ungrouped(list).isEmpty());
        assertTrue(GmodAddons.listLocal(root).isEmpty());
    }

    @Test
    public void updateKeepsAnUnpackedInstallUnpackedAndRefusesADamagedDownload() throws Exception {
        installMapPack(3001, false);
        File folder = new File(root, "garrysmod/addons/3001");
        assertTrue(new File(folder, "lua/autorun/race.lua").isFile());
        // An unpacked install followed by a packed update stays unpacked: the map is extracted and
        // no content_1.gma appears.
        installMapPack(3001, true);
        assertTrue(new File(folder, "maps/gm_race.bsp").isFile());
        assertFalse(new File(folder, "content_1.gma").exists());

        File prepared = temp.newFolder();
        write(new File(prepared, "maps/gm_loose.bsp"), bytes("VBSP l0ose"));
        try {
            // The checksum does not match "VBSP l0ose", so install throws. The earlier install
            // with title "Racing" is left in place.
            GmodAddons.install(root, 3001, prepared, new JSONObject().put("title", "Broken"),
                    Collections.singletonList(new WorkshopIntegrity.Entry("maps/gm_loose.bsp", 10, 0x12345678L)));
            fail("a damaged download was installed");
        } catch (IOException expected) {
            assertEquals("Racing", addon("3001").title());
        }
    }

    @Test
    public void addonsAndCollectionsAreSwitchedAndRemoved() throws Exception {
        installSimple(1, "10");
        installSimple(2, "10", "20");
        installSimple(3);
        // addCollections puts item 3 into collection 20 as well.
        GmodAddons.addCollections(root, "3", new JSONArray().put(new JSONObject().put("id", "20").put("title", "Set 20")));
        File addons = new File(root, "garrysmod/addons");
        File disabled = new File(root, "garrysmod/addons_disabled");

        // Disabling moves the item's folder to addons_disabled; enabling moves it back.
        GmodAddons.setEnabled(root, user, addon("1"), false);
        assertTrue(new File(disabled, "1/lua/autorun/a1.lua").isFile());
        assertFalse(new File(addons, "1").exists());
        assertFalse(addon("1").enabled);
        GmodAddons.setEnabled(root, user, addon("1"), true);
        assertTrue(new File(addons, "1").isDirectory());

        List<GmodAddons.Group> groups = GmodAddons.groups(GmodAddons.list(root));
        // Groups come back in name order. "Set 10" holds items 1 and 2, and shared() counts 1
        // because item 2 is also in collection 20.
        assertEquals(Arrays.asList("Set 10", "Set 20"), Arrays.asList(groups.get(0).name(), groups.get(1).name()));
        GmodAddons.Group first = groups.get(0);
        assertEquals(1, first.shared());
        GmodAddons.setGroupEnabled(root, user, first, false);
        // Disabling the group disables both of its members.
        assertTrue(new File(disabled, "1").isDirectory() && new File(disabled, "2").isDirectory());
        assertEquals(0, GmodAddons.groups(GmodAddons.list(root)).get(0).enabled());

        // Shared add-on 2 stays for collection 20 and only leaves collection 10.
        GmodAddons.removeGroup(root, user, GmodAddons.groups(GmodAddons.list(root)).get(0), false);
        // Item 1 belonged only to collection 10, so it is deleted with the group.
        assertFalse(new File(disabled, "1").exists());
        assertEquals(1, addon("2").meta.getJSONArray("collections").length());
        groups = GmodAddons.groups(GmodAddons.list(root));
        assertEquals(1, groups.size());
        // Collection 20 now holds items 2 and 3.
        assertEquals(2, groups.get(0).addons.size());

        GmodAddons.remove(root, user, addon("2"));
        assertFalse(new File(disabled, "2").exists());
        GmodAddons.removeGroup(root, user, GmodAddons.groups(GmodAddons.list(root)).get(0), true);
        // With item 2 gone, removing the last group leaves no add-ons.
        assertTrue(GmodAddons.list(root).isEmpty());
    }

    @Test
    public void localAddonsConflictsBuiltinsAndTheJoinCache() throws Exception {
        File addons = new File(root, "garrysmod/addons");
        // Local add-ons: a loose archive, a folder "tools" that also exists in addons_disabled,
        // and a folder "core" carrying the builtin marker.
        write(new File(addons, "bikes.gma"), gma("Bikes", "Bob", "lua/b.lua", "x"));
        write(new File(addons, "tools/lua/t.lua"), bytes("t"));
        write(new File(root, "garrysmod/addons_disabled/tools/lua/t.lua"), bytes("t"));
        write(new File(addons, "core/" + GmodAddons.BUILTIN_MARKER), new byte[0]);
        List<GmodAddons.Addon> local = GmodAddons.listLocal(root);
        // Titles come from the archive's own title and from folder names, sorted.
        assertEquals(Arrays.asList("Bikes", "core", "tools"),
                Arrays.asList(local.get(0).title(), local.get(1).title(), local.get(2).title()));
        assertEquals(GmodAddons.Kind.LOCAL_GMA, local.get(0).kind);
        assertEquals("bikes.gma", local.get(0).id);
        assertTrue(local.get(1).builtin);
        assertTrue(local.get(2).conflict);
        // Builtin and conflicting add-ons are refused with an IOException, and their folders stay
        // in addons.
        for (GmodAddons.Addon refused : Arrays.asList(local.get(1), local.get(2))) {
            try {
                GmodAddons.setEnabled(root, user, refused, false);
                fail("changed " + refused.id);
            } catch (IOException expected) {
                assertTrue(new File(addons, refused.id).isDirectory());
            }
        }
        // Removing the conflicting add-on deletes its disabled copy too.
        GmodAddons.remove(root, user, local.get(2));
        assertFalse(new File(root, "garrysmod/addons_disabled/tools").exists());

        write(new File(root, GmodAddons.JOIN_CACHE + "/77/content_1.gma"), new byte[300]);
        // The size counts file bytes under the cache, nested folders included. Clearing leaves the
        // cache folder itself, but empty.
        assertEquals(300, GmodAddons.joinCacheSize(root));
        GmodAddons.clearJoinCache(root);
        assertEquals(0, GmodAddons.joinCacheSize(root));
        assertArrayEquals(new String[0], new File(root, GmodAddons.JOIN_CACHE).list());
    }
}
