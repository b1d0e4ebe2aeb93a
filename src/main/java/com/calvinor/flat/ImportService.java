/*
 * Runs one game-content import at a time as a foreground service. It moves files from the picked
 * folder when it can and otherwise copies them through the document tree. onStartCommand starts a
 * worker thread that holds the storage lock and a partial wake lock, and importContent drives the
 * work. progress and status write the latest text, percent and error flag to the "import"
 * preferences and refresh the notification. Cancellation is a flag set by the Pause action, a
 * service timeout or destruction, and the worker checks it from its progress callbacks and stops
 * at the next report.
 */
package com.calvinor.flat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;

// 前台服务：在后台线程中移动或复制游戏文件到共享目录。
public final class ImportService extends Service {
    private static final String CHANNEL = "content_import";
    private static final int NOTICE = 620;
    /**
     * Static, so a second start is ignored while a worker runs, even from a new service instance
     * in the same process. Only the worker's finally block clears it.
     */
    static volatile boolean running;
    /**
     * Written on the main thread and read by the worker through checkCancel.
     */
    private volatile boolean cancelled;
    /**
     * The last percent reported; status writes it with every message, so an error keeps the
     * percent reached before it.
     */
    private int percent;
    private PowerManager.WakeLock wake;
    /** The id of the latest start command, for the worker's stopSelf. */
    private int lastStart;
    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "游戏导入", NotificationManager.IMPORTANCE_LOW));
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStart = startId;
        // A null intent means there is nothing to import, so the service just stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if ("cancel".equals(intent.getAction())) {
            // Only raises the flag; the worker notices it at its next progress callback and fails
            // with the pause message.
            cancelled = true;
            return START_NOT_STICKY;
        }
        if (running) return START_NOT_STICKY;
        running = true;
        cancelled = false;
        percent = 0;
        status("正在检查核心游戏文件…", false);
        startForeground(NOTICE, notification("正在准备游戏导入…", 0));
        wake = getSystemService(PowerManager.class).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "GDroid:Import");
        // Capped at six hours so the lock expires even if the worker's finally block is never
        // reached.
        wake.acquire(6L * 60 * 60 * 1000);
        final Uri tree = intent.getData();
        final String activeProfile = intent.getStringExtra("profile");
        new Thread(() -> {
            // try-with-resources releases the storage lock before the catch and finally blocks
            // run.
            try (Storage.Lease ignored = Storage.lock(this)) {
                if (tree == null) throw new IOException("未选择任何内容文件夹");
                final GameContentProfile found = activeProfile == null ? null : GameContentProfile.forId(activeProfile);
                final GameContentProfile profile = found == null ? GameContentProfile.DEFAULT : found;
                importContent(tree, intent.getBooleanExtra("copy", false), profile);
                status("导入完成。游戏已就绪。", false);
            } catch (Exception importFailure) {
                // Falls back to toString when an exception has no message, so the stored status is
                // never null.
                status(importFailure.getMessage() == null
                        ? importFailure.toString() : importFailure.getMessage(), true);
            } finally {
                // Runs on success, failure and cancel, so a new import can start and the wake lock
                // and notification end with the worker. It runs on the main thread, as starts do,
                // so no new import starts between the flag and the cleanup, and a start that came
                // after the last one seen keeps the service.
                new Handler(Looper.getMainLooper()).post(() -> {
                    running = false;
                    if (wake != null && wake.isHeld()) wake.release();
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf(lastStart);
                });
            }
        }, "GDroid-content-import").start();
        return START_NOT_STICKY;
    }
    @Override
    public void onTimeout(int startId, int fgsType) {
        cancelled = true;
        stopSelf();
    }
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
    /**
     * Called only from progress callbacks with a value below 100, so a finishing report is never
     * turned into a failure.
     */
    private void checkCancel() throws IOException {
        if (cancelled) throw new IOException("导入已暂停。选择同一父文件夹以继续。");
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    private Notification notification(String text, int progress) {
        final PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, LauncherActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        // Request code 1 keeps this PendingIntent distinct from the open intent. It sends the
        // cancel action back to onStartCommand.
        final PendingIntent pause = PendingIntent.getService(this, 1,
                new Intent(this, ImportService.class).setAction("cancel"),
                PendingIntent.FLAG_IMMUTABLE);
        // A negative progress shows an indeterminate bar with value 0.
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("正在导入 Source 游戏").setContentText(text)
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
                .setProgress(100, Math.max(0, progress), progress < 0)
                .addAction(new Notification.Action.Builder(null, "Pause", pause).build())
                .build();
    }
    private void status(String text, boolean failed) {
        // The failed argument is stored under "error"; callers pass true only when the import
        // failed.
        getSharedPreferences("import", MODE_PRIVATE).edit()
                .putString("status", text).putBoolean("error", failed)
                .putInt("progress", percent).apply();
    }
    private void progress(String text, int currentPercent) {
        percent = currentPercent;
        status(text, false);
        // Below API 33 no runtime permission is needed to post notifications; from 33 on, the
        // notification updates only when POST_NOTIFICATIONS is granted, while preferences are
        // always written.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            getSystemService(NotificationManager.class).notify(NOTICE,
                    notification(text, percent));
        }
    }
    /**
     * Imports into the profile's install folder under the shared destination. A move is tried
     * unless copying is forced, the tree cannot be resolved to a local folder, or a staging folder
     * exists; a MoveUnavailable from the mover also falls back to copying. Both paths scale 0-100
     * progress to 0-90, so 50 becomes 45, and negative copy progress becomes -1.
     */
    private void importContent(Uri tree, boolean forceCopy,
                               GameContentProfile profile) throws IOException {
        if (!LocalFolder.hasAccess(this))
            throw new IOException("请允许文件访问，然后重新选择游戏文件夹。");
        final File target = LocalFolder.destination(this);
        final String subdirectory = GameFolder.installFolder(profile);
        final File install;
        if (subdirectory == null) {
            install = target;
        } else {
            install = new File(target, subdirectory);
            Storage.mkdir(install);
        }
        File source = null;
        boolean copy = forceCopy;
        if (!copy) {
            try {
                source = LocalFolder.resolve(this, tree);
            } catch (IOException unavailable) {
                copy = true;
            }
        }
        // An existing staging folder means an earlier copy was left in place, so the import
        // continues as a copy even when a move would work.
        if (CopyImporter.staging(install).exists()) copy = true;
        if (!copy) {
            try {
                MoveImporter.move(source, install, profile, (message, value) -> {
                    if (value < 100) checkCancel();
                    progress(message, value * 90 / 100);
                });
            } catch (MoveImporter.MoveUnavailable unavailable) {
                copy = true;
            }
        }
        if (copy) {
            new CopyImporter(profile, new DocumentSource(getContentResolver(), tree),
                    (message, value) -> {
                        if (value < 100) checkCancel();
                        progress(message, value < 0 ? -1 : value * 90 / 100);
                    }).copy(install);
        }
        final SharedPreferences storage = getSharedPreferences("storage", MODE_PRIVATE);
        // commit is synchronous, so a failed save is caught here and reported instead of leaving
        // the new location unrecorded.
        if (!storage.edit().putBoolean("shared_content", true)
                .remove("custom_content_" + profile.id).commit()) {
            throw new IOException("文件已导入，但 Android 无法保存新位置。请选择相同的源文件夹以完成。");
        }
        if (Storage.ready(this, profile)) {
            progress("即将完成 · 正在移除旧的应用副本…", 95);
            // 清理旧的应用内副本和暂存目录。
            final File oldContent = new File(Storage.root(this), "content");
            // Old folders are deleted only when their marker file is present.
            if (new File(oldContent, ".complete").isFile())
                Storage.delete(oldContent);
            final File staging = new File(Storage.root(this), "import.pending");
            if (new File(staging, ".origin").isFile())
                Storage.delete(staging);
            progress("导入完成。游戏文件已就绪。", 100);
            return;
        }
        String diagnosis = "";
        try {
            // Reached only when the content is not ready. If the check throws, its message is
            // added to the final error.
            GameFolder.check(profile, Storage.content(this, profile));
        } catch (IOException incomplete) {
            diagnosis = incomplete.getMessage() + "\n";
        }
        throw new IOException("导入已完成，但游戏仍不完整。" + diagnosis
                + "请选择包含完整游戏的文件夹。");
    }
}
