/*
 * Reads a release description fetched from a fixed GitHub release API and picks the APK update for
 * a device ABI. The constructor parses the JSON once, rejects draft or prerelease entries and
 * requires a numeric version tag. select() compares that tag with the running version, finds
 * exactly one asset with the expected file name, and requires a published sha256 digest. It
 * returns a Candidate, whose constructor checks the name, size, ABI, download URL and hash.
 * Candidate.encode and decode turn it into a JSON string and back, and decode runs the same checks
 * again.
 */
package com.calvinor.flat;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Validated metadata from the fixed GDroid GitHub release API. */
final class UpdateRelease {
    static final String REPOSITORY = "https://github.com/example-dev/GDroid";
    static final String API =
            "https://api.github.com/repos/example-dev/GDroid/releases/latest";
    static final String ABI_METADATA = "com.calvinor.UPDATE_ABI";
    /**
     * Largest APK size a Candidate accepts, 512 MiB.
     */
    static final long MAX_APK_BYTES = 512L * 1024L * 1024L;
    /**
     * 64 lowercase hex digits; hash() lowercases its input before matching, so uppercase digests
     * are also accepted.
     */
    private static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");
    /**
     * A letter or digit, then up to 159 letters, digits, dots, underscores or hyphens, then
     * ".apk".
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,159}\\.apk");
    /**
     * An optional v or V, then two to four dot-separated numbers of at most nine digits each, so
     * Long.parseLong in compareVersions cannot overflow; "v1.2.3" matches, "1" and "1.2-beta" do
     * not.
     */
    private static final Pattern VERSION = Pattern.compile(
            "[vV]?\\d{1,9}(\\.\\d{1,9}){1,3}");
    final String tag;
    final JSONObject release;

    /**
     * A missing or non-boolean draft/prerelease flag, or a missing tag_name, throws JSONException,
     * which is rethrown as IOException.
     */
    public UpdateRelease(String body) throws IOException {
        try {
            release = new JSONObject(body);
            if (release.getBoolean("draft") || release.getBoolean("prerelease")) {
                throw new IOException("仅支持已发布的稳定版本。");
            }
            tag = release.getString("tag_name");
            if (!VERSION.matcher(tag).matches()) {
                throw new IOException("最新的 GitHub 版本标记为「" + tag +
                        "」，它不是版本号。打开发布页面手动安装。");
            }
        } catch (JSONException e) {
            throw new IOException("GitHub 发布元数据无效。", e);
        }
    }

    /**
     * Strips one leading v, so tag "v2.3.1" gives "2.3.1" in the file name; armeabi-v7a adds an
     * "-armv7" suffix, arm64-v8a has none, and any other ABI throws.
     */
    public static String assetName(String architecture, String version) {
        String number = version.replaceFirst("^[vV]", "");
        if ("armeabi-v7a".equals(architecture)) return "GDroid-" + number + "-armv7.apk";
        if ("arm64-v8a".equals(architecture)) return "GDroid-" + number + ".apk";
        throw new IllegalArgumentException("不支持的更新 ABI：" + architecture);
    }
    /**
     * Compares numeric parts left to right, and a missing part counts as 0: "v1.2" vs "1.2.0"
     * returns 0, and "1.10" vs "1.9" returns 1 because 10 > 9, not a string comparison.
     */
    public static int compareVersions(String remote, String local) {
        if (!VERSION.matcher(remote).matches() || !VERSION.matcher(local).matches()) {
            throw new IllegalArgumentException("不是版本号：" + remote + " / " + local);
        }
        String[] remoteParts = remote.replaceFirst("^[vV]", "").split("\\.");
        String[] localParts = local.replaceFirst("^[vV]", "").split("\\.");
        for (int i = 0; i < Math.max(remoteParts.length, localParts.length); i++) {
            long remoteNumber = i < remoteParts.length
                    ? Long.parseLong(remoteParts[i]) : 0;
            long localNumber = i < localParts.length
                    ? Long.parseLong(localParts[i]) : 0;
            if (remoteNumber != localNumber) return remoteNumber < localNumber ? -1 : 1;
        }
        return 0;
    }

