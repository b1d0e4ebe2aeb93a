/*
 * Path and file helpers for Steam content: relative() screens paths read from metadata, inside()
 * anchors them under a storage root, and the rest create, move, hash, compare and delete files.
 * inside() passes every path through relative() before resolving it, so both sets of checks apply
 * to any file it returns. matches() relies on hash() for its SHA-1 comparison. hex() renders bytes
 * as lowercase text, and workshopId() turns user input into a numeric Workshop item ID.
 */
package com.calvinor.flat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;

final class SteamFiles {

    public SteamFiles() {}

    /**
     * Validates a path read from Steam metadata before it becomes relative to a staging directory.
     */
    public static String relative(String value) throws IOException {
        // Backslashes become slashes first, so every later check sees one separator; this
        // converted form is also what gets returned.
        String converted = value.replace('\\', '/');
        // Rejects empty and absolute paths and any path containing a colon, which covers drive
        // letters and URI-like values.
        if (converted.isEmpty() || converted.startsWith("/") || converted.indexOf(':') >= 0) {
            throw new IOException("无效的 Steam 内容路径");
        }
        // The -1 limit keeps trailing empty segments, so "a/" and "a//b" are rejected just like
        // "a/../b".
        for (String segment : converted.split("/", -1)) {
            // Names beginning with .sourceandroid or .sourcevr are refused, so metadata cannot
            // name files such as the .sourceandroid-complete marker the installer writes.
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")
                || segment.startsWith(".sourceandroid") || segment.startsWith(".sourcevr")) {
                throw new IOException("无效的 Steam 内容路径");
            }
            for (int i = 0; i < segment.length(); i++) {
                if (Character.isISOControl(segment.charAt(i))) {
                    throw new IOException("无效的 Steam 内容路径");
                }
            }
        }
        return converted;
    }

    /** Resolves a relative path under a canonical root and rejects symlinked targets or ancestors. */
    public static File inside(File root, String relative) throws IOException {
        // The root is checked before canonicalisation, because getCanonicalFile would otherwise
        // resolve a linked root without complaint.
        if (Files.isSymbolicLink(root.toPath())) {
            throw new IOException("Steam 存储中不允许符号链接");
        }
        Path base = root.getCanonicalFile().toPath();
        Path child = base.resolve(relative(relative));
        // Walks from the child up through each ancestor still under base, and a symlink anywhere
        // on that chain aborts, including at the child itself; paths not yet created are not
        // links, so new files pass.
        for (Path current = child; current != null && current.startsWith(base); current = current.getParent()) {
            if (Files.isSymbolicLink(current)) {
                throw new IOException("Steam 存储中不允许符号链接");
            }
        }
        // A final containment check on the normalised path, made independently of the segment
        // checks in relative().
        Path normalized = child.normalize();
        if (!normalized.startsWith(base)) {
            throw new IOException("Steam 路径超出了其目标位置");
        }
        return child.toFile();
    }

    public static void mkdir(File directory) throws IOException {
        // mkdirs returns false when the directory already exists, so the isDirectory fallback
        // treats that case as success.
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("无法创建下载目录");
        }
    }

    public static void move(File source, File target) throws IOException {
        File parent = target.getParentFile();
        mkdir(parent);
        // With ATOMIC_MOVE the replacement happens in one step; where the file system cannot do
        // that, Files.move throws instead of copying.
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING);
    }

    public static byte[] hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[128 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checks for interruption between 128 KiB reads so that a long hash can be
                // cancelled; this is why the method declares Exception.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                digest.update(buffer, 0, read);
            }
        }
        return digest.digest();
    }

    public static boolean matches(File file, long expectedSize, byte[] expectedSha) throws Exception {
        // The size and digest-length checks run first, so the file is hashed only when it could
        // match; 20 bytes is the length of a SHA-1 digest.
        return file.isFile() && file.length() == expectedSize
            && expectedSha.length == 20 && MessageDigest.isEqual(hash(file), expectedSha);
    }

    public static long workshopId(String input) {
        String value = input.trim();
        // Anything that is not all digits must be an https steamcommunity.com
        // sharedfiles/filedetails address with a query and no user info; URI.create throws
        // IllegalArgumentException on malformed text.
        if (!value.matches("[0-9]+")) {
            URI uri = URI.create(value);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                || !"steamcommunity.com".equalsIgnoreCase(uri.getHost())
                || uri.getUserInfo() != null
                || !"/sharedfiles/filedetails/".equals(uri.getPath())
                    && !"/sharedfiles/filedetails".equals(uri.getPath())
                || uri.getRawQuery() == null) {
                throw new IllegalArgumentException("输入 Steam 创意工坊链接或项目 ID");
            }
            value = "";
            // The last id= parameter wins; if there is none, value stays empty and fails the digit
            // check below.
            for (String parameter : uri.getRawQuery().split("&")) {
                if (parameter.startsWith("id=")) value = parameter.substring(3);
            }
        }
        // Up to 20 digits covers the unsigned 64-bit range. A 20-digit value above
        // 18446744073709551615 makes parseUnsignedLong throw NumberFormatException, which is an
        // IllegalArgumentException. An input of "000" parses to 0 and is refused.
        if (!value.matches("[0-9]{1,20}")) throw new IllegalArgumentException("无效的创意工坊项目 ID");
        long result = Long.parseUnsignedLong(value);
        if (result == 0) throw new IllegalArgumentException("无效的创意工坊项目 ID");
        return result;
    }

    public static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        for (byte value : bytes) {
            // Masking with 0xff stops negative bytes from sign-extending, so (byte) 0xff prints
            // "ff", and Locale.ROOT keeps the digits ASCII; {0x0a, 0xff} becomes "0aff".
            output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return output.toString();
    }

    public static void deleteTree(File target) throws IOException {
        // Links are refused at every level of the recursion, so deletion never follows one out of
        // the tree.
        if (Files.isSymbolicLink(target.toPath())) throw new IOException("拒绝移除符号链接");
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            // listFiles returns null on an I/O error, so that case is treated as a failure and not
            // as an empty directory.
            if (children == null) throw new IOException("无法读取暂存目录");
            for (File child : children) deleteTree(child);
        }
        // Children are removed before this runs, so a directory is empty by the time it is
        // deleted; a path that is already gone is not an error.
        Files.deleteIfExists(target.toPath());
    }
}
