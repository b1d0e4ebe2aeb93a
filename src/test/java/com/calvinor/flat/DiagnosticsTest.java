/*
 * Tests the diagnostics pieces: the crash handler CrashReporter installs, DiagnosticReports'
 * listing, grouping and pruning, LogBundle's zip contents, LogShare handing a zip to a share
 * chooser through DiagnosticsProvider, and CrashBanner's visibility. Each test writes files
 * straight into CrashReporter.dir, named by kind and epoch milliseconds, and lets the code under
 * test find them there. await polls with real sleeps while idling the main looper, because the
 * share and banner work finishes on other threads and posts back.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Tests write here directly through write, so only the file names decide how each report is
     * classified.
     */
    private final File dir = CrashReporter.dir(app);

    private File write(String name, String text) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time. Sleeping between idles gives background threads time to
        // post their results to the main looper.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Returns entry names in zip order, which lets the share test check that report.txt comes
     * first.
     */
    private static List<String> entries(InputStream in) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) names.add(entry.getName());
        }
        return names;
    }

    /**
     * A depth-first search that returns the first Button whose text matches exactly, or null when
     * none does.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void shareLogsOffersAZipThroughTheProvider() throws Exception {
        // The crash is one second old and the session five seconds older; both are expected inside
        // the shared zip.
        long crash = System.currentTimeMillis() - 1000;
        write("java-crash-" + crash + ".txt", "boom");
        write("session-" + (crash - 5000) + ".log", "session");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] collected = {false};
        // The callback flag proves the collection step ran. Sharing also moves the banner's seen
        // mark up to at least the crash time.
        LogShare.share(activity, Skin.of(activity, null), null, () -> collected[0] = true);
        // Sharing completes off the main thread, so the test waits until an activity start has
        // been recorded.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(collected[0]);
        assertTrue(CrashReporter.bannerSeen(app) >= crash);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent. The send intent needs the read grant so the
        // receiving app can open the content URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // Reading back through the content resolver goes through the provider, which shows that
        // the URI resolves to the zip.
        List<String> names = entries(app.getContentResolver().openInputStream(uri));
        assertEquals("report.txt", names.get(0));
        assertTrue(names.contains("logcat.txt"));
        assertTrue(names.contains("java-crash-" + crash + ".txt"));
        assertTrue(names.contains("session-" + (crash - 5000) + ".log"));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            ZipInputStream zip = new ZipInputStream(in);
            zip.getNextEntry();
            String report = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            // The first entry, report.txt, has to contain the app version and a GL section.
            assertTrue(report, report.contains(CrashReporter.appVersion()) && report.contains("GL"));
        }
    }

    @Test
    public void providerServesOnlyShareFilesReadOnly() throws Exception {
        // Only files under shareDir are served. secret.txt in the diagnostics folder must stay
        // unreachable through the provider.
        File share = DiagnosticsProvider.shareDir(app);
        share.mkdirs();
        File zip = new File(share, "gdroid-logs-1.zip");
        Files.write(zip.toPath(), new byte[] {1});
        write("secret.txt", "x");
        Uri uri = DiagnosticsProvider.uriFor(app, zip);
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals(1, in.read());
        }
        // Opening for write must fail, either by refusal or by not finding the file.
        try {
            app.getContentResolver().openOutputStream(uri);
            fail("writable");
        } catch (SecurityException | FileNotFoundException expected) {
        }
        // Three URIs must all give FileNotFoundException: one whose path climbs out with "..", one
        // with an extra segment below the zip, and one naming a file that does not exist.
        String escape = "../files/diagnostics/secret.txt";
        for (Uri bad : new Uri[] {
                uri.buildUpon().path(null).appendPath(escape).build(),
                uri.buildUpon().appendPath("x").build(),
                uri.buildUpon().path("missing.zip").build()}) {
            try {
                app.getContentResolver().openInputStream(bad).close();
                fail(bad.toString());
            } catch (FileNotFoundException expected) {
            }
        }
    }

    @Test
    public void bannerShowsTheNewestUnseenCrashUntilDismissed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CrashBanner banner = new CrashBanner(activity);
        // view builds the banner's host layout. A refresh with no crash files leaves it gone.
        LinearLayout host = (LinearLayout) banner.view(Skin.of(activity, null));
        banner.refresh();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, host.getVisibility());

        long crash = System.currentTimeMillis() + 60_000;
        // The exit at crash, with its tombstone, is newer than the Java crash at crash - 1. The
        // banner should therefore show it, titled as a native crash.
        write("java-crash-" + (crash - 1) + ".txt", "older");
        write("exit-" + crash + ".txt", "exit");
        write("exit-" + crash + ".tombstone.pb", "pb");
        banner.refresh();
        await(() -> host.getVisibility() == View.VISIBLE);
        TextView title = (TextView) ((ViewGroup) host.getChildAt(0)).getChildAt(0);
        assertTrue(title.getText().toString().startsWith(DiagnosticReports.Kind.NATIVE_CRASH.title));

        // Dismiss hides the banner at once and records crash as seen. A later refresh finds
        // nothing newer, and the sleep and idle give it time to finish before visibility is
        // checked.
        button(host, "Dismiss").performClick();
        assertEquals(View.GONE, host.getVisibility());
        assertTrue(CrashReporter.bannerSeen(app) >= crash);
        banner.refresh();
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, host.getVisibility());
        banner.stop();
    }

    @Test
    public void javaCrashesAreWrittenThenHandedOn() throws Exception {
        // The app already installed CrashReporter at startup, since the default handler is one of
        // its classes.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(CrashReporter.class.getName()));
        // On a device the runtime's own handler is always there to hand on to; stand one in here.
        Thread.UncaughtExceptionHandler started = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.set(error));
        java.lang.reflect.Field installed = CrashReporter.class.getDeclaredField("installed");
        installed.setAccessible(true);
        installed.set(null, false);
        try {
            CrashReporter.install(app);
            Thread crashing = new Thread(() -> { throw new IllegalStateException("kaput"); }, "worker");
            crashing.start();
            crashing.join();
        } finally {
            // The startup handler is restored in finally so later code keeps it even if the thread
            // part fails.
            Thread.setDefaultUncaughtExceptionHandler(started);
        }
        assertEquals("kaput", handedOn.get().getMessage());
        DiagnosticReports.Report report = DiagnosticReports.newestCrash(DiagnosticReports.list(dir));
        assertEquals(DiagnosticReports.Kind.JAVA_CRASH, report.kind);
        String text = new String(Files.readAllBytes(report.file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("worker") && text.contains("kaput"));
    }

    @Test
    public void reportsAreClassifiedGroupedAndPruned() throws Exception {
        long now = System.currentTimeMillis();
        // Of these 14 files, list returns ten: the four exit files, the shader file and the five
        // sessions. The .part file, gl_info.txt, the clean-exit marker and notes.txt are left out.
        write("exit-100.txt", "a");
        write("exit-100-7.txt", "b");
        write("exit-200.txt", "c");
        write("exit-200.tombstone.pb", "d");
        write("shader-150-water.txt", "e");
        write("java-crash-300.txt.part", "f");
        write("gl_info.txt", "g");
        write("clean-exit-42", "250");
        write("notes.txt", "h");
        for (int i = 0; i < 5; i++) write("session-" + (10 + i) + ".log", "0123456789");

        List<DiagnosticReports.Report> all = DiagnosticReports.list(dir);
        assertEquals(10, all.size());
        // Newest first: exit-200 with its tombstone counts as a native crash, and its two files
        // form one group. Asking for the newest native crash therefore yields both files.
        assertEquals(DiagnosticReports.Kind.NATIVE_CRASH, all.get(0).kind);
        assertEquals(2, DiagnosticReports.sameGroup(all, all.get(0)).size());
        assertEquals(2, DiagnosticReports.newest(all, DiagnosticReports.Kind.NATIVE_CRASH, 1).size());
        assertEquals(1, DiagnosticReports.newest(all, DiagnosticReports.Kind.EXIT, 1).size());
        // The shader file is listed, yet parse alone gives null for it.
        assertNull(DiagnosticReports.parse(new File(dir, "shader-150-water.txt")));
        // The marker's text, 250, is read as the value for id 42.
        assertEquals(250L, (long) DiagnosticReports.cleanExitMarkers(dir).get(42));
        // Only a crash strictly newer than the seen mark counts: seen 199 gives the report at 200,
        // seen 200 gives none.
        assertEquals(200L, DiagnosticReports.bannerReport(all, 199).epochMs);
        assertNull(DiagnosticReports.bannerReport(all, 200));

        // With these limits, the exit-200 group, the shader file, exit-100-7 and the two newest
        // sessions remain. exit-100 and sessions 10 to 12 are deleted, and the survivors come back
        // newest first.
        DiagnosticReports.prune(dir, 1, 25, 3, now);
        List<String> left = new ArrayList<>();
        for (DiagnosticReports.Report report : DiagnosticReports.list(dir)) left.add(report.file.getName());
        assertEquals(List.of("exit-200.tombstone.pb", "exit-200.txt", "shader-150-water.txt",
                "exit-100-7.txt", "session-14.log", "session-13.log"), left);
        assertTrue(new File(dir, "clean-exit-42").isFile());
        // The fresh marker survived the first prune; backdated by eight days, it is removed by the
        // next one.
        new File(dir, "clean-exit-42").setLastModified(now - 8L * 24 * 60 * 60 * 1000);
        DiagnosticReports.prune(dir, 1, 25, 3, now);
        assertFalse(new File(dir, "clean-exit-42").exists());
    }

    @Test
    public void bundleHoldsTheFocusGroupOnceAndShadersLast() throws Exception {
        for (int i = 0; i < 5; i++) write("java-crash-" + (100 + i) + ".txt", "crash " + i);
        File shader = write("shader-150-water.txt", "e");
        LogBundle.Input in = new LogBundle.Input();
        in.diagDir = dir;
        in.focus = new File(dir, "java-crash-100.txt");
        // With crash 100 as the focus, the bundle holds crashes 104, 103 and 102 plus the focus,
        // but leaves 101 out. The shader goes last under shaders/. With the shader as the focus,
        // it still appears only once.
        List<String> names = LogBundle.write(in, new java.io.ByteArrayOutputStream());
        assertEquals(List.of("report.txt", "logcat.txt", "java-crash-104.txt", "java-crash-103.txt",
                "java-crash-102.txt", "java-crash-100.txt", "shaders/shader-150-water.txt"), names);
        in.focus = shader;
        names = LogBundle.write(in, new java.io.ByteArrayOutputStream());
        assertEquals(1, names.stream().filter(n -> n.endsWith("water.txt")).count());
    }
}