    /**
     * Returns null when the release tag is not newer than currentVersion. An unsupported abi makes
     * assetName throw IllegalArgumentException, which the catch below rethrows as IOException.
     */
    public Candidate select(String abi, String currentVersion) throws IOException {
        if (!VERSION.matcher(currentVersion).matches()) {
            throw new IOException("此构建没有发布编号，无法与 GitHub 比较。请打开发布页手动更新。");
        }
        if (compareVersions(tag, currentVersion) <= 0) return null;
        try {
            String expected = assetName(abi, tag);
            JSONObject selected = asset(expected);
            if (selected == null && "armeabi-v7a".equals(abi)) {
                // armeabi-v7a also accepts a dot-separated name, such as "…-2.3.1.armv7.apk", when
                // the hyphenated name is absent.
                expected = "GDroid-" + tag.replaceFirst("^[vV]", "") + ".armv7.apk";
                selected = asset(expected);
            }
            if (selected == null) {
                throw new IOException("GDroid " + tag + " 没有 " + expected +
                        " 尚未，因此没有针对 的更新" + abi +
                        " 变体。你当前的游戏仍然可用。");
            }
            // An empty digest means the asset has no checksum yet; a present digest that is not
            // sha256 throws inside githubDigest.
            String sha256 = githubDigest(selected);
            if (sha256.isEmpty()) {
                throw new IOException("GitHub 尚未发布校验和：" + expected +
                        " 尚未。请稍后重试。");
            }
            // The Candidate constructor checks the URL, hash, name, size and ABI, so bad asset
            // data fails here instead of in later use.
            return new Candidate(tag, abi, expected,
                    selected.getString("browser_download_url"), sha256,
                    integer(selected, "size"), optional(release, "body"));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("GitHub 发布元数据无效。", e);
        }
    }
    /**
     * Returns null when no asset has this exact name and throws when two do; an asset without a
     * string "name" throws JSONException.
     */
    private JSONObject asset(String name) throws IOException, JSONException {
        JSONArray values = release.getJSONArray("assets");
        JSONObject found = null;
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.getJSONObject(i);
            if (name.equals(value.getString("name"))) {
                if (found != null) throw new IOException("重复发布资源：" + name);
                found = value;
            }
        }
        return found;
    }

    /**
     * Returns an empty string for a member that is absent or explicitly JSON null.
     */
    public static String optional(JSONObject json, String name) {
        return json.isNull(name) ? "" : json.optString(name, "");
    }

    /**
     * Returns "" when no digest is present; otherwise requires a "sha256:" prefix, drops its seven
     * characters and validates the rest as hex.
     */
    public static String githubDigest(JSONObject asset) throws IOException {
        String digest = optional(asset, "digest");
        if (digest.isEmpty()) return "";
        if (!digest.startsWith("sha256:")) throw new IOException("不支持的 GitHub 资源摘要。");
        return hash(digest.substring(7));
    }

    /**
     * Accepts only Integer or Long values; a size given as 1.5 or as the string "10" is rejected.
     */
    private static long integer(JSONObject object, String name)
            throws IOException, JSONException {
        Object value = object.get(name);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IOException("GitHub 发布元数据需要整数" + name + ".");
        }
        return ((Number) value).longValue();
    }
    public static String hash(String value) throws IOException {
        String lower = value.toLowerCase(Locale.ROOT);
        if (!HASH.matcher(lower).matches()) throw new IOException("无效的 SHA-256 摘要。");
        return lower;
    }

    /**
     * Accepts only an https URL on github.com with no port, user info, query or fragment, whose
     * raw path is under this repository's release-download prefix and contains no "/../" segment;
     * URI syntax errors become IOException.
     */
    public static String downloadUrl(String value) throws IOException {
        try {
            URI uri = URI.create(value);
            if (!"https".equals(uri.getScheme()) || !"github.com".equals(uri.getHost()) ||
                    uri.getPort() != -1 || uri.getUserInfo() != null ||
                    uri.getFragment() != null || uri.getQuery() != null ||
                    !uri.getRawPath().startsWith("/example-dev/GDroid/releases/download/") ||
                    uri.getRawPath().contains("/../")) {
                throw new IOException("APK 必须托管于 example-dev/GDroid 的发布中。");
            }
            return value;
        } catch (IllegalArgumentException e) {
            throw new IOException("无效的发布下载地址。", e);
        }
    }

    /**
     * A checked update choice that can be stored as a JSON string and read back.
     */
    public static final class Candidate {
        final String tag, abi, name, url, sha256, notes;
        final long size;
        public Candidate(String tag, String abi, String name, String url,
                  String sha256, long size, String notes) throws IOException {
            if (!VERSION.matcher(tag).matches() || !NAME.matcher(name).matches() ||
                    size <= 0 || size > MAX_APK_BYTES ||
                    (!"arm64-v8a".equals(abi) && !"armeabi-v7a".equals(abi))) {
                throw new IOException("无效的更新构件。");
            }
            this.tag = tag; this.abi = abi; this.name = name;
            this.url = downloadUrl(url); this.sha256 = hash(sha256);
            // Release notes are cut to at most 6000 characters.
            this.size = size; this.notes = notes.substring(0,
                    Math.min(notes.length(), 6_000));
        }
        /**
         * Returns false instead of throwing when version is not a version string.
         */
        public boolean newerThan(String version) {
            return VERSION.matcher(version).matches() &&
                    compareVersions(tag, version) > 0;
        }
        public String encode() throws JSONException {
            return new JSONObject().put("tag", tag).put("abi", abi)
                    .put("name", name).put("url", url).put("sha256", sha256)
                    .put("size", size).put("notes", notes).toString();
        }
        /**
         * Rebuilds through the constructor, so a stored value that was changed is checked again;
         * notes default to "" when absent.
         */
        public static Candidate decode(String value) throws JSONException, IOException {
            JSONObject json = new JSONObject(value);
            return new Candidate(json.getString("tag"), json.getString("abi"),
                    json.getString("name"), json.getString("url"),
                    json.getString("sha256"), integer(json, "size"),
                    json.optString("notes", ""));
        }
    }
}
