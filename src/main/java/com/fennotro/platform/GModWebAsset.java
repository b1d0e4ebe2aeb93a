package com.fennotro.platform;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Decides which GMod-HTML asset paths may be served, checks request origins
 * against the asset origin, and determines and rewrites asset content.
 */
final class GModWebAsset {

    private GModWebAsset() {}

    /**
     * Matched against the lowercased first path segment.
     */
    private static final Set<String> FOLDERS = new HashSet<>(Arrays.asList(
            "html", "materials", "resource", "sound", "maps", "gamemodes", "data", "data_static", "lua", "fonts", "backgrounds"));
    /**
     * Matched against the lowercased text after the file name's last dot.
     */
    private static final Set<String> DENIED_EXT = new HashSet<>(Arrays.asList(
            "db", "sqlite", "sqlite3", "journal", "wal", "cfg", "vdf", "ini", "log", "key", "pem",
            "dll", "so", "dylib", "exe", "bat", "sh", "sav", "dem"));
    /**
     * Applied only to the data and data_static folders.
     */
    private static final Set<String> DATA_EXT = new HashSet<>(Arrays.asList(
            "txt", "dat", "json", "xml", "csv", "jpg", "jpeg", "png", "vtf", "vmt", "mp3", "wav", "ogg"));

    /**
     * Normalize a GMod-HTML asset path and validate it. Accepted: paths below
     * known top-level folders, e.g. "materials/x.png". Rejected: traversal,
     * absolute paths, denied file types, non-data files in data folders and
     * unknown top-level folders.
     * Returns the relative path without a "garrysmod/" prefix - or null for reject.
     */
    public static String gamePath(String path) {
        if (path == null) return null;
        // The prefix is stripped once, and only in this exact case.
        if (path.startsWith("garrysmod/")) path = path.substring("garrysmod/".length());
        // ".." is rejected anywhere, also inside a name such as "a..b.png".
        if (path.isEmpty() || path.charAt(0) == '/' || path.indexOf('\\') >= 0
                || path.indexOf(':') >= 0 || path.indexOf('\0') >= 0 || path.contains("..")) return null;
        int slash = path.indexOf('/');
        // A bare file name with no folder segment, such as "x.png", has no slash and is rejected.
        if (slash <= 0) return null;
        String folder = path.substring(0, slash).toLowerCase(Locale.ROOT);
        if (!FOLDERS.contains(folder)) return null;
        String filename = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        int dot = filename.lastIndexOf('.');
        // A name without a dot gets an empty extension: "lua/init" passes, "data/foo" is rejected.
        String ext = dot < 0 ? "" : filename.substring(dot + 1);
        if (DENIED_EXT.contains(ext)) return null;
        if ((folder.equals("data") || folder.equals("data_static")) && !DATA_EXT.contains(ext)) return null;
        // The path keeps its original case; only the checks are case-insensitive.
        return path;
    }

    /**
     * The candidate icon paths of a map in order: thumbnail in three
     * locations and four extensions, then the no-icon fallback.
     */
    public static String[] mapImagePaths(String name) {
        // null means the name is not a map-image request; an empty array means it is one but the
        // map name is invalid.
        if (name == null || !name.startsWith("mapimage/")) return null;
        String map = name.substring("mapimage/".length());
        // Empty, oversized or path-shaped map names give no paths.
        if (map.isEmpty() || map.length() > 256 || !map.matches("[a-zA-Z0-9_-]+")) return new String[0];
        ArrayList<String> paths = new ArrayList<>();
        String[] bases = {"maps/thumb/", "materials/maps/thumb/", "materials/maps/"};
        String[] exts = {".png", ".jpg", ".jpeg", ".vtf"};
        // Bases form the outer loop: maps/thumb/x.png, maps/thumb/x.jpg and so on, 12 paths before
        // the fallback.
        for (String base : bases) for (String ext : exts) paths.add(base + map + ext);
        paths.add("materials/gui/noicon.png");
        return paths.toArray(new String[0]);
    }

    /**
     * Whether the origin equals the asset base (without trailing slash) or
     * lies below it.
     */
    public static boolean isAssetOrigin(String origin, String base) {
        if (origin == null) return false;
        // Only one trailing slash is removed.
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return origin.equals(base) || origin.startsWith(base + "/");
    }

    /**
     * Checks the request's Origin/Referer headers: an absent header is
     * allowed, a present one must belong to the asset origin.
     */
    public static boolean initiatorAllowed(Map<String, String> headers, String base) {
        // Headers with a null name are skipped, and every Origin or Referer header present must
        // pass.
        if (headers == null) return true;
        for (Map.Entry<String, String> header : headers.entrySet()) {
            String name = header.getKey();
            if (name == null) continue;
            if (name.equalsIgnoreCase("Origin") || name.equalsIgnoreCase("Referer")) {
                // A null header value fails isAssetOrigin() and rejects the request.
                if (!isAssetOrigin(header.getValue(), base)) return false;
            }
        }
        return true;
    }

    /** MIME type of a GMod-HTML asset, corrected by a check of its content. */
    public static String contentType(String mime, byte[] content) {
        // Content starting with "BM" is served as BMP whatever type was passed.
        if (content != null && content.length >= 2 && content[0] == 'B' && content[1] == 'M') return "image/bmp";
        if (content != null && ("application/xml".equals(mime) || "text/xml".equals(mime)
                || "text/plain".equals(mime) || "application/octet-stream".equals(mime))) {
            // Generic types are served as HTML when the content starts with an
            // HTML document tag, also behind a UTF-8 BOM.
            String probe = new String(content, 0, Math.min(content.length, 512), StandardCharsets.UTF_8);
            if (probe.startsWith("\uFEFF")) probe = probe.substring(1);
            // Leading whitespace and letter case do not stop the match.
            String head = probe.trim().toLowerCase(Locale.ROOT);
            if (startsWithTag(head, "<!doctype html") || startsWithTag(head, "<html")) {
                return "text/html";
            }
        }
        return mime;
    }

    /** Whether head starts with the tag, followed by '>' or whitespace. */
    private static boolean startsWithTag(String head, String tag) {
        // A character must follow the tag, so "<htmlx" and a bare "<html" do not match.
        return head.startsWith(tag) && head.length() > tag.length()
                && (head.charAt(tag.length()) == '>' || Character.isWhitespace(head.charAt(tag.length())));
    }

    /**
     * Replaces the "asset://" prefix in HTML, JavaScript and CSS assets;
     * content of any other type is returned unchanged.
     */
    public static byte[] rewriteURLs(String mime, byte[] data, String replacement) {
        if (data == null || (!"text/html".equals(mime) && !"application/xhtml+xml".equals(mime)
                && !"application/javascript".equals(mime) && !"text/javascript".equals(mime)
                && !"text/css".equals(mime))) return data;
        String text = new String(data, StandardCharsets.UTF_8);
        // Returns the original array when there is nothing to replace.
        if (!text.contains("asset://")) return data;
        // Replaces every occurrence, including those inside strings or comments.
        return text.replace("asset://", replacement).getBytes(StandardCharsets.UTF_8);
    }
}
