/*
 * Tests sign-in, depot downloads, Workshop lookups, the saved-account store, chunked file transfer
 * and depot selection against a folder of accounts, app files and Workshop items that the
 * steam.standin system property points to. Each test starts from the folder built in standIn, and
 * a session is always opened in try-with-resources so it closes even when an assertion fails.
 * Password sign-ins go through signIn, which also saves the refresh token in SteamCredentialStore,
 * so later token log-ons in the same test can read it back. Errors are checked by their exact
 * message through refused.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import in.dragonbra.javasteam.enums.EDepotFileFlag;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient.PublishedFileDetails;
import in.dragonbra.javasteam.steam.authentication.AuthPollResult;
import in.dragonbra.javasteam.steam.authentication.IAuthenticator;
import in.dragonbra.javasteam.steam.handlers.steamuser.LogOnDetails;
import in.dragonbra.javasteam.types.ChunkData;
import in.dragonbra.javasteam.types.FileData;
import in.dragonbra.javasteam.types.KeyValue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signing in, fetching depots and Workshop details against a stand-in Steam folder (-Dsteam.standin). */
@RunWith(RobolectricTestRunner.class)
public class SteamSessionTest {
    /**
     * Gives each test a fresh temporary directory, so account and app files written by one test
     * never reach another.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private File steam;
    private Application app;

    @Before
    public void standIn() throws IOException {
        // Robolectric supplies a new Application per test, and SteamCredentialStore and the shared
        // preferences are read through it.
        app = RuntimeEnvironment.getApplication();
        // Every path passed to write is resolved under this folder, so accounts/, apps/ and
        // workshop/ all hang off it.
        steam = temp.newFolder("steam");
        // A plain password account with no Steam Guard file.
        write("accounts/alice", "secret");
        write("accounts/bob", "hunter2");
        // The .guard file gives this account a Steam Guard code, so its sign-in needs an
        // IAuthenticator that answers device-code requests.
        write("accounts/bob.guard", "K7P2Q");
        // Set last, after the folder is filled, so a session opened in a test sees the complete
        // tree.
        System.setProperty("steam.standin", steam.getPath());
    }

    @After
    public void tearDown() {
        // Cleared so a later test class is not pointed at a deleted temporary folder.
        System.clearProperty("steam.standin");
    }

    private File write(String path, byte[] bytes) throws IOException {
        File file = new File(steam, path);
        // Creates intermediate directories such as apps/4000/4001/garrysmod, so callers can write
        // deep paths in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private File write(String path, String text) throws IOException {
        return write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers each Steam Guard request with the next code, noting whether it was told the last was wrong. */
    private static IAuthenticator codes(List<Boolean> told, String... codes) {
        return new IAuthenticator() {
            @Override public CompletableFuture<String> getDeviceCode(boolean previousCodeWasIncorrect) {
                told.add(previousCodeWasIncorrect);
                // told.size() is read after the add, so the first request takes codes[0] and the
                // second codes[1]; once told grows past codes.length the index stays at the last
                // entry, so the final code is repeated.
                return CompletableFuture.completedFuture(codes[Math.min(told.size(), codes.length) - 1]);
            }
            @Override public CompletableFuture<String> getEmailCode(String email, boolean previousCodeWasIncorrect) {
                // Failing here shows that the sign-in asked for a device code and never for an
                // e-mail code.
                throw new AssertionError("no e-mail codes here");
            }
            @Override public CompletableFuture<Boolean> acceptDeviceConfirmation() {
                // Returning false means a confirmation on the device is never accepted, so the
                // session has to fall back to a typed code.
                return CompletableFuture.completedFuture(false);
            }
        };
    }

    /** Signs in with a password as the download service does, keeping the refresh token it gets. */
    private String signIn(String user, String password, IAuthenticator guard) throws Exception {
        try (SteamSession session = new SteamSession()) {
            // The third argument is the saved token, null here, which makes this a password
            // sign-in.
            AuthPollResult result = session.login(user, password, null, true, guard, status -> {});
            // A SteamID is only expected once the client is logged on, so a non-null value shows
            // the sign-in finished.
            assertNotNull(session.client.getSteamID());
            new SteamCredentialStore(app).save(result.getAccountName(), result.getRefreshToken());
            return result.getRefreshToken();
        }
    }

