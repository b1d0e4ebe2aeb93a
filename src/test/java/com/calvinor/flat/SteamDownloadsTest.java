/*
 * Calls SteamDownloads and SteamWorkshop directly, with a SteamSession reading a Steam tree that
 * is written into a temporary folder named by the steam.standin property. Each test writes the
 * accounts, app depots or Workshop files it needs and opens a session with a password or
 * anonymously. It then checks what lands on disk: the game payload, a saved Workshop queue or an
 * installed addon. The last test runs SteamWorkshop.unpack with a byte budget and a progress
 * callback to show that extraction stops near the limit.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SteamDownloads against the stand-in Steam: a game depot, a collection's queue, an item installed. */
@RunWith(RobolectricTestRunner.class)
public class SteamDownloadsTest {
    /**
     * The queue is saved under this token, and loading it with any other token, such as probe
     * below, gives null.
     */
    private static final String TOKEN = "5e0c7d1a-2b3c-4d5e-8f90-a1b2c3d4e5f6";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private File steam;

    @Before
    public void standIn() throws IOException {
        steam = temp.newFolder("steam");
        System.setProperty("steam.standin", steam.getPath());
        // App 4000 exists with no depots until a test writes them.
        new File(steam, "apps/4000").mkdirs();
    }

    @After
    public void tearDown() {
        System.clearProperty("steam.standin");
    }

    /**
     * Creates parent folders first so callers can pass nested paths; the screen tests use this
     * too.
     */
    static File write(File root, String path, byte[] bytes) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private SteamDownloads downloads(SteamSession session) {
        // The progress callback ignores every update.
        return new SteamDownloads(session, (message, done, total) -> {});
    }

    /** The depot's files that the profile needs go into the payload; another language's depot and other folders stay out. */
    @Test
    public void gameDepotIsFetchedIntoThePayload() throws Exception {
        write(steam, "accounts/alice", bytes("secret"));
        write(steam, "apps/4000/4001/garrysmod/gameinfo.txt", bytes("\"GameInfo\" {}"));
        write(steam, "apps/4000/4001/bin/engine.dll", bytes("MZ"));
        write(steam, "apps/4000/4002/garrysmod/resource/german.txt", bytes("de"));
        // The .language file marks depot 4002 as German, so a download for english leaves it out.
        write(steam, "apps/4000/4002.language", bytes("german"));
        File payload = new File(temp.getRoot(), "payload");
        try (SteamSession session = new SteamSession()) {
            session.login("alice", "secret", null, true, null, status -> {});
            // The list returned for this download must be empty.
            assertEquals(new ArrayList<>(), downloads(session).game(GameContentProfile.GARRYSMOD, "english", payload,
                    temp.newFolder("original")));
        }
        assertArrayEquals(bytes("\"GameInfo\" {}"), Files.readAllBytes(new File(payload, "garrysmod/gameinfo.txt").toPath()));
        // The bin folder of depot 4001 is left out even though that depot is fetched.
        assertFalse(new File(payload, "bin").exists());
        assertFalse(new File(payload, "garrysmod/resource").exists());
    }

    /** Item 903 is private (no details): it stays in the queue but cannot be selected. */
    @Test
    public void collectionResolvesIntoAQueueKeptWithItsToken() throws Exception {
        write(steam, "workshop/900.json", bytes("{\"title\":\"Set\",\"consumer_appid\":4000,\"children\":[\"901\",\"902\",\"903\"]}"));
        // Only 901 and 902 have detail files, with sizes 10 and 20, while 903 has none.
        write(steam, "workshop/901.json", bytes("{\"title\":\"A\",\"consumer_appid\":4000,\"file_size\":10,\"hcontent_file\":5}"));
        write(steam, "workshop/902.json", bytes("{\"title\":\"B\",\"consumer_appid\":4000,\"file_size\":20,\"hcontent_file\":6}"));
        File queueFile = new File(temp.getRoot(), "queue.json");
        try (SteamSession session = new SteamSession()) {
            session.anonymous();
            WorkshopQueue queue = downloads(session).resolve(GameContentProfile.GARRYSMOD, 900, TOKEN, null);
            // MISSING selects the two downloadable entries, which summary reports after the
            // reload.
            queue.select(WorkshopQueue.Mode.MISSING);
            queue.save(queueFile);
        }
        assertNull(WorkshopQueue.load(queueFile, "probe"));
        WorkshopQueue loaded = WorkshopQueue.load(queueFile, TOKEN);
        assertEquals("Set", loaded.name());
        // Entries keep the collection's child order.
        assertEquals(Arrays.asList(901L, 902L, 903L), Arrays.asList(loaded.entries.get(0).id, loaded.entries.get(1).id, loaded.entries.get(2).id));
        assertEquals(2, loaded.summary().selected);
        assertFalse(loaded.get(903).downloadable());
    }

    @Test
    public void itemWithAGmaAndAMapIsDownloadedAndInstalled() throws Exception {
        write(steam, "workshop/777.json", bytes("{\"title\":\"Race\",\"consumer_appid\":4000,\"time_updated\":1700,\"tags\":[\"Map\"]}"));
        write(steam, "workshop/777/race.gma", GmodAddonsTest.gma("Race", "Ann", "lua/autorun/r.lua", "print(1)"));
        write(steam, "workshop/777/gm_race.bsp", bytes("VBSP race"));
        File root = temp.newFolder("content");
        SteamDownloads.WorkshopItem item;
        try (SteamSession session = new SteamSession()) {
            session.anonymous();
            // keepPacked(false) makes the .gma unpack, and the JSON array names collection 900,
            // Set, which becomes the addon's group.
            item = downloads(session).keepPacked(false).item(GameContentProfile.GARRYSMOD, session.workshop(4000, 777),
                    temp.newFolder("stage"), new JSONArray().put(new JSONObject().put("id", "900").put("title", "Set")));
        }
        GmodAddons.install(root, item);
        // The install records time_updated 1700 as the first value stored for item 777.
        assertEquals(1700L, GmodAddons.installed(root).get(777L)[0]);
        GmodAddons.Addon addon = GmodAddons.list(root).get(0);
        assertEquals("Race", addon.title());
        assertEquals("Ann", addon.author());
        assertEquals("Set", GmodAddons.groups(GmodAddons.list(root)).get(0).name());
        File folder = new File(root, "garrysmod/addons/777");
        assertTrue(new File(folder, "lua/autorun/r.lua").isFile());
        assertTrue(new File(folder, "maps/gm_race.bsp").isFile());
    }

    /** A ZIP in an item is extracted within the unpack budget: it stops at the limit, not after writing everything. */
    @Test
    public void zipInAnItemStopsAtTheBudgetWhileItExtracts() throws Exception {
        File raw = temp.newFolder("raw");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(raw, "pack.zip")))) {
            zip.putNextEntry(new ZipEntry("materials/big.vtf"));
            // One entry of 8 MiB of zeros, eight times the 1 MiB budget set below.
            zip.write(new byte[8 << 20]);
        }
        long[] extracted = {0};
        // The callback adds up every byte count it receives.
        SteamWorkshop workshop = new SteamWorkshop(GameContentProfile.GARRYSMOD, bytes -> extracted[0] += bytes)
                .limit(1 << 20);
        assertEquals("创意工坊归档过大",
                assertThrows(IOException.class, () -> workshop.unpack(raw, temp.newFolder("out"))).getMessage());
        // Allows 64 KiB past the 1 MiB budget, 1,114,112 bytes in all, which is far below the 8
        // MiB the entry holds.
        assertTrue(extracted[0] + " bytes", extracted[0] <= (1 << 20) + (64 << 10));
    }
}
