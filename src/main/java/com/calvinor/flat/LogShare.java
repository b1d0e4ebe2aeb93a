package com.calvinor.flat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Builds a share bundle and opens the system chooser. Packaging captures
 * logcat and a GPU probe, so that work happens off the UI thread while a
 * small progress dialog is shown.
 */
final class LogShare {

    private static final String TAG = "GDroid";

    static final long GL_TIMEOUT_MS = 5_000;
    static final long LOGCAT_TIMEOUT_MS = 15_000;
    /** Keep the newest three share zips / 24 h. */
    static final int SHARE_KEEP_FILES = 3;
    static final long SHARE_KEEP_MS = 24L * 60 * 60 * 1000;

    private LogShare() {}

    /**
     * Collect logs + report for {@code focus} (may be null) and open the share
     * sheet. {@code onCollected} runs on the UI thread once the bundle is built,
     * before the chooser opens.
     */
    public static void share(Activity activity, Skin skin, File focus,
                             Runnable onCollected) {
        Context app = activity.getApplicationContext();
        Handler ui = new Handler(Looper.getMainLooper());
        LinearLayout v = new LinearLayout(activity);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setPadding(skin.dp(24), skin.dp(12), skin.dp(24), skin.dp(8));
        v.addView(skin.text("正在收集游戏日志、崩溃报告和设备信息。"
                        + "在你选择应用之前不会发送任何内容。",
                13.5f, 0xFF8D99A3));
        ProgressBar bar = skin.progress();
        bar.setIndeterminate(true);
        LinearLayout.LayoutParams barLp = skin.below(14);
        barLp.height = skin.dp(3);
        v.addView(bar, barLp);
        // The dialog cannot be cancelled, so it stays up until the worker posts its result back.
        final AlertDialog working = new AlertDialog.Builder(activity)
                .setTitle("分享日志").setView(v).setCancelable(false).show();

        CrashReporter.EXECUTOR.execute(() -> {
            Exception error = null;
            File zip = null;
            long crashEpoch = 0;
            try {
                zip = build(app, focus);
                // This is looked up after build(), which records process exits first, so exits
                // found during this export count. The epoch stays 0 when there is no crash.
                DiagnosticReports.Report newest = DiagnosticReports.newestCrash(
                        DiagnosticReports.list(CrashReporter.dir(app)));
                if (newest != null) crashEpoch = newest.epochMs;
            } catch (Exception e) { error = e; Log.e(TAG, "分享日志", e); }
            final Exception failure = error;
            final File result = zip;
            final long reportEpochMs = crashEpoch;
            ui.post(() -> {
                // dismiss() can throw once the window is gone. The finishing check then skips
                // toasts and the chooser for a dead activity.
                try { working.dismiss(); } catch (Exception ignore) {}
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (failure != null || result == null) {
                    Toast.makeText(activity, "无法收集日志："
                            + (failure == null ? "?" : failure.getMessage()),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The banner is marked seen only after a bundle was built.
                CrashReporter.markBannerSeen(app, reportEpochMs);
                if (onCollected != null) onCollected.run();
                open(activity, result);
            });
        });
    }

    private static void open(Activity activity, File zip) {
        Uri uri = DiagnosticsProvider.uriFor(activity, zip);
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name)
                        + " 日志 " + CrashReporter.appVersion())
                .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name)
                        + " " + CrashReporter.appVersion() + " on "
                        + CrashReporter.device())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Read permission is granted on the send intent, its ClipData and the chooser. With
        // ClipData set, the grant carries through the chooser to the app the user picks.
        send.setClipData(ClipData.newRawUri(zip.getName(), uri));
        Intent chooser = Intent.createChooser(send, "分享日志");
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // If no activity can handle the chooser, the failure is shown as a toast instead of
        // crashing.
        try {
            activity.startActivity(chooser);
        } catch (Exception e) {
            Toast.makeText(activity, "没有应用可以分享日志：" + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Build the zip in the FileProvider cache and return it (blocking). */
    public static File build(Context app, File focus) throws IOException {
        // Record process exits before packaging anything.
        File dir = CrashReporter.dir(app);
        // A failed exit scan is only logged, and packaging continues. Pruning runs after it, so
        // newly recorded exits take part.
        try { CrashReporter.recordExits(app); }
        catch (Exception e) { Log.w(TAG, "退出扫描", e); }
        DiagnosticReports.prune(dir, 5, 4194304L, 3,
                System.currentTimeMillis());

        LogBundle.Input in = new LogBundle.Input();
        in.diagDir = dir;
        in.focus = focus;
        // The GL probe runs before the device report, which includes its output.
        String glReport;
        // Each source catches Throwable and substitutes an error text, so one failing probe still
        // yields a bundle that explains what went wrong.
        try { glReport = GlProbe.report(GL_TIMEOUT_MS); }
        catch (Throwable t) { glReport = "GL 探测失败：" + t + "\n"; }
        try { in.report = DeviceReport.build(app, glReport); }
        catch (Throwable t) { in.report = "报告失败：" + t + "\n\n" + glReport; }
        try { in.exitInfo = CrashReporter.exitHistory(app); }
        catch (Throwable t) { in.exitInfo = "退出历史失败：" + t + "\n"; }
        captureLogcat(in);

        File outDir = DiagnosticsProvider.shareDir(app);
        if (!outDir.isDirectory() && !outDir.mkdirs())
            throw new IOException("无法创建 " + outDir);
        // Keep only the newest few share zips.
        cleanShareDir(outDir, System.currentTimeMillis());

        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                .format(new Date());
        File zip = new File(outDir, "gdroid-logs-" + stamp + ".zip");
        // Write to a .part file and rename, so a failed write never leaves a
        // truncated .zip behind.
        File partial = new File(outDir, zip.getName() + ".part");
        // If writing throws, the exception propagates and the .part file stays behind. Later
        // cleanShareDir passes count it and delete it like any other file.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(partial))) {
            LogBundle.write(in, out);
        }
        // renameTo reports failure only through its return value.
        if (!partial.renameTo(zip)) throw new IOException("无法写入 " + zip);
        return zip;
    }

    /** Drop share zips beyond the retention budget, newest first by mtime. */
    public static void cleanShareDir(File outDir, long nowMs) {
        File[] all = outDir.listFiles();
        if (all == null) return;
        // Files are sorted newest first. Indices 0 and 1 survive if they are under 24 h old. With
        // five files, indices 2 to 4 are deleted, which leaves three once the new zip lands.
        // delete() results are ignored.
        Arrays.sort(all, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        // One slot is left for the zip about to be written.
        for (int i = 0; i < all.length; i++)
            if (i >= SHARE_KEEP_FILES - 1 || nowMs - all[i].lastModified() > SHARE_KEEP_MS)
                all[i].delete();
    }

    private static void captureLogcat(LogBundle.Input in) {
        // The zip keeps at most LOGCAT_CAP of the tail; stream the process
        // straight into that bounded buffer instead of holding the whole log.
        LogBundle.TailBuffer out = new LogBundle.TailBuffer((int) LogBundle.LOGCAT_CAP);
        Process proc = null;
        try {
            // Newest 20k lines; the ring buffer keeps the tail anyway.
            proc = new ProcessBuilder("logcat", "-d", "-v", "threadtime",
                    "-t", "20000").redirectErrorStream(true).start();
            InputStream fromProc = proc.getInputStream();
            // The reader runs on its own thread so waitFor can enforce the timeout while output is
            // still flowing. As a daemon, it does not keep the process alive at exit.
            Thread pump = new Thread(() -> {
                byte[] chunk = new byte[64 * 1024];
                int n;
                try {
                    // The loop ends at end of stream, or with an exception once destroyForcibly
                    // closes the pipe.
                    while ((n = fromProc.read(chunk)) > 0)
                        synchronized (out) { out.write(chunk, 0, n); }
                } catch (IOException ignore) {
                    // The stream closes when the process is destroyed.
                }
            }, "GDroid-logcat");
            pump.setDaemon(true);
            pump.start();
            // On timeout, the output captured so far is kept and labelled as partial.
            if (!proc.waitFor(LOGCAT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                in.logcatError = "在 " + LOGCAT_TIMEOUT_MS + " 毫秒后超时；"
                        + "部分输出";
                proc.destroyForcibly();
            }
            // The join is bounded, so the pump may outlive it. That is why the snapshot below
            // takes the same lock as its writes.
            pump.join(2_000);
        } catch (Exception e) {
            // An exception replaces any timeout message. Whatever the pump captured is still
            // collected below.
            in.logcatError = e.toString();
            if (proc != null) proc.destroyForcibly();
        }
        synchronized (out) {
            in.logcat = out.tail();
            in.logcatOmitted = out.omitted();
        }
    }
}
