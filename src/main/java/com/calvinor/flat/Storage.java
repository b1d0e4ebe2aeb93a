/*
 * Resolves where game content and per-game user data live on the device, and provides file helpers
 * for replacing that data without losing it. content() picks a folder in a fixed order: a custom
 * path from the "storage" preferences, then a scan of shared and volume folders through
 * GameFolder.locate, then private app storage. ready() then looks for marker or game files inside
 * that folder. Writes go through atomicBytes (temp file, sync, move) or publish (move the target
 * aside to ".previous", rename the candidate in, roll back on failure), and recover() undoes a
 * half-finished publish. restoreSaves unpacks a zip into a staging folder, checks every entry
 * through child(), writes a safety zip, then publishes save and cfg.
 */
package com.calvinor.flat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Stateless holder of static helpers; the public constructor creates an instance with nothing in
 * it.
 */
final class Storage {
    public Storage() {
    }

    /**
     * Uses the app-specific external folder, and falls back to internal storage when
     * getExternalFilesDir returns null because external storage is unavailable; in both cases the
     * folder is created before it is returned.
     */
    public static File root(Context context) throws IOException {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        mkdir(root);
        return root;
    }

    /**
     * Searches in three stages: the default srceng folder, then the relative folders in the order
     * listed, then the absolute paths; the first one that is an existing directory wins. If none
     * exists it returns the default path anyway, so callers cannot assume the result exists.
     */
    public static File sharedRoot() {
        File candidate = new File(Environment.getExternalStorageDirectory(), "srceng");
        if (candidate.isDirectory()) {
            return candidate;
        }
        for (String folder : new String[]{
                "Download/srceng",
                "$MuMu12Shared/srceng",
                "$MuMu12Shared",
                "$MuMuShared/srceng",
                "$MuMuShared",
                "MuMuPlayerShared/srceng",
                "MuMuPlayerShared"}) {
            candidate = new File(Environment.getExternalStorageDirectory(), folder);
            if (candidate.isDirectory()) {
                return candidate;
            }
        }
        for (String path : new String[]{
                "/storage/emulated/0/Download/srceng",
                "/sdcard/Download/srceng",
                "/sdcard/$MuMu12Shared/srceng",
                "/sdcard/$MuMu12Shared",
                "/sdcard/$MuMuShared/srceng",
                "/sdcard/$MuMuShared",
                "/mnt/shared/srceng",
                "/mnt/shared",
                "/sdcard/srceng"}) {
            candidate = new File(path);
            if (candidate.isDirectory()) {
                return candidate;
            }
        }
        return new File(Environment.getExternalStorageDirectory(), "srceng");
    }

    /**
     * Prefers "common" under sharedRoot(), then two fixed folders under external storage, and
     * otherwise returns sharedRoot() itself, which may not exist.
     */
    public static File sharedCommonRoot() {
        File sharedCommon = new File(sharedRoot(), "common");
        if (sharedCommon.isDirectory()) {
            return sharedCommon;
        }
        File sourceAndroidCommon = new File(
                Environment.getExternalStorageDirectory(), "SourceAndroid/common");
        if (sourceAndroidCommon.isDirectory()) {
            return sourceAndroidCommon;
        }
        File fennoTroCommon = new File(
                Environment.getExternalStorageDirectory(), "FennoTro/common");
        if (fennoTroCommon.isDirectory()) {
            return fennoTroCommon;
        }
        return sharedRoot();
    }

    /**
     * The per-profile key "custom_content_<id>" overrides the global "custom_content" key, and an
     * empty string counts as unset. Example: profile "x" with an empty per-profile value and a
     * global value of "/a" gives "/a"; if both are empty the result is null.
     */
    public static String customContent(Context context, String profileId) {
        SharedPreferences preferences = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
        String path = preferences.getString("custom_content_" + profileId, "");
        if (path.isEmpty()) {
            path = preferences.getString("custom_content", "");
        }
        return path.isEmpty() ? null : path;
    }

    public static String customContent(Context context) {
        return customContent(context, GameContentProfile.DEFAULT.id);
    }

