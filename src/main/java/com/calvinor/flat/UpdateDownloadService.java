/*
 * Goes foreground as soon as it is started, then runs the update manager's download on one worker
 * thread, updating the notification with the byte count and whether it is verifying. The static
 * `running` flag keeps a repeated start from launching a second thread. When the worker ends,
 * either way, it clears the flag, removes the notification and stops the service. A foreground
 * timeout cancels the download through the manager.
 */
package com.calvinor.flat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;

// 前台服务：在后台线程中下载并校验更新 APK。
public final class UpdateDownloadService extends Service {
    private static final String CHANNEL = "updates";
    private static final int NOTICE = 621;
    private static volatile boolean running;

    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "更新", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTICE, notification("正在下载更新…", 0, 0));
        // While a worker runs, a further start only refreshes the notification and returns.
        if (running) return START_NOT_STICKY;
        running = true;
        UpdateManager manager = UpdateManager.get(this);
        new Thread(() -> {
            try {
                // The candidate's size is read once and serves as the total for the progress bar.
                long size = manager.snapshot().candidate.size;
                manager.runDownload((bytes, verifying) -> getSystemService(NotificationManager.class).notify(NOTICE,
                        notification(verifying ? "正在校验更新…" : "正在下载更新…", bytes, size)));
            } catch (IOException | RuntimeException failed) {
                // The manager keeps the failure for the screens.
            } finally {
                running = false;
                // Runs after success and failure alike, so the flag is always reset and the
                // service ends.
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            }
        }, "GDroid-update-download").start();
        return START_NOT_STICKY;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        UpdateManager.get(this).cancel();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification notification(String text, long bytes, long size) {
        // Tapping the notification opens the update settings screen.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, UpdateSettingsActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // For example, 30 MiB of 120 MiB gives 25. A size of zero or less shows an indeterminate
        // bar instead.
        int percent = size <= 0 ? 0 : (int) (bytes * 100 / size);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("GDroid 更新").setContentText(text)
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
                .setProgress(100, percent, size <= 0)
                .build();
    }
}