    private static void refused(String message, Call call) {
        // fail throws AssertionError, which is an Error and not an Exception, so a call that
        // succeeds escapes the catch and fails the test rather than being compared as a message.
        try {
            call.run();
            fail("accepted: " + message);
        } catch (Exception e) {
            // The whole message must match, so a change in the wording of any user-facing error
            // breaks these tests.
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, so calls such as signIn can be passed as
     * lambdas.
     */
    interface Call {
        void run() throws Exception;
    }

    @Test
    public void passwordAndSteamGuardSignInsKeepATokenThatLogsOnLater() throws Exception {
        List<Boolean> told = new ArrayList<>();
        String alice = signIn("alice", "secret", null);
        // The second code has a leading space and the sign-in still succeeds on it, so the session
        // is expected to trim the typed code before sending it.
        String bob = signIn("bob", "hunter2", codes(told, "WRONG", " K7P2Q"));
        // The first request says no earlier code was wrong, and the second says the WRONG code was
        // refused.
        assertEquals(Arrays.asList(false, true), told);
        // The token issued to the guarded account is recorded in its .tokens file in the folder,
        // which is what lets a later token log-on succeed.
        assertTrue(Files.readAllLines(new File(steam, "accounts/bob.tokens").toPath()).contains(bob));
        SteamCredentialStore store = new SteamCredentialStore(app);
        assertEquals("bob", store.username());
        // Saving the second account leaves no token for the first, so the store keeps only the
        // latest account.
        assertNull("one account is kept", store.token("alice"));
        // The first account uses the token signIn returned, the second the one read back from the
        // store, so both the raw token and the stored one are shown to log on.
        for (String[] saved : new String[][]{{"alice", alice}, {"bob", store.token("bob")}}) {
            try (SteamSession session = new SteamSession()) {
                // With a token and an empty password, login returns null instead of a poll result,
                // yet the client still ends up with a SteamID.
                assertNull(session.login(saved[0], "", saved[1], true, null, status -> {}));
                assertNotNull(session.client.getSteamID());
            }
        }
    }

    @Test
    public void wrongPasswordCodeOrTokenIsRefusedWithItsMessage() {
        refused("Steam 账号名称或密码错误。", () -> signIn("alice", "guess", null));
        List<Boolean> told = new ArrayList<>();
        // The told list ends with three entries, so the session gives up after three wrong codes
        // and the fourth, correct code is never asked for.
        refused("Steam Guard 验证码错误。请重新登录。", () -> signIn("bob", "hunter2", codes(told, "1", "2", "3", "K7P2Q")));
        assertEquals(Arrays.asList(false, true, true), told);
        refused("已保存的 Steam 登录已失效。请输入密码重新登录。", () -> {
            try (SteamSession session = new SteamSession()) {
                // A token that was never issued for the account is refused with the expired-login
                // message, not the wrong-password one.
                session.login("alice", "", "stolen", true, null, status -> {});
            }
        });
        // With no folder property the session has nothing to reach, and the sign-in fails with the
        // connection message.
        System.clearProperty("steam.standin");
        refused("无法连接 Steam。请检查网络后重试。", () -> signIn("alice", "secret", null));
    }

    @Test
    public void depotIsFetchedThroughTheSessionAndInstalledUnderTheContentRoot() throws Exception {
        // 1 MiB plus 4096 bytes, so the archive is larger than 1 MiB; the fixed seed keeps its
        // content the same on every run.
        byte[] pack = new byte[(1 << 20) + 4096];
        new Random(7).nextBytes(pack);
        write("apps/4000/4001/garrysmod/garrysmod_dir.vpk", pack);
        // Expected total is 1,048,576 + 4,096 + 13 = 1,052,685 bytes: the 13 bytes are
        // gameinfo.txt's text, and default.cfg adds nothing because it is empty.
        long size = pack.length + write("apps/4000/4001/garrysmod/gameinfo.txt", "\"GameInfo\" {}").length();
        write("apps/4000/4001/garrysmod/cfg/default.cfg", "");
        signIn("alice", "secret", null);
        SteamCredentialStore store = new SteamCredentialStore(app);
        // shared_content is turned off in the storage preferences before the install, which then
        // places the game under Storage.root(app)/content.
        app.getSharedPreferences("storage", 0).edit().putBoolean("shared_content", false).commit();
        File payload = temp.newFolder("payload");
        List<Long> reported = new ArrayList<>();
        try (SteamSession session = new SteamSession(); SteamTransfer transfer = new SteamTransfer()) {
            // The saved token from the store is used, so the depot is fetched over a token log-on
            // rather than a password one.
            session.login("alice", "", store.token("alice"), true, null, status -> {});
            // Arguments are the app, the depot and 0; the Workshop test passes an item's
            // hcontent_file in the last place instead.
            SteamSession.Depot depot = session.depot(4000, 4001, 0);
            List<SteamTransfer.Request> requests = new ArrayList<>();
            for (FileData file : session.manifest(depot).getFiles()) {
                // Directory entries in the manifest have no bytes to fetch, so only the three real
                // files become requests.
                if (file.getFlags().contains(EDepotFileFlag.Directory)) continue;
                // Each request fetches its chunks through the same logged-on session and depot.
                requests.add(new SteamTransfer.Request(file.getFileName(), file, chunk -> session.chunk(depot, chunk)));
            }
            assertEquals(3, requests.size());
            transfer.download(payload, requests, (bytes, path) -> reported.add(bytes));
        }
        // The progress callback reports byte counts, and their sum must equal every file's size,
        // so no byte is counted twice or skipped.
        assertEquals(size, reported.stream().mapToLong(Long::longValue).sum());
        SteamInstallBridge.install(app, payload, "garrysmod", "token-1");
        File game = new File(Storage.root(app), "content/garrysmod");
        assertArrayEquals(pack, Files.readAllBytes(new File(game, "garrysmod_dir.vpk").toPath()));
        assertTrue(new File(game, "cfg/default.cfg").isFile());
        // Once the install has run, no install is left pending.
        assertFalse(SteamInstallBridge.pending(app));
    }

    @Test
    public void anonymousUsersGetWorkshopItemsOfTheGameButNoGameDepot() throws Exception {
        write("apps/4000/4001/garrysmod/gameinfo.txt", "x");
        write("workshop/501.json", "{\"title\":\"Map\",\"consumer_appid\":4000,\"tags\":[\"map\"],\"children\":[\"502\"]}");
        write("workshop/501/gm_test.bsp", "BSP");
        // This item belongs to app 220, so a lookup for app 4000 must refuse it.
        write("workshop/777.json", "{\"title\":\"Other game\",\"consumer_appid\":220}");
        try (SteamSession session = new SteamSession()) {
            // Anonymous log-on needs no account, yet Workshop items and their content can still be
            // fetched.
            session.anonymous();
            PublishedFileDetails item = session.workshop(4000, 501);
            assertEquals("Map", item.getTitle());
            // The file size comes from the item's folder, whose only file holds the 3 bytes "BSP".
            assertEquals(3, item.getFileSize());
            assertEquals("map", item.getTags(0).getTag());
            // Child 502 is listed even though it has no JSON of its own; a direct lookup of it is
            // refused further down.
            assertEquals(502, item.getChildren(0).getPublishedfileid());
            List<FileData> files = session.manifest(session.depot(4000, 4000, item.getHcontentFile())).getFiles();
            assertEquals("gm_test.bsp", files.get(0).getFileName());
            // The batch yields two entries for two ids, including the missing 502.
            assertEquals(2, session.workshopBatch(4000, Arrays.asList(501L, 502L)).size());
            refused("创意工坊项目 502 不存在或不可用", () -> session.workshop(4000, 502));
            refused("创意工坊项目 777 不属于此游戏", () -> session.workshop(4000, 777));
            // The game's own depot is refused to an anonymous session with access denied.
            refused("Steam 拒绝访问仓库 4001（access denied）", () -> session.depot(4000, 4001, 0));
        }
    }

    @Test
    public void identityProviderHandsTheSavedAccountToTheGame() throws Exception {
        // Before anything is saved there is no identity to hand over.
        assertNull(SteamIdentityProvider.savedIdentity(app));
        new SteamCredentialStore(app).save("alice", "refresh-9");
        LogOnDetails saved = SteamIdentityProvider.savedIdentity(app);
        assertEquals("alice", saved.getUsername());
        // The saved refresh token is passed to the game as the access token of the log-on details.
        assertEquals("refresh-9", saved.getAccessToken());
        new SteamCredentialStore(app).clear();
        assertNull(SteamIdentityProvider.savedIdentity(app));
        assertFalse(new SteamCredentialStore(app).hasSavedSession());
    }

    private static byte[] sha1(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(bytes);
    }

    @Test
    public void transferKeepsCompleteFilesAndRefusesBadChunksAndManifests() throws Exception {
        // a is 11 bytes and b is 6, so whole is 17 bytes with b starting at offset 11.
        byte[] a = "first chunk".getBytes(StandardCharsets.UTF_8), b = "second".getBytes(StandardCharsets.UTF_8);
        byte[] whole = new byte[a.length + b.length];
        System.arraycopy(a, 0, whole, 0, a.length);
        System.arraycopy(b, 0, whole, a.length, b.length);
        // Each chunk carries the SHA-1 of its own bytes, its offset and its length, so a transfer
        // can check a fetched chunk and know where to write it.
        ChunkData first = new ChunkData(sha1(a), 0, a.length), second = new ChunkData(sha1(b), a.length, b.length);
        // The chunks are listed second first, so the file comes out right only if chunks are
        // placed by offset and not by list order.
        FileData file = new FileData("d/f.bin", EnumSet.noneOf(EDepotFileFlag.class), whole.length,
                Arrays.asList(second, first), sha1(whole));
        File out = temp.newFolder("out");
        try (SteamTransfer transfer = new SteamTransfer()) {
            // The fetcher answers by identity: the first chunk object gets a, any other gets b.
            transfer.download(out, List.of(new SteamTransfer.Request("d/f.bin", file, c -> c == first ? a : b)), (n, p) -> {});
            assertArrayEquals(whole, Files.readAllBytes(new File(out, "d/f.bin").toPath()));
            // The file on disk already matches the manifest, so the transfer must skip it; a fetch
            // would throw and fail the test.
            transfer.download(out, List.of(new SteamTransfer.Request("d/f.bin", file, c -> {
                throw new AssertionError("a complete file was fetched again");
            })), (n, p) -> {});
            // Here the fetcher swaps the bytes, so each chunk's SHA-1 check fails and the message
            // names the file.
            refused("Steam 数据块校验失败：d/g.bin", () -> transfer.download(out,
                    List.of(new SteamTransfer.Request("d/g.bin", file, c -> c == first ? b : a)), (n, p) -> {}));
        }
        // Only f.bin is left in d, so the failed download of g.bin leaves no partial file behind.
        assertEquals(Arrays.asList("f.bin"), Arrays.asList(new File(out, "d").list()));
        // The only chunk starts at offset 11 while the file is 17 bytes long, so bytes 0 to 10 are
        // covered by no chunk and validate refuses the entry.
        FileData gap = new FileData("gap", EnumSet.noneOf(EDepotFileFlag.class), whole.length, List.of(second), sha1(whole));
        refused("Steam 清单中的文件无效：gap", () -> SteamTransfer.validate(gap));
    }

    private static KeyValue node(String name, String value, KeyValue... children) {
        KeyValue node = new KeyValue(name, value);
        node.getChildren().addAll(Arrays.asList(children));
        return node;
    }

    @Test
    public void catalogPicksDepotsAndPathsTheProfileNeeds() throws Exception {
        // A depot with config/language set matches only that language.
        KeyValue german = node("4002", null, node("config", null, node("language", "german")));
        assertTrue(SteamCatalog.depotMatches(german, "german"));
        assertFalse(SteamCatalog.depotMatches(german, "english"));
        // A depot without a language config matches English.
        assertTrue(SteamCatalog.depotMatches(node("4001", null), "english"));

        // A depot that points to app 220 through depotfromapp.
        KeyValue fromHalfLife2 = node("221", null, node("depotfromapp", "220"));
        // Such a depot is not wanted for the Garry's Mod profile but is for Portal, while a depot
        // without depotfromapp is wanted.
        assertFalse(SteamCatalog.proxyWanted(GameContentProfile.GARRYSMOD, fromHalfLife2));
        assertTrue(SteamCatalog.proxyWanted(GameContentProfile.PORTAL, fromHalfLife2));
        assertTrue(SteamCatalog.proxyWanted(GameContentProfile.GARRYSMOD, node("4001", null)));

        List<ContentComponent> needed = Arrays.asList(ContentComponent.GARRYSMOD, ContentComponent.PLATFORM);
        // Backslashes become slashes and GarrysMod becomes lower case, giving a path under the
        // needed components.
        assertEquals("garrysmod/maps/gm_flat.bsp", SteamCatalog.gamePath(needed, "GarrysMod\\maps\\gm_flat.bsp"));
        // A path outside every needed component yields null, so such a file is skipped rather than
        // refused.
        assertNull(SteamCatalog.gamePath(needed, "bin/engine.dll"));
        // A path that climbs out with .. is refused outright.
        refused("无效的 Steam 内容路径", () -> SteamCatalog.gamePath(needed, "garrysmod/../../etc"));

        File original = temp.newFolder("original");
        Files.write(new File(temp.newFolder("original", "hl2"), "hl2_misc_dir.vpk").toPath(), new byte[]{1});
        // A numbered hl2_misc archive counts as provided once the matching hl2_misc_dir.vpk exists
        // under hl2 in the given folder.
        assertTrue(SteamCatalog.providedByHalfLife2(original, "sourceengine/hl2_misc_003.vpk"));
        assertFalse(SteamCatalog.providedByHalfLife2(original, "sourceengine/hl2_textures_dir.vpk"));
        // The same file name under garrysmod does not count, so only sourceengine paths are
        // matched against the hl2 folder.
        assertFalse(SteamCatalog.providedByHalfLife2(original, "garrysmod/hl2_misc_dir.vpk"));
    }
}