    /**
     * A custom path for the default profile forces shared mode on; otherwise the "shared_content"
     * preference decides, and it is true when never set.
     */
    public static boolean usesSharedContent(Context context) {
        return customContent(context) != null || context
                .getSharedPreferences("storage", Context.MODE_PRIVATE)
                .getBoolean("shared_content", true);
    }

    /**
     * Holds an exclusive lock on a file until close(); use it in try-with-resources so both the
     * lock and the file are released.
     */
    public static final class Lease implements AutoCloseable {
        final RandomAccessFile file;
        final FileLock lock;

        /**
         * Opening in "rw" mode creates the file if it is missing. tryLock does not block: it
         * returns null when another process holds the lock. An OverlappingFileLockException,
         * meaning this process already holds it, also leaves acquired null, so both cases end in
         * the same busy IOException. The file is closed on every failure path.
         */
        public Lease(File path) throws IOException {
            file = new RandomAccessFile(path, "rw");
            FileLock acquired = null;
            try {
                acquired = file.getChannel().tryLock();
            } catch (OverlappingFileLockException ignored) {
                // Already locked within this process.
            } catch (IOException error) {
                file.close();
                throw error;
            }
            if (acquired == null) {
                file.close();
                throw new IOException("关闭正在运行的游戏，或等待当前文件操作完成。");
            }
            lock = acquired;
        }

        @Override
        public void close() throws IOException {
            // Release comes first, and the close in finally still runs if release throws.
            try {
                lock.release();
            } finally {
                file.close();
            }
        }
    }

    /**
     * A custom path never falls back: it throws if file access is missing or the folder is gone.
     * In shared mode the candidates are tried in list order, and the first one where
     * GameFolder.locate returns a directory wins. Every returned folder passes through
     * GameMedia.protectExistingContent.
     */
    public static File content(Context context, GameContentProfile profile) throws IOException {
        String custom = customContent(context, profile.id);
        if (custom != null) {
            if (!LocalFolder.hasAccess(context)) {
                throw new IOException("请允许文件访问以读取其中的游戏 " + custom + ".");
            }
            File candidate = new File(custom);
            if (!candidate.isDirectory()) {
                throw new IOException("未找到游戏文件夹：" + custom + "。请重新连接其驱动器或重新选择文件夹。");
            }
            return GameMedia.protectExistingContent(candidate);
        }
        if (usesSharedContent(context)) {
            if (!LocalFolder.hasAccess(context)) {
                throw new IOException("允许文件访问权限以读取 /storage/emulated/0/srceng 中的游戏。");
            }
            File shared = sharedRoot();
            List<File> candidates = new ArrayList<>();
            candidates.add(shared);
            // Each reported volume adds three candidates: its root, its srceng folder and its
            // Download/srceng folder.
            for (String volume : LocalFolder.volumes(context)) {
                candidates.add(new File(volume));
                candidates.add(new File(volume, "srceng"));
                candidates.add(new File(volume, "Download/srceng"));
            }
            candidates.add(new File(Environment.getExternalStorageDirectory(), "srceng"));
            candidates.add(new File(Environment.getExternalStorageDirectory(), "Download/srceng"));
            candidates.add(new File("/storage/emulated/0/Download/srceng"));
            candidates.add(new File("/sdcard/Download/srceng"));
            candidates.add(new File(Environment.getExternalStorageDirectory(), "$MuMu12Shared/srceng"));
            candidates.add(new File(Environment.getExternalStorageDirectory(), "$MuMu12Shared"));
            candidates.add(new File(Environment.getExternalStorageDirectory(), "$MuMuShared/srceng"));
            candidates.add(new File(Environment.getExternalStorageDirectory(), "$MuMuShared"));
            candidates.add(new File("/sdcard/$MuMu12Shared/srceng"));
            candidates.add(new File("/sdcard/$MuMu12Shared"));
            candidates.add(new File("/mnt/shared/srceng"));
            candidates.add(new File("/mnt/shared"));
            // A candidate may appear more than once, for example when sharedRoot() matches a later
            // fixed path; it is simply checked again. A locate failure only skips that candidate.
            for (File candidate : candidates) {
                if (candidate.isDirectory()) {
                    try {
                        File located = GameFolder.locate(profile, candidate);
                        if (located != null && located.isDirectory()) {
                            return GameMedia.protectExistingContent(located);
                        }
                    } catch (IOException ignored) {
                        // Try the next candidate.
                    }
                }
            }
            // If no candidate contains the game, it still returns sharedRoot(), which may hold
            // nothing; ready() is what tells the caller whether the game is there.
            return GameMedia.protectExistingContent(shared);
        }
        // Neither custom nor shared: the private folder root/content is used.
        return GameMedia.protectExistingContent(new File(root(context), "content"));
    }

