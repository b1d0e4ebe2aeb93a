package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Garry's Mod 附加内容：under the content root, enabled ones sit in garrysmod/addons and disabled
 * ones in garrysmod/addons_disabled. A Workshop item is installed as the folder named by its id,
 * with its metadata in the folder; every other folder or .gma there is a local add-on. The user
 * folder (the game's write folder) holds no add-on state, so the changes below leave it alone.
 */
final class GmodAddons {
    static final String ADDONS = "garrysmod/addons";
    static final String DISABLED = "garrysmod/addons_disabled";
    /** Workshop downloads made for joining a server; mounted only by such a join. */
    static final String JOIN_CACHE = "garrysmod/cache/workshop";
    /** A Workshop install's metadata. Downloaded content can never carry this name (SteamFiles.relative). */
    static final String METADATA = ".sourceandroid-workshop.json";
    /** Marks a local add-on folder that ships with the app: it can be neither changed nor removed. */
    static final String BUILTIN_MARKER = ".sourceandroid-builtin";

    private GmodAddons() {}

    enum Kind { WORKSHOP, LOCAL_FOLDER, LOCAL_GMA }

    /** Binary units, one decimal below 10: "800 B", "1.5 MiB", "12 GiB". */
    static String sizeText(long bytes) {
        if (bytes < 1024) return Math.max(0, bytes) + " B";
        String[] units = {"KiB", "MiB", "GiB", "TiB"};
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, value < 10 ? "%.1f %s" : "%.0f %s", value, units[unit]);
    }

    /** size 0 leaves the size to install, which measures the installed folder. */
    static JSONObject metadata(String id, String title, long timeUpdated, List<String> tags,
            GmaArchive.Info info, long size) throws JSONException {
        JSONObject meta = new JSONObject().put("id", id).put("title", title).put("time", timeUpdated)
                .put("tags", new JSONArray(tags == null ? Collections.emptyList() : tags));
        if (info != null) meta.put("author", info.author).put("type", info.type);
        if (size > 0) meta.put("size", size);
        return meta;
    }

    static void install(File root, SteamDownloads.WorkshopItem item) throws Exception {
        install(root, item.id, item.folder, item.metadata, item.checksums);
    }

    /**
     * Installs a prepared Workshop item (SteamDownloads.WorkshopItem's id, folder, metadata and
     * checksums) in place of any earlier version, which keeps its enabled state and collections.
     * The prepared folder is checked against its checksums first, so a damaged download never
     * replaces a working install. An existing unpacked install stays unpacked: a packed update is
     * unpacked into it.
     */
    static void install(File root, long id, File prepared, JSONObject metadata,
            List<WorkshopIntegrity.Entry> checksums) throws Exception {
        WorkshopIntegrity.verify(prepared, checksums);
        String name = Long.toUnsignedString(id);
        File enabledCopy = folder(root, ADDONS, name);
        File disabledCopy = folder(root, DISABLED, name);
        if (enabledCopy.exists() && disabledCopy.exists())
            throw new IOException("附加内容同时存在于 addons 与 addons_disabled 中：" + name);
        File target = disabledCopy.exists() ? disabledCopy : enabledCopy;
        if (target.exists() && !new File(target, METADATA).isFile())
            throw new IOException("已有同名的本地附加内容：" + name);
        JSONObject meta = new JSONObject(metadata.toString());
        if (target.exists()) {
            JSONObject old = readMeta(target);
            meta.put("collections", mergeCollections(old.optJSONArray("collections"), meta.optJSONArray("collections")));
            if (!"gma".equals(old.optString("format")) && "gma".equals(meta.optString("format"))) {
                unpackArchives(prepared);
                meta.remove("format");
            }
        }
        if (meta.optLong("size") <= 0) meta.put("size", size(prepared));
        place(prepared, target, meta);
    }

    /** Expands each packed content_N.gma of a prepared item into the item's folder. */
    private static void unpackArchives(File prepared) throws Exception {
        File[] children = prepared.listFiles();
        if (children == null) throw new IOException("无法读取创意工坊内容");
        for (File child : children) {
            if (!child.getName().matches("content_[0-9]+\\.gma")) continue;
            GmaArchive.extractAddon(child, prepared);
            Files.delete(child.toPath());
        }
    }

    /**
     * Moves prepared into target's place with meta written inside. The new copy is built under a
     * hidden name beside target and swapped in by renames; the old copy is put back if the swap
     * fails.
     */
    static void place(File prepared, File target, JSONObject meta) throws IOException {
        File parent = target.getParentFile();
        Storage.mkdir(parent);
        File incoming = new File(parent, ".sourceandroid-new-" + target.getName());
        File previous = new File(parent, ".sourceandroid-old-" + target.getName());
        // Leftovers of an interrupted install.
        Storage.delete(incoming);
        Storage.delete(previous);
        move(prepared, incoming);
        Storage.atomicText(new File(incoming, METADATA), meta.toString());
        if (target.exists() && !target.renameTo(previous))
            throw new IOException("无法替换已安装的附加内容：" + target.getName());
        if (!incoming.renameTo(target)) {
            if (previous.exists() && !previous.renameTo(target))
                throw new IOException("安装失败；旧版本位于 " + previous);
            throw new IOException("无法安装附加内容：" + target.getName());
        }
        Storage.delete(previous);
    }

    /** A rename when both sit on one volume, else a copy followed by deleting the source. */
    private static void move(File source, File target) throws IOException {
        try {
            Files.move(source.toPath(), target.toPath());
        } catch (IOException otherVolume) {
            Storage.delete(target);
            copy(source, target);
            Storage.delete(source);
        }
    }

    private static void copy(File source, File target) throws IOException {
        if (Files.isSymbolicLink(source.toPath())) throw new IOException("拒绝复制符号链接：" + source);
        if (!source.isDirectory()) {
            Files.copy(source.toPath(), target.toPath());
            return;
        }
        Storage.mkdir(target);
        File[] children = source.listFiles();
        if (children == null) throw new IOException("无法读取 " + source);
        for (File child : children) copy(child, new File(target, child.getName()));
    }

    /**
     * Installed Workshop items by id: {update time in seconds, bytes}. An unreadable add-on folder
     * counts as nothing installed, so its items are offered for download again.
     */
    static Map<Long, long[]> installed(File root) {
        Map<Long, long[]> result = new HashMap<>();
        try {
            for (Addon addon : list(root)) {
                if (!addon.id.matches("[0-9]{1,20}")) continue;
                try {
                    result.put(Long.parseUnsignedLong(addon.id), new long[]{addon.meta.optLong("time"), addon.size});
                } catch (NumberFormatException tooLarge) {
                    // Not an id Steam can give.
                }
            }
        } catch (IOException unreadable) {
            return result;
        }
        return result;
    }

    /** Records that the installed item also belongs to these collections. */
    static void addCollections(File root, String id, JSONArray collections) throws Exception {
        if (collections == null || collections.length() == 0) return;
        File installed = null;
        for (String place : new String[]{ADDONS, DISABLED}) {
            File candidate = folder(root, place, id);
            if (new File(candidate, METADATA).isFile()) installed = candidate;
        }
        if (installed == null) throw new IOException("附加内容未安装：" + id);
        JSONObject meta = readMeta(installed);
        meta.put("collections", mergeCollections(meta.optJSONArray("collections"), collections));
        Storage.atomicText(new File(installed, METADATA), meta.toString());
    }

    /**
     * Collections of both arrays, each once by its "id"; a later one replaces an earlier one's
     * title but keeps its place. Either array may be null.
     */
    static JSONArray mergeCollections(JSONArray first, JSONArray second) {
        Map<String, Object> merged = new LinkedHashMap<>();
        for (JSONArray array : new JSONArray[]{first, second}) {
            if (array == null) continue;
            for (int i = 0; i < array.length(); i++) {
                String id = collectionId(array.opt(i));
                if (!id.isEmpty()) merged.put(id, array.opt(i));
            }
        }
        return new JSONArray(merged.values());
    }

    /** A collection is an object with "id" and "title"; a bare id is accepted too. */
    private static String collectionId(Object value) {
        if (value instanceof JSONObject) return ((JSONObject) value).optString("id", "");
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }

    /** Workshop add-ons, enabled and disabled, by title. */
    static List<Addon> list(File root) throws IOException {
        return scan(root, true);
    }

    /** Add-ons copied in by hand: folders and .gma files, built-in ones included. */
    static List<Addon> listLocal(File root) throws IOException {
        return scan(root, false);
    }

    private static List<Addon> scan(File root, boolean workshop) throws IOException {
        File[][] children = new File[2][];
        List<Set<String>> names = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            File place = new File(root, i == 0 ? ADDONS : DISABLED);
            children[i] = place.exists() ? place.listFiles() : new File[0];
            if (children[i] == null) throw new IOException("无法读取 " + place);
            // Names are compared without case, as shared storage does.
            Set<String> here = new HashSet<>();
            for (File child : children[i]) here.add(child.getName().toLowerCase(Locale.ROOT));
            names.add(here);
        }
        Map<String, Addon> found = new LinkedHashMap<>();
        for (int i = 0; i < 2; i++) {
            for (File child : children[i]) {
                String name = child.getName();
                String key = name.toLowerCase(Locale.ROOT);
                if (name.startsWith(".") || Files.isSymbolicLink(child.toPath()) || found.containsKey(key)) continue;
                boolean isWorkshop = new File(child, METADATA).isFile();
                if (isWorkshop != workshop
                        || !child.isDirectory() && !key.endsWith(".gma")) continue;
                found.put(key, read(child, i == 0, names.get(1 - i).contains(key), isWorkshop));
            }
        }
        List<Addon> result = new ArrayList<>(found.values());
        result.sort((a, b) -> {
            int order = String.CASE_INSENSITIVE_ORDER.compare(a.title(), b.title());
            return order != 0 ? order : a.id.compareTo(b.id);
        });
        return result;
    }

    private static Addon read(File file, boolean enabled, boolean conflict, boolean workshop) {
        if (workshop) {
            JSONObject meta = readMeta(file);
            long size = meta.optLong("size", -1);
            return new Addon(file.getName(), Kind.WORKSHOP, file, enabled, conflict, false,
                    size >= 0 ? size : size(file), meta);
        }
        JSONObject meta = new JSONObject();
        if (file.isDirectory()) {
            // A hand-made add-on folder may describe itself in addon.json.
            File described = new File(file, "addon.json");
            if (described.isFile()) meta = readJson(described);
            return new Addon(file.getName(), Kind.LOCAL_FOLDER, file, enabled, conflict,
                    new File(file, BUILTIN_MARKER).exists(), size(file), meta);
        }
        try {
            GmaArchive.Info info = GmaArchive.readHeaderAny(file);
            meta.put("title", info.title).put("author", info.author).put("type", info.type)
                    .put("tags", new JSONArray(info.tags));
        } catch (IOException | JSONException unreadable) {
            // Listed by its file name; the game reports what is wrong with it.
        }
        return new Addon(file.getName(), Kind.LOCAL_GMA, file, enabled, conflict, false, file.length(), meta);
    }

    /** The metadata of a Workshop install; an unreadable file gives an empty one. */
    private static JSONObject readMeta(File folder) {
        return readJson(new File(folder, METADATA));
    }

    private static JSONObject readJson(File file) {
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException unreadable) {
            return new JSONObject();
        }
    }

    /** Bytes of the files under file, without following links; unreadable folders count nothing. */
    static long size(File file) {
        if (Files.isSymbolicLink(file.toPath())) return 0;
        if (!file.isDirectory()) return file.length();
        File[] children = file.listFiles();
        long total = 0;
        if (children != null) for (File child : children) total += size(child);
        return total;
    }

    /** One collection per id found in the Workshop add-ons' metadata, by name. */
    static List<Group> groups(List<Addon> addons) {
        Map<String, Group> found = new LinkedHashMap<>();
        for (Addon addon : addons) {
            if (addon.local()) continue;
            JSONArray collections = mergeCollections(addon.meta.optJSONArray("collections"), null);
            for (int i = 0; i < collections.length(); i++) {
                Object value = collections.opt(i);
                String id = collectionId(value);
                Group group = found.get(id);
                if (group == null) found.put(id, group = new Group(id));
                if (group.title.isEmpty() && value instanceof JSONObject)
                    group.title = ((JSONObject) value).optString("title", "");
                group.addons.add(addon);
            }
        }
        List<Group> result = new ArrayList<>(found.values());
        result.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.name(), b.name()));
        return result;
    }

    /** The add-ons that belong to no collection. */
    static List<Addon> ungrouped(List<Addon> addons) {
        List<Addon> result = new ArrayList<>();
        for (Addon addon : addons)
            if (mergeCollections(addon.meta.optJSONArray("collections"), null).length() == 0) result.add(addon);
        return result;
    }

    /** Moves the add-on between addons and addons_disabled. */
    static void setEnabled(File root, File user, Addon addon, boolean enabled) throws IOException {
        if (addon.builtin) throw new IOException("内置附加内容无法更改：" + addon.title());
        if (addon.conflict) throw new IOException("启用和禁用的副本同时存在：" + addon.title());
        if (addon.enabled == enabled) return;
        File source = folder(root, addon.enabled ? ADDONS : DISABLED, addon.id);
        File target = folder(root, enabled ? ADDONS : DISABLED, addon.id);
        if (!source.exists()) throw new IOException("菜单打开时附加内容已变更：" + addon.title());
        if (target.exists()) throw new IOException("文件已存在：" + target.getName());
        Storage.mkdir(target.getParentFile());
        Files.move(source.toPath(), target.toPath());
    }

    /** Deletes every copy of the add-on, enabled or disabled. */
    static void remove(File root, File user, Addon addon) throws IOException {
        if (addon.builtin) throw new IOException("内置附加内容无法删除：" + addon.title());
        for (String place : new String[]{ADDONS, DISABLED}) {
            File copy = folder(root, place, addon.id);
            if (Files.exists(copy.toPath(), LinkOption.NOFOLLOW_LINKS)) Storage.delete(copy);
        }
    }

    static void setGroupEnabled(File root, File user, Group group, boolean enabled) throws IOException {
        List<String> failed = new ArrayList<>();
        for (Addon addon : group.addons) {
            try {
                setEnabled(root, user, addon, enabled);
            } catch (IOException failure) {
                failed.add(addon.title() + ": " + failure.getMessage());
            }
        }
        report(failed, group);
    }

    /**
     * Deletes the collection's add-ons. Unless includeShared, an add-on that belongs to other
     * collections too is kept for them and only loses this one.
     */
    static void removeGroup(File root, File user, Group group, boolean includeShared) throws IOException {
        List<String> failed = new ArrayList<>();
        for (Addon addon : group.addons) {
            try {
                JSONArray collections = mergeCollections(addon.meta.optJSONArray("collections"), null);
                if (includeShared || collections.length() <= 1) {
                    remove(root, user, addon);
                    continue;
                }
                JSONArray kept = new JSONArray();
                for (int i = 0; i < collections.length(); i++)
                    if (!group.id.equals(collectionId(collections.opt(i)))) kept.put(collections.opt(i));
                JSONObject meta = new JSONObject(addon.meta.toString()).put("collections", kept);
                Storage.atomicText(new File(addon.file, METADATA), meta.toString());
            } catch (IOException | JSONException failure) {
                failed.add(addon.title() + ": " + failure.getMessage());
            }
        }
        report(failed, group);
    }

    /** Every member was attempted; the first three reasons are given. */
    private static void report(List<String> failed, Group group) throws IOException {
        if (failed.isEmpty()) return;
        throw new IOException(failed.size() + " / " + group.addons.size() + " 个附加内容失败（"
                + String.join("; ", failed.subList(0, Math.min(3, failed.size())))
                + (failed.size() > 3 ? "; …" : "") + "）");
    }

    static long joinCacheSize(File root) {
        return size(new File(root, JOIN_CACHE));
    }

    static void clearJoinCache(File root) throws IOException {
        File cache = new File(root, JOIN_CACHE);
        File[] children = cache.listFiles();
        if (children == null) {
            if (cache.exists()) throw new IOException("无法读取 " + cache);
            return;
        }
        for (File child : children) Storage.delete(child);
    }

    /** An add-on's path in addons or addons_disabled; a name that is not a single entry is refused. */
    private static File folder(File root, String place, String name) throws IOException {
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0
                || name.indexOf('\\') >= 0 || name.indexOf(0) >= 0)
            throw new IOException("无效的附加内容名称：" + name);
        return new File(new File(root, place), name);
    }

    /**
     * id is the folder or file name in addons or addons_disabled, as the game names it when it asks
     * for a removal. file is the enabled copy when there are two (conflict).
     */
    static final class Addon {
        final String id;
        final Kind kind;
        final File file;
        final boolean enabled;
        final boolean conflict;
        final boolean builtin;
        /** Downloaded for joining a server: those stay in the join cache, which list does not read. */
        final boolean serverCache = false;
        final long size;
        final JSONObject meta;

        Addon(String id, Kind kind, File file, boolean enabled, boolean conflict, boolean builtin,
                long size, JSONObject meta) {
            this.id = id;
            this.kind = kind;
            this.file = file;
            this.enabled = enabled;
            this.conflict = conflict;
            this.builtin = builtin;
            this.size = size;
            this.meta = meta;
        }

        String title() {
            String title = meta.optString("title", "").trim();
            return !title.isEmpty() ? title : kind == Kind.LOCAL_GMA ? GmaArchive.archiveStem(id) : id;
        }

        String author() {
            return meta.optString("author", "").trim();
        }

        boolean local() {
            return kind != Kind.WORKSHOP;
        }
    }

    /** A Workshop collection as recorded in its add-ons' metadata. */
    static final class Group {
        final String id;
        String title = "";
        final List<Addon> addons = new ArrayList<>();

        Group(String id) {
            this.id = id;
        }

        String name() {
            return title.isEmpty() ? "合集 " + id : title;
        }

        int enabled() {
            int count = 0;
            for (Addon addon : addons) if (addon.enabled) count++;
            return count;
        }

        long size() {
            long total = 0;
            for (Addon addon : addons) total += Math.max(0, addon.size);
            return total;
        }

        /** Members that other collections use too. */
        int shared() {
            int count = 0;
            for (Addon addon : addons)
                if (mergeCollections(addon.meta.optJSONArray("collections"), null).length() > 1) count++;
            return count;
        }
    }
}
