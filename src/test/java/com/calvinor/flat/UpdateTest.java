/*
 * Tests the update job from check to install: UpdateManager fetches release JSON,
 * UpdateDownloadService downloads the APK from an HTTP server on loopback while the release URL
 * stays on the repository, the file is checked against its SHA-256 digest, and UpdateInstaller
 * commits it to PackageInstaller. The server records each Range header and can pace or hold its
 * output, so progress, cancel and resume can be seen. UpdateManager is a singleton that restart
 * rebuilds to act like a new process; its fetch and connections hooks are set on each new
 * instance. Install statuses are sent to UpdateInstallReceiver by the test, and the tests assert
 * on the Chinese status text shown to the user.
 */
package com.calvinor.flat;

import static com.calvinor.flat.CustomButtonsTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

/** The update job: check, download through the service from a loopback server, verify, install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * 300,000 bytes, so the server sends the body in ten 30,000-byte pieces.
     */
    private static final byte[] APK = new byte[300_000];
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    /**
     * Written on the server's thread and read by the test, hence a thread-safe list; a request
     * without a Range header is recorded as "null".
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server's thread reads it for each request while the test may swap in
     * other bytes.
     */
    private volatile byte[] served = APK;
    /** When set, the server sends the first 90 000 bytes and waits on it before the rest. */
    private volatile CountDownLatch hold;
    /** Milliseconds the server waits after each 30 000 bytes. */
    private volatile int pace;
    private HttpServer server;
    private UpdateManager manager;

    static {
        // A fixed seed gives the same APK bytes and so the same digest and file name on every run.
        new Random(11).nextBytes(APK);
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which the connection hook later reads from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/apk", this::serve);
        server.start();
        // Needs the server started first, since the connection hook reads the server's port.
        restart();
    }

    /** A new UpdateManager, as a new process of the app has. */
    private void restart() throws Exception {
        forget(UpdateManager.class);
        manager = UpdateManager.get(app);
        // Every check sees release v0.1.31 unless a test sets its own fetch.
        manager.fetch = () -> release("v0.1.31");
        // The candidate's URL stays on github.com; its bytes come from the loopback server.
        manager.connections = (url, headers) -> {
            // Fails if the manager asks for any URL outside the release's download folder.
            assertTrue(url, url.startsWith(UpdateRelease.REPOSITORY + "/releases/download/v0.1.31/"));
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/apk").openConnection();
            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(20_000);
            // Copies the manager's headers, such as Range, onto the loopback connection so a
            // resumed download reaches the server.
            headers.forEach(connection::setRequestProperty);
            return connection;
        };
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        // Static state that one test sets; clearing it keeps the next test from seeing an import
        // in progress.
        ImportService.running = false;
        // Keeps the manager built for this test's application from reaching the next one.
        forget(UpdateManager.class);
    }

    /** Clears a class's static {@code instance}, which outlives the test's application. */
    private static void forget(Class<?> type) throws Exception {
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(String.valueOf(range));
        byte[] body = served;
        // Takes N out of "bytes=N-": six characters of prefix and the trailing dash are dropped,
        // so "bytes=90000-" gives 90000.
        int at = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
        if (range != null)
            exchange.getResponseHeaders().add("Content-Range",
                    "bytes " + at + "-" + (body.length - 1) + "/" + body.length);
        // The length sent is only what remains: 210,000 bytes when resuming at 90000.
        exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - at);
        try (OutputStream out = exchange.getResponseBody()) {
            while (at < body.length) {
                // The last piece is shorter when the body is not a multiple of 30,000 bytes.
                int piece = Math.min(30_000, body.length - at);
                out.write(body, at, piece);
                out.flush();
                at += piece;
                // Read once into a local, since the test may clear hold while this loop runs.
                CountDownLatch wait = hold;
                // 90,000 is the end of the third piece, so a held download stops with exactly that
                // many bytes delivered.
                if (wait != null && at == 90_000) wait.await(20, TimeUnit.SECONDS);
                // A pace of 0 sleeps for no time, so the body is sent without delay.
                Thread.sleep(pace);
            }
        } catch (InterruptedException | IOException closed) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }

    private static String release(String tag) throws IOException {
        // The tag without its leading v names the asset, giving an APK name for 0.1.31.
        String name = "GDroid-" + tag.substring(1) + ".apk";
        try {
            // Size and sha256 digest are those of the real APK, so a download is accepted only
            // when its bytes match APK.
            JSONObject asset = new JSONObject().put("name", name).put("size", APK.length)
                    .put("digest", "sha256:" + UpdateDownload.digest(APK))
                    .put("browser_download_url", UpdateRelease.REPOSITORY + "/releases/download/" + tag + "/" + name);
            return new JSONObject().put("draft", false).put("prerelease", false).put("tag_name", tag)
                    .put("body", "Fixes.").put("assets", new JSONArray().put(asset)).toString();
        } catch (JSONException e) {
            // Wrapped so callers such as the fetch hook only need to handle IOException.
            throw new IOException(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
            // The fake clock keeps up with the real one, so time-based code sees time pass.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    private void awaitState(UpdateManager.State state) throws InterruptedException {
        // Read through snapshot, since the state changes on the download thread.
        await(() -> manager.snapshot().state == state);
        // The listeners hear of the change through the main looper.
        ShadowLooper.idleMainLooper();
    }

    private void check(UpdateManager.State expected) throws InterruptedException {
        manager.check();
        awaitState(expected);
    }

    /** Runs the service that UpdateManager.download started, as the system would. */
    private ServiceController<UpdateDownloadService> runService() {
        // download only asks for the service to start; Robolectric records the intent, and the
        // test must start the service from it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateDownloadService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(UpdateDownloadService.class, started).create().startCommand(0, 1);
    }

    private static void stopped(ServiceController<UpdateDownloadService> service) throws InterruptedException {
        await(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    private File apk() {
        // The downloaded APK is named by its digest, the same name the manager later looks for.
        return new File(manager.directory(), UpdateDownload.digest(APK) + ".apk");
    }

    private static SigningInfo signedBy(String key) {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {new Signature(key.getBytes())});
        return info;
    }

    /**
     * What the platform reads from the installed app and the downloaded APK. The installer shadow
     * reports a commit with a bare broadcast, where the platform sends a status; the test sends
     * the statuses to the receiver itself.
     */
    private void installable(long archiveVersion) {
        PackageInfo installed = packages.getInternalMutablePackageInfo(app.getPackageName());
        // The installed app and the archive are signed with the same key, so only the version code
        // decides whether the APK counts as newer.
        installed.signingInfo = signedBy("release");
        installed.setLongVersionCode(74);
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.setLongVersionCode(archiveVersion);
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.metaData = new Bundle();
        // The archive declares arm64-v8a in the ABI metadata.
        archive.applicationInfo.metaData.putString(UpdateRelease.ABI_METADATA, "arm64-v8a");
        archive.signingInfo = signedBy("release");
        packages.setPackageArchiveInfo(apk().getAbsolutePath(), archive);
        packages.setCanRequestPackageInstalls(true);
        // Removes receivers left by earlier steps, so the broadcasts seen next come from the
        // install under test.
        shadowOf(app).clearRegisteredReceivers();
    }

    /** An update already downloaded and found by a check. */
    private void ready() throws Exception {
        manager.directory().mkdirs();
        Files.write(apk().toPath(), APK);
        // The APK with the right name and digest is already in place, so the check goes straight
        // to READY with no download.
        check(UpdateManager.State.READY);
    }

    /** The status broadcast of the session committed to the receiver. */
    private Intent committed() throws InterruptedException {
        await(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        Intent committed = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(UpdateInstaller.ACTION, committed.getAction());
        assertEquals(UpdateInstallReceiver.class.getName(), committed.getComponent().getClassName());
        return committed;
    }

    private void deliver(String data, int status, Intent extras) {
        // The data URI names the session, so the receiver can tell its own session from others.
        new UpdateInstallReceiver().onReceive(app, new Intent(UpdateInstaller.ACTION, Uri.parse(data))
                .putExtras(extras).putExtra(PackageInstaller.EXTRA_STATUS, status));
    }

    private String status() {
        return UpdateSettingsActivity.status(app, manager.snapshot()).toString();
    }

    @Test
    public void theScreenChecksDownloadsAndInstallsAnUpdate() throws Exception {
        Activity screen = Robolectric.buildActivity(UpdateSettingsActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        withText(root, "检查更新").performClick();
        awaitState(UpdateManager.State.AVAILABLE);
        withText(root, "GDroid v0.1.31 可用。");
        List<Long> heard = new CopyOnWriteArrayList<>();
        manager.listen(() -> heard.add(manager.snapshot().downloaded));
        // 100 ms after each of the ten pieces stretches the download to about a second, so the
        // listener sees sizes between 0 and the full length.
        pace = 100;
        withText(root, "下载 v0.1.31").performClick();
        runService();
        awaitState(UpdateManager.State.READY);
        assertTrue(heard.toString(), heard.stream().anyMatch(bytes -> bytes > 0 && bytes < APK.length));
        // A single request without a Range header: a fresh download starts at byte 0.
        assertEquals(Arrays.asList("null"), ranges);
        assertTrue(Arrays.equals(APK, Files.readAllBytes(apk().toPath())));
        withText(root, "GDroid v0.1.31 已下载，可以安装。");

        // 75 is newer than the installed 74, so the install goes on to a session.
        installable(75);
        withText(root, "安装 v0.1.31").performClick();
        assertTrue(manager.installing());
        String data = committed().getDataString();
        List<String> parts = Uri.parse(data).getPathSegments();
        // The data path holds the session id and then a token, both of which the manager must
        // recognise as its own.
        assertTrue(manager.ownsSession(Integer.parseInt(parts.get(0)), parts.get(1)));
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action status carries the platform's confirmation intent, which the
        // receiver must start.
        deliver(data, PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, confirm));
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), shown.getAction());
        // The receiver is not an activity, so the started intent needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(manager.installing());
        deliver(data, PackageInstaller.STATUS_SUCCESS, new Intent());
        assertFalse(manager.installing());
        assertFalse(manager.ownsSession(Integer.parseInt(parts.get(0)), parts.get(1)));

        // Started again as the new version, the launcher drops the installed update and its APK.
        packages.getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.1.31";
        restart();
        assertNull(manager.snapshot().candidate);
        assertFalse(apk().exists());
    }

    @Test
    public void aCheckFindsAnUpdateOrNoneOrFailsAndRunsByItselfOnceADay() throws Exception {
        // Arrays let the fetch lambda change a count and the release it returns.
        int[] fetched = {0};
        String[] latest = {"v0.1.31"};
        manager.fetch = () -> {
            fetched[0]++;
            // A null tag makes the fetch throw as it would offline, with the host name as the
            // message.
            if (latest[0] == null) throw new UnknownHostException("api.github.com");
            return release(latest[0]);
        };
        manager.checkAutomatic();
        awaitState(UpdateManager.State.AVAILABLE);
        assertEquals("v0.1.31", manager.snapshot().candidate.tag);
        // announces(true, ...) holds for the found update.
        assertTrue(UpdateManager.announces(true, manager.snapshot()));
        // A second automatic check on the same day makes no fetch, so fetched stays at 1.
        manager.checkAutomatic();
        assertEquals(1, fetched[0]);

        latest[0] = "v0.1.30";
        // v0.1.30 is not newer, so the check ends UP_TO_DATE and clears the candidate.
        check(UpdateManager.State.UP_TO_DATE);
        assertNull(manager.snapshot().candidate);
        assertEquals("此版本已是最新。", status());

        latest[0] = null;
        check(UpdateManager.State.FAILED);
        // The status text names the error message, here the host that was not found.
        assertEquals("无法检查或下载更新：api.github.com", status());
    }

    @Test
    public void aDownloadWithABadDigestIsRemovedAndACanceledOneResumes() throws Exception {
        check(UpdateManager.State.AVAILABLE);
        byte[] corrupt = APK.clone();
        // One flipped bit at byte 1234 changes the SHA-256, while the length stays right.
        corrupt[1234] ^= 1;
        served = corrupt;
        manager.download();
        ServiceController<UpdateDownloadService> service = runService();
        awaitState(UpdateManager.State.FAILED);
        assertEquals("无法检查或下载更新：下载的 APK 未通过 SHA-256 校验。请重新下载。", status());
        // A download that fails the digest leaves no file in the directory, neither .part nor
        // .apk.
        assertEquals(0, manager.directory().list().length);
        stopped(service);

        served = APK;
        hold = new CountDownLatch(1);
        manager.download();
        service = runService();
        // The server holds after 90,000 bytes, so the cancel arrives with exactly that much
        // written.
        await(() -> manager.snapshot().downloaded == 90_000);
        manager.cancel();
        // Frees the server thread only after the cancel, so no more bytes arrive before the
        // download stops.
        hold.countDown();
        awaitState(UpdateManager.State.AVAILABLE);
        File part = new File(manager.directory(), UpdateDownload.digest(APK) + ".part");
        // A cancelled download keeps its .part file, so the next download can resume from it.
        assertEquals(90_000, part.length());
        stopped(service);

        hold = null;
        manager.download();
        runService();
        awaitState(UpdateManager.State.READY);
        // Two full requests for the bad and the cancelled download, then one that asks only for
        // the bytes from 90000 on.
        assertEquals(Arrays.asList("null", "null", "bytes=90000-"), ranges);
        assertTrue(Arrays.equals(APK, Files.readAllBytes(apk().toPath())));
        // Once the file is complete and checked, the .part file is replaced by the .apk.
        assertFalse(part.exists());
    }

    /** Installs and waits for the state to go to INSTALLING and back; returns the status shown. */
    private String refusal() throws InterruptedException {
        int[] heard = {0};
        UpdateManager.Listener listener = () -> heard[0]++;
        manager.listen(listener);
        manager.install();
        // Two notifications are expected: the change to INSTALLING and the change back after the
        // refusal.
        await(() -> heard[0] == 2);
        manager.unlisten(listener);
        return status();
    }

    @Test
    public void installIsRefusedWhileAnImportOrASteamDownloadRuns() throws Exception {
        ready();
        installable(75);
        String refused = "GDroid v0.1.31 已下载，可以安装。 安装更新前，请完成或取消游戏下载与内容导入。";
        // The install is refused while an import runs.
        ImportService.running = true;
        assertEquals(refused, refusal());
        ImportService.running = false;
        // A created Steam download service blocks the install for as long as it exists.
        ServiceController<SteamDownloadService> steam = Robolectric.buildService(SteamDownloadService.class).create();
        try {
            assertEquals(refused, refusal());
        } finally {
            steam.destroy();
        }
        // a Steam service that stopped without running anything blocks nothing any more
        assertFalse(SteamDownloadService.active());
        // Neither refusal opened an installer session or sent a status broadcast.
        assertTrue(app.getPackageManager().getPackageInstaller().getMySessions().isEmpty());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void anApkThatIsNotNewerLeavesTheAppUpToDate() throws Exception {
        ready();
        // 74 equals the installed version, so the APK is not newer.
        installable(74);
        manager.install();
        awaitState(UpdateManager.State.UP_TO_DATE);
        assertNull(manager.snapshot().candidate);
        assertFalse(apk().exists());
        assertTrue(app.getPackageManager().getPackageInstaller().getMySessions().isEmpty());
    }

    @Test
    public void anInstallEndsOnItsOwnStatusOrWhenTheInstallerLostIt() throws Exception {
        ready();
        installable(75);
        manager.install();
        String data = committed().getDataString();
        // Keeps the session id but replaces the token with 32 zeros, so the status looks like
        // another session's.
        String other = data.substring(0, data.lastIndexOf('/') + 1) + "0".repeat(32);
        // A status for the wrong token is ignored, and the install is still running.
        deliver(other, PackageInstaller.STATUS_SUCCESS, new Intent());
        assertTrue(manager.installing());
        deliver(data, PackageInstaller.STATUS_FAILURE_ABORTED,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "用户已取消"));
        assertFalse(manager.installing());
        await(() -> status().equals("GDroid v0.1.31 已下载，可以安装。 安装未完成：用户已取消"));

        // A session the installer no longer holds, whose status never came, blocks nothing after a restart.
        String token = manager.recordSession(4321);
        // A new manager finds session 4321 missing from the installer and drops it.
        restart();
        assertFalse(manager.installing());
        assertFalse(manager.ownsSession(4321, token));
    }

    @Test
    public void thePromptOffersADownloadedUpdateUntilLater() throws Exception {
        ready();
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        View prompt = new UpdatePrompt(launcher).view(Skin.of(launcher, null), null);
        // The prompt is shown for an update that is ready.
        assertEquals(View.VISIBLE, prompt.getVisibility());
        withText(prompt, "GDroid v0.1.31 已下载。现在安装吗？");
        // Tapping the later button hides the prompt.
        withText(prompt, "稍后").performClick();
        assertEquals(View.GONE, prompt.getVisibility());
        // A new prompt stays hidden too, so the later choice is remembered after the prompt is
        // gone.
        assertEquals(View.GONE, new UpdatePrompt(launcher).view(Skin.of(launcher, null), null).getVisibility());
    }
}