    public static File content(Context context) throws IOException {
        return content(context, GameContentProfile.DEFAULT);
    }

    /**
     * Runs only when no custom path is set for the default profile, so a folder the user picked
     * never gets a ".previous" rename restored into it.
     */
    public static void recoverContent(Context context) throws IOException {
        if (customContent(context) == null) {
            recover(content(context));
        }
    }

    /**
     * content() runs first so its access and existence checks apply. A custom folder is then
     * exposed through a link named custom-content-<id> in internal storage. If links are
     * unsupported, link() returns the folder itself.
     */
    public static File engineContent(Context context, GameContentProfile profile) throws IOException {
        File content = content(context, profile);
        String custom = customContent(context, profile.id);
        if (custom != null) {
            return link(new File(context.getFilesDir(),
                    "custom-content-" + profile.id), content);
        }
        return content;
    }

    public static File engineContent(Context context) throws IOException {
        return engineContent(context, GameContentProfile.DEFAULT);
    }

    /**
     * An existing link that already points at target is kept. A stale link or a plain file is
     * deleted, but any other existing entry, such as a directory, is refused. If creating the
     * symlink throws anything, target itself is returned so callers still get a usable path.
     */
    public static File link(File path, File target) throws IOException {
        Path linkPath = path.toPath();
        if (Files.isSymbolicLink(linkPath)
                && Files.readSymbolicLink(linkPath).equals(target.toPath())) {
            return path;
        }
        if (Files.isSymbolicLink(linkPath) || path.isFile()) {
            Files.delete(linkPath);
        } else if (path.exists()) {
            throw new IOException("无法替换 " + path);
        }
        try {
            Files.createSymbolicLink(linkPath, target.toPath());
            return path;
        } catch (Exception unsupported) {
            return target;
        }
    }

    /**
     * Per-game user folder at root/user/<gameDir>, created on demand.
     */
    public static File user(Context context, GameContentProfile profile) throws IOException {
        File path = new File(root(context), "user/" + profile.gameDir);
        mkdir(path);
        return path;
    }

    public static File user(Context context) throws IOException {
        return user(context, GameContentProfile.DEFAULT);
    }

