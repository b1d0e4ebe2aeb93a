/*
 * Checks that a downloaded update APK may replace the running app, then stages it in a platform
 * PackageInstaller session. install runs the steps in order. First, requireIdle confirms that no
 * import, game download, other service of this package or :game process is active. Next,
 * UpdateDownload.verify checks the file against the candidate. Then verify compares package name,
 * ABI metadata, debuggable flag, signer digests and version code with the installed app. Finally,
 * the APK is written into the session and committed. The session id and the manager's token go
 * into the status broadcast URI for UpdateInstallReceiver. Any exception after the session exists
 * and before commit abandons it and clears the manager's record.
 */
package com.calvinor.flat;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class UpdateInstaller {
    /**
     * Action carried by the commit-status broadcast, which targets UpdateInstallReceiver
     * explicitly.
     */
    static final String ACTION = "com.calvinor.flat.UPDATE_INSTALL_STATUS";

    public UpdateInstaller() {}

    public static void requireIdle(Context context) throws IOException {
        if (ImportService.running || SteamDownloadService.active()
            || SteamDownloadService.activationPending(context)
            || SteamDownloadService.discarding()) {
            throw new IOException("安装更新前，请完成或取消游戏下载与内容导入。");
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> apps =
            manager == null ? null : manager.getRunningAppProcesses();
        // Without the process list the :game check below cannot run, so a null list blocks the
        // install rather than letting it pass.
        if (apps == null) {
            throw new IOException("无法检查游戏是否正在运行。请重新打开启动器并重试。");
        }
        List<ActivityManager.RunningServiceInfo> services =
            manager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            // Any running service of this package other than UpdateDownloadService blocks the
            // install.
            for (ActivityManager.RunningServiceInfo service : services) {
                if (service.service != null
                    && context.getPackageName().equals(service.service.getPackageName())
                    && !UpdateDownloadService.class.getName().equals(service.service.getClassName())) {
                    throw new IOException("安装更新前，请完成其他下载与内容导入。");
                }
            }
        }
        for (ActivityManager.RunningAppProcessInfo app : apps) {
            // The current process is skipped by pid. Any other process with this uid whose name
            // ends in :game counts as a running game.
            if (app.uid == android.os.Process.myUid() && app.pid != android.os.Process.myPid()
                && app.processName.endsWith(":game")) {
                throw new IOException("退出正在运行的游戏并在安装更新前完成内容导入。");
            }
        }
    }

    public static void verify(Context context, File file, UpdateRelease.Candidate candidate) throws IOException {
        // SigningInfo and getLongVersionCode exist only from API 28. Older releases use the
        // deprecated signatures array and the int versionCode instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            verifyLegacy(context, file, candidate);
            return;
        }
        PackageManager packages = context.getPackageManager();
        try {
            PackageInfo installed = packages.getPackageInfo(
                context.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);
            PackageInfo archive = packages.getPackageArchiveInfo(
                file.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES
                    | PackageManager.GET_META_DATA);
            if (archive == null || archive.applicationInfo == null
                || archive.signingInfo == null || installed.signingInfo == null) {
                throw new IOException("无法读取已签名的更新 APK。");
            }
            BaseBundle metadata = archive.applicationInfo.metaData;
            // A missing metadata bundle or key yields an empty ABI. That can never equal
            // arm64-v8a, so requireIdentity rejects such an APK.
            String abi = metadata == null ? "" : metadata.getString("com.calvinor.UPDATE_ABI", "");
            requireIdentity(context.getPackageName(), "arm64-v8a",
                installed.getLongVersionCode(), candidate,
                archive.packageName, abi,
                archive.getLongVersionCode(),
                (archive.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0,
                signatures(installed.signingInfo.getApkContentsSigners()),
                signatures(archive.signingInfo.getApkContentsSigners()));
        } catch (PackageManager.NameNotFoundException error) {
            // Only getPackageInfo for this app's own package throws this, so it means the
            // installed identity could not be read.
            throw new IOException("无法校验已安装应用的身份。", error);
        }
    }

    @SuppressWarnings("deprecation")
    private static void verifyLegacy(Context context, File file, UpdateRelease.Candidate candidate)
        throws IOException {
        PackageManager packages = context.getPackageManager();
        try {
            PackageInfo installed =
                packages.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            PackageInfo archive = packages.getPackageArchiveInfo(
                file.getAbsolutePath(),
                PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
            if (archive == null || archive.applicationInfo == null
                || archive.signatures == null || installed.signatures == null) {
                throw new IOException("无法读取已签名的更新 APK。");
            }
            BaseBundle metadata = archive.applicationInfo.metaData;
            String abi = metadata == null ? "" : metadata.getString("com.calvinor.UPDATE_ABI", "");
            requireIdentity(context.getPackageName(), "arm64-v8a",
                installed.versionCode, candidate, archive.packageName, abi, archive.versionCode,
                (archive.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0,
                signatures(installed.signatures), signatures(archive.signatures));
        } catch (PackageManager.NameNotFoundException error) {
            throw new IOException("无法校验已安装应用的身份。", error);
        }
    }

    public static void requireIdentity(String installedPackage, String installedAbi,
        long installedVersion, UpdateRelease.Candidate candidate,
        String archivePackage, String archiveAbi, long archiveVersion,
        boolean debuggable, Set<String> installedSigners, Set<String> archiveSigners)
        throws IOException {
        // The archive must have the installed package name. The fixed installed ABI arm64-v8a must
        // equal both the archive's metadata ABI and the candidate's ABI. Debuggable builds are
        // always refused.
        if (!installedPackage.equals(archivePackage)
            || !installedAbi.equals(archiveAbi)
            || !installedAbi.equals(candidate.abi) || debuggable) {
            throw new IOException("此 APK 不是你已安装应用变体的发布版本。");
        }
        // An empty installed set is refused so that two empty sets cannot match. Otherwise the
        // sets must be equal, so an APK with an extra or a missing signer fails.
        if (installedSigners.isEmpty()
            || !installedSigners.equals(archiveSigners)) {
            throw new IOException("更新签名证书与此安装不匹配。请保留已安装的应用，"
                + "不要卸载它以规避此错误。");
        }
        // Equal versions also fail: installed 42 and archive 42 throws NotNewer, a distinct
        // IOException subclass carrying the release tag.
        if (archiveVersion <= installedVersion) throw new NotNewer(candidate.tag);
    }

    /**
     * Null input yields an empty set, and duplicate signatures collapse to one digest.
     */
    private static Set<String> signatures(Signature[] signatures) {
        Set<String> digests = new HashSet<>();
        if (signatures == null) return digests;
        for (Signature signature : signatures) {
            digests.add(UpdateDownload.digest(signature.toByteArray()));
        }
        return digests;
    }

    public static void install(Context context, UpdateManager manager, File file,
        UpdateRelease.Candidate candidate) throws IOException {
        // Idleness is checked here and again just before commit, because a download, import or
        // game can start while the APK is being copied.
        requireIdle(context);
        // A file that fails the check is deleted, so the next attempt must download it again.
        if (!UpdateDownload.verify(file, candidate, manager::isCanceled)) {
            UpdateDownload.remove(file);
            throw new IOException("已保存的更新未通过校验。请重新下载。");
        }
        verify(context, file, candidate);
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            throw new IOException("请允许 GDroid 安装更新，然后重试。");
        }
        // The whole APK is copied into the session, so the file's volume must have candidate.size
        // plus UpdateDownload.HEADROOM bytes free.
        if (file.getParentFile().getUsableSpace() < candidate.size + UpdateDownload.HEADROOM) {
            throw new IOException("暂存安装所需存储空间不足。");
        }

        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        params.setSize(candidate.size);
        params.setInstallReason(PackageManager.INSTALL_REASON_USER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31, the platform prompts the user before installing.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }

        int id = installer.createSession(params);
        boolean committed = false;
        try {
            // The returned token and the session id are later placed in the status URI, so the
            // receiver can match the broadcast to this session.
            String token = manager.recordSession(id);
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (FileInputStream in = new FileInputStream(file)) {
                    // The APK is written as base.apk from offset 0 with its declared size. fsync
                    // makes the bytes durable before commit.
                    try (OutputStream out = session.openWrite("base.apk", 0, candidate.size)) {
                        byte[] buffer = new byte[128 * 1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            // Cancellation is checked once per 128 KiB chunk. It leaves through an
                            // exception, so the finally block abandons the session.
                            UpdateDownload.checkCanceled(manager::isCanceled);
                            out.write(buffer, 0, read);
                        }
                        session.fsync(out);
                    }
                }
                UpdateDownload.checkCanceled(manager::isCanceled);
                requireIdle(context);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                // The installer adds status extras to the broadcast intent, which needs a mutable
                // PendingIntent from API 31. The request code id keeps each session's
                // PendingIntent separate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
                android.content.IntentSender status = PendingIntent.getBroadcast(
                    context, id,
                    new Intent(context, UpdateInstallReceiver.class).setAction(ACTION)
                        .setData(Uri.parse("gdroid-update://install/"
                            + id + "/" + token)),
                    flags)
                    .getIntentSender();
                session.commit(status);
                // Set only after commit returns, so a throwing commit still abandons the session.
                committed = true;
            }
        } finally {
            if (!committed) {
                // A RuntimeException from abandoning is ignored, so clearSession still runs and
                // the original exception propagates.
                try { installer.abandonSession(id); } catch (RuntimeException ignored) {}
                manager.clearSession();
            }
        }
    }

    /**
     * Thrown when the archive's version code is not greater than the installed one; the message
     * names the release tag.
     */
    public static final class NotNewer extends IOException {
        public NotNewer(String tag) {
            super("GDroid " + tag + " 在 GitHub 上不比此构建更新。未做任何更改。");
        }
    }
}