    /**
     * An existing directory passes. mkdirs returning false counts as failure, which also covers a
     * plain file sitting at that path.
     */
    public static void mkdir(File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("无法创建 " + folder.getName());
        }
    }

    /**
     * Rejects an empty path, a backslash, a NUL character and a leading slash. Splitting on "/"
     * and refusing empty, "." or ".." parts also rejects "a//b" and "save/../x". The canonical
     * check appends the separator so that parent "/u/stage" does not accept "/u/stage2/f". It also
     * catches symlinks that resolve outside the parent. The result is always strictly inside
     * parent.
     */
    public static File child(File parent, String relative) throws IOException {
        if (relative.isEmpty()
                || relative.indexOf('\\') >= 0
                || relative.indexOf(0) >= 0
                || relative.startsWith("/")) {
            throw new IOException("无效的文件路径");
        }
        for (String component : relative.split("/")) {
            if (component.isEmpty() || component.equals(".") || component.equals("..")) {
                throw new IOException("无效的文件路径组件");
            }
        }
        File result = new File(parent, relative).getCanonicalFile();
        if (!result.getPath().startsWith(parent.getCanonicalPath() + File.separator)) {
            throw new IOException("文件路径超出了其目标位置");
        }
        return result;
    }

    /**
     * A symlink is deleted itself and never followed, so removing a tree never touches files
     * behind a link. A missing path does nothing, and children are removed before their parent.
     */
    public static void delete(File path) throws IOException {
        if (Files.isSymbolicLink(path.toPath())) {
            Files.delete(path.toPath());
            return;
        }
        if (path.isDirectory()) {
            File[] children = path.listFiles();
            if (children == null) {
                throw new IOException("无法列出 " + path);
            }
            for (File child : children) {
                delete(child);
            }
        }
        if (path.exists() && !path.delete()) {
            throw new IOException("无法移除 " + path);
        }
    }

    public static void atomicText(File file, String value) throws IOException {
        atomicBytes(file, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The bytes go to a sibling ".tmp" file, are synced to disk, then moved over the target, so a
     * reader sees either the whole old file or the whole new one. The sibling placement keeps the
     * move inside one folder. A leftover ".tmp" from an earlier run is overwritten.
     */
    public static void atomicBytes(File file, byte[] value) throws IOException {
        mkdir(file.getParentFile());
        File temporary = new File(file.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(value);
            output.getFD().sync();
        }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Acts only when the target is missing and ".previous" exists, which is the state publish
     * leaves if it stops between moving the target aside and renaming the candidate in. When both
     * exist, nothing changes.
     */
    public static void recover(File target) throws IOException {
        File previous = new File(target.getPath() + ".previous");
        if (!target.exists() && previous.exists() && !previous.renameTo(target)) {
            throw new IOException("无法恢复上一次安装");
        }
    }

    public static void recoverUser(File root) throws IOException {
        for (String name : new String[]{"save", "cfg"}) {
            recover(new File(root, name));
        }
    }

    /**
     * Order matters. recover() runs first, so the backup from an interrupted earlier publish is
     * restored rather than deleted as stale. Then the target becomes ".previous" and the candidate
     * is renamed in. If that rename fails, ".previous" is moved back; example: the target exists
     * and the candidate rename fails, so the old target returns and the "cannot activate" error is
     * thrown. The backup is deleted only after success.
     */
    public static void publish(File candidate, File target) throws IOException {
        recover(target);
        File previous = new File(target.getPath() + ".previous");
        if (previous.exists()) {
            delete(previous);
        }
        if (target.exists() && !target.renameTo(previous)) {
            throw new IOException("无法保留上一次安装");
        }
        if (!candidate.renameTo(target)) {
            if (previous.exists() && !previous.renameTo(target)) {
                throw new IOException("导入失败；以前的文件位于" + previous);
            }
            throw new IOException("无法激活已导入的文件");
        }
        if (previous.exists()) {
            delete(previous);
        }
    }

    /**
     * Any IOException while resolving content gives false. One profile id uses GameFolder's own
     * readiness check. For a custom path, GameFolder.check throwing also ends in the catch.
     */
    public static boolean ready(Context context, GameContentProfile profile) {
        try {
            File content = content(context, profile);
            if ("garrysmod".equals(profile.id)) {
                return GameFolder.garrysModReady(content);
            }
            if (customContent(context, profile.id) != null) {
                GameFolder.check(profile, content);
                return true;
            }
            if (usesSharedContent(context)) {
                if ("portal2".equals(profile.id)) {
                    // && binds tighter than ||, so this reads: marker file, or both archive files
                    // present.
                    return new File(content, ".sourceandroid-complete").isFile()
                            || new File(content, "portal2/pak01_dir.vpk").isFile()
                            && new File(content, "portal2_dlc1/pak01_dir.vpk").isFile();
                }
                // In shared mode other profiles need the gameDir folder plus either gameinfo.txt
                // or the profile's core archive, which is looked up relative to content rather
                // than to the folder.
                File folder = new File(content, profile.gameDir);
                return folder.isDirectory()
                        && (new File(folder, "gameinfo.txt").isFile()
                        || profile.primary != null
                        && profile.primary.coreVpkRelPath != null
                        && new File(content, profile.primary.coreVpkRelPath).isFile());
            }
            // Private storage counts as ready with the ".complete" marker or with gameinfo.txt
            // under gameDir.
            return new File(content, ".complete").isFile()
                    || new File(content, profile.gameDir + "/gameinfo.txt").isFile();
        } catch (IOException unavailable) {
            return false;
        }
    }

    public static boolean ready(Context context) {
        return ready(context, GameContentProfile.DEFAULT);
    }

    /**
     * One session.lock in root() guards the whole app's data; the caller must close the Lease.
     */
    public static Lease lock(Context context) throws IOException {
        return new Lease(new File(root(context), "session.lock"));
    }

    /**
     * Entry names are relative to the user folder, so they start with "save/" or "cfg/", the
     * prefixes restoreSaves accepts. Only files become entries, so empty folders are not exported.
     * Closing the zip stream also closes destination.
     */
    public static void exportSaves(File user, OutputStream destination) throws IOException {
        try (ZipOutputStream output = new ZipOutputStream(
                new BufferedOutputStream(destination))) {
            for (String name : new String[]{"save", "cfg"}) {
                File folder = new File(user, name);
                if (folder.isDirectory()) {
                    zipDir(user, folder, output);
                }
            }
        }
    }

    /**
     * Symlinks are skipped, so export never reads through a link. Each file is capped at 1 GiB by
     * copy().
     */
    private static void zipDir(
            File base, File path, ZipOutputStream output) throws IOException {
        if (Files.isSymbolicLink(path.toPath())) {
            return;
        }
        if (path.isDirectory()) {
            File[] children = path.listFiles();
            if (children == null) {
                throw new IOException("无法读取存档");
            }
            for (File child : children) {
                zipDir(base, child, output);
            }
            return;
        }
        output.putNextEntry(new ZipEntry(
                base.toPath().relativize(path.toPath()).toString()));
        try (InputStream input = new FileInputStream(path)) {
            copy(input, output, 1024L * 1024L * 1024L);
        }
        output.closeEntry();
    }

    /**
     * The running total is checked before each write, so a chunk that would pass the limit is
     * never written. Example: with remaining 100 and a 256 KiB read, it throws having written
     * nothing. Returns the bytes copied, which is 0 for empty input.
     */
    public static long copy(InputStream input, OutputStream output, long remaining)
            throws IOException {
        byte[] buffer = new byte[256 * 1024];
        int read;
        long total = 0;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > remaining) {
                throw new IOException("文件超出支持的大小");
            }
            output.write(buffer, 0, read);
        }
        return total;
    }

    /**
     * Recovers any half-published save or cfg first. A leftover staging folder from an earlier
     * failed restore is cleared before use.
     */
    public static void restoreSaves(File user, InputStream source) throws IOException {
        recoverUser(user);
        File staging = new File(user.getParentFile(), "restore.pending");
        if (staging.exists()) {
            delete(staging);
        }
        mkdir(staging);
        Set<String> seen = new HashSet<>();
        // One 1 GiB budget is shared by all entries: each copy gets what is left, and the bytes it
        // wrote are subtracted.
        long remaining = 1024L * 1024L * 1024L;
        int entries = 0;
        try (ZipInputStream input = new ZipInputStream(
                new BufferedInputStream(source))) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                // More than 20,000 entries aborts the restore before user data is touched.
                if (++entries > 20_000) {
                    throw new IOException("备份包含过多文件");
                }
                String name = entry.getName();
                // The prefix check and child() together keep every write inside staging, under
                // save or cfg.
                if (!name.startsWith("save/") && !name.startsWith("cfg/")) {
                    throw new IOException("备份必须仅包含 save/ 与 cfg/ 文件");
                }
                if (!seen.add(name)) {
                    throw new IOException("重复的备份条目");
                }
                File destination = child(staging, name);
                if (entry.isDirectory()) {
                    mkdir(destination);
                } else {
                    mkdir(destination.getParentFile());
                    try (OutputStream output = new FileOutputStream(destination)) {
                        remaining -= copy(input, output, remaining);
                    }
                }
                input.closeEntry();
            }
        }
        // An archive with no entries fails here, still before user data changes; its staging
        // folder is cleared by the next restore.
        if (entries == 0) {
            throw new IOException("所选备份为空");
        }
        // The current saves are zipped beside the user folder before anything is replaced; each
        // restore overwrites the previous snapshot.
        File safety = new File(user.getParentFile(), "before-restore.zip");
        exportSaves(user, new FileOutputStream(safety));
        // Only folders present in the backup are replaced; a backup holding only cfg leaves save
        // as it was.
        for (String name : new String[]{"save", "cfg"}) {
            File imported = new File(staging, name);
            if (imported.exists()) {
                publish(imported, new File(user, name));
            }
        }
        // The published folders have already been renamed out of staging, so this removes only
        // what is left.
        delete(staging);
    }

}
