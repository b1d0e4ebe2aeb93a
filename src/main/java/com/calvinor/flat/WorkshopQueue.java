package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个创意工坊项目或合集的下载队列：审阅时的选择、每个项目的状态，保存在一个 JSON 文件中。
 * The file carries the download token, so a resumed download finds its own queue again and a
 * queue of an older request is never mistaken for the current one.
 */
final class WorkshopQueue {
    /** Space kept free beyond the selection: 512L << 20 = 536,870,912 bytes (512 MiB). */
    static final long RESERVE = 512L << 20;

    Phase phase = Phase.REVIEW;
    boolean includeLinked;
    final List<Entry> entries = new ArrayList<>();
    /** False when the queue holds one item (with what it requires) rather than a collection. */
    boolean collection;
    /** The collections were too large or nested too deeply to be listed completely. */
    boolean truncated;
    /** Every collection met while resolving, the root included, by id. */
    final Map<Long, Collection> collections = new LinkedHashMap<>();

    private final String token;
    private final long root;
    private final String title;
    private final Map<Long, Entry> byId = new LinkedHashMap<>();

    WorkshopQueue(String token, long root, String title) {
        this.token = token;
        this.root = root;
        this.title = title;
    }

    /** Entries are unique by id; the first one added for an id is kept. */
    void add(Entry entry) {
        if (byId.putIfAbsent(entry.id, entry) == null) entries.add(entry);
    }

    Entry get(long id) {
        return byId.get(id);
    }

    String name() {
        return title.isEmpty() ? Long.toUnsignedString(root) : title;
    }

    /** Linked entries come from collections that the root only links to. */
    boolean inScope(Entry entry) {
        return !entry.linked || includeLinked;
    }

    void setIncludeLinked(boolean value) {
        includeLinked = value;
        // Entries that leave the scope leave the selection too.
        for (Entry entry : entries) if (!inScope(entry)) entry.selected = false;
    }

    /** Only downloadable entries in scope can be selected; other requests select nothing. */
    void setSelected(Entry entry, boolean selected) {
        entry.selected = selected && entry.downloadable() && inScope(entry);
    }

    /** MISSING leaves out entries already installed at their latest version; ALL takes them too. */
    void select(Mode mode) {
        for (Entry entry : entries)
            setSelected(entry, mode == Mode.ALL || entry.installed != Installed.CURRENT);
    }

    /** installed maps item ids to {time updated, bytes}, as GmodAddons.installed gives them. */
    void annotate(Map<Long, long[]> installed) {
        for (Entry entry : entries) {
            long[] found = installed.get(entry.id);
            entry.installed = found == null ? Installed.MISSING
                    : current(entry, found) ? Installed.CURRENT : Installed.OUTDATED;
        }
    }

    /** An item whose update time is unknown (0) counts as current once installed. */
    private static boolean current(Entry entry, long[] found) {
        return found != null && (entry.time == 0 || found[0] >= entry.time);
    }

    Summary summary() {
        Summary result = new Summary();
        for (Collection value : collections.values()) if (value.linked) result.linkedCollections++;
        for (Entry entry : entries) {
            if (entry.linked && entry.downloadable()) {
                result.linkedAddons++;
                result.linkedBytes += entry.size;
            }
            if (!inScope(entry)) continue;
            if (!entry.downloadable()) {
                if (entry.reason == Reason.OTHER_GAME) result.otherGame++;
                else if (entry.reason == Reason.NOT_CONTENT) result.notContent++;
                else result.unavailable++;
                continue;
            }
            result.addons++;
            result.totalBytes += entry.size;
            if (entry.installed == Installed.CURRENT) result.current++;
            else if (entry.installed == Installed.OUTDATED) result.outdated++;
            else result.missing++;
            if (!entry.selected) continue;
            result.selected++;
            result.selectedBytes += entry.size;
            if (entry.status == Status.DONE) result.done++;
            else if (entry.status == Status.CURRENT) result.skipped++;
            else if (entry.status == Status.FAILED) result.failed++;
            else result.remaining++;
        }
        result.neededBytes = result.selected == 0 ? 0 : result.selectedBytes + RESERVE;
        return result;
    }

    /** {bytes of the selected entries already settled, bytes of all selected entries}. */
    long[] progressBytes() {
        long[] result = new long[2];
        for (Entry entry : entries) {
            if (!entry.selected || !inScope(entry)) continue;
            result[1] += entry.size;
            if (entry.status != Status.PENDING) result[0] += entry.size;
        }
        return result;
    }

    /** Failed entries go back to pending; a finished queue can then run again. */
    int retryFailed() {
        int count = 0;
        for (Entry entry : entries) {
            if (entry.status != Status.FAILED) continue;
            entry.status = Status.PENDING;
            entry.error = "";
            count++;
        }
        if (count > 0 && phase == Phase.FINISHED) phase = Phase.DOWNLOADING;
        return count;
    }

    /**
     * The collections an installed item is recorded under: the root collection, which the mod
     * manager shows as its group. A single item belongs to none.
     */
    JSONArray collectionsJson(Entry entry) {
        JSONArray result = new JSONArray();
        if (!collection || get(entry.id) == null) return result;
        try {
            result.put(new JSONObject().put("id", Long.toUnsignedString(root)).put("title", name()));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        return result;
    }

    /**
     * Downloads the selected entries still pending, saving the queue after each. A selected item
     * that has become current since the review (an earlier run installed it) is kept instead, and
     * so are the current items left unselected, so that their collection is recorded. A pause or
     * disconnect (steps.check throws) leaves the item pending; any other failure marks it failed and
     * the run goes on.
     */
    void run(File file, Steps steps) throws Exception {
        if (phase == Phase.REVIEW) throw new IOException("创意工坊选择尚未确认");
        Map<Long, long[]> installed = steps.installed();
        List<Entry> chosen = new ArrayList<>();
        for (Entry entry : entries)
            if (entry.selected && inScope(entry) && entry.downloadable()) chosen.add(entry);
        for (int i = 0; i < chosen.size(); i++) {
            Entry entry = chosen.get(i);
            if (entry.status != Status.PENDING) continue;
            steps.check();
            steps.starting(entry, i + 1, chosen.size());
            try {
                if (entry.installed != Installed.CURRENT && current(entry, installed.get(entry.id))) {
                    steps.keep(entry);
                    entry.status = Status.CURRENT;
                } else {
                    long free = steps.usableSpace();
                    if (entry.size > free - RESERVE)
                        throw new IOException("可用存储不足：此项目需要" + GmodAddons.sizeText(entry.size)
                                + "，另需保持 " + GmodAddons.sizeText(RESERVE) + " 空闲，但目前仅剩"
                                + GmodAddons.sizeText(Math.max(0, free)) + " 空闲");
                    steps.install(entry);
                    entry.status = Status.DONE;
                    entry.installed = Installed.CURRENT;
                }
                entry.error = "";
            } catch (InterruptedException interrupted) {
                throw interrupted;
            } catch (Exception failure) {
                // A failure caused by a pause or a lost connection is not the item's fault:
                // check() throws then, and the item stays pending for the resume.
                steps.check();
                entry.status = Status.FAILED;
                entry.error = failure.getMessage() != null ? failure.getMessage()
                        : failure.getClass().getSimpleName();
            }
            steps.cleanup(entry);
            save(file);
        }
        for (Entry entry : entries) {
            if (entry.selected || !inScope(entry) || !entry.downloadable()
                    || !current(entry, installed.get(entry.id))) continue;
            steps.check();
            try {
                steps.keep(entry);
            } catch (IOException gone) {
                // Best effort: the add-on itself is untouched, only its collection is not noted.
            }
        }
        phase = Phase.FINISHED;
        save(file);
    }

    void save(File file) throws IOException {
        try {
            JSONObject json = new JSONObject()
                    .put("token", token)
                    .put("root", Long.toUnsignedString(root))
                    .put("title", title)
                    .put("collection", collection)
                    .put("phase", phase.name())
                    .put("includeLinked", includeLinked)
                    .put("truncated", truncated);
            JSONArray groups = new JSONArray();
            for (Collection value : collections.values())
                groups.put(new JSONObject().put("id", Long.toUnsignedString(value.id))
                        .put("title", value.title).put("linked", value.linked));
            json.put("collections", groups);
            JSONArray items = new JSONArray();
            for (Entry entry : entries) {
                JSONArray sources = new JSONArray();
                for (long source : entry.sources) sources.put(Long.toUnsignedString(source));
                items.put(new JSONObject()
                        .put("id", Long.toUnsignedString(entry.id))
                        .put("title", entry.title)
                        .put("size", entry.size)
                        .put("time", entry.time)
                        .put("linked", entry.linked)
                        .put("requiredBy", Long.toUnsignedString(entry.requiredBy))
                        .put("sources", sources)
                        .put("reason", entry.reason == null ? "" : entry.reason.name())
                        .put("selected", entry.selected)
                        .put("status", entry.status.name())
                        .put("installed", entry.installed.name())
                        .put("error", entry.error));
            }
            json.put("entries", items);
            Storage.atomicText(file, json.toString());
        } catch (JSONException impossible) {
            throw new IOException("无法保存创意工坊队列", impossible);
        }
    }

    /** The saved queue, or null when there is none, it is unreadable or it is another request's. */
    static WorkshopQueue load(File file, String token) {
        if (token == null || !file.isFile()) return null;
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8));
            if (!token.equals(json.optString("token"))) return null;
            WorkshopQueue queue = new WorkshopQueue(token, Long.parseUnsignedLong(json.getString("root")),
                    json.optString("title"));
            queue.collection = json.optBoolean("collection");
            queue.phase = Phase.valueOf(json.getString("phase"));
            queue.includeLinked = json.optBoolean("includeLinked");
            queue.truncated = json.optBoolean("truncated");
            JSONArray groups = json.getJSONArray("collections");
            for (int i = 0; i < groups.length(); i++) {
                JSONObject value = groups.getJSONObject(i);
                long id = Long.parseUnsignedLong(value.getString("id"));
                queue.collections.put(id, new Collection(id, value.optString("title"),
                        value.optBoolean("linked")));
            }
            JSONArray items = json.getJSONArray("entries");
            for (int i = 0; i < items.length(); i++) {
                JSONObject value = items.getJSONObject(i);
                List<Long> sources = new ArrayList<>();
                JSONArray saved = value.getJSONArray("sources");
                for (int j = 0; j < saved.length(); j++) sources.add(Long.parseUnsignedLong(saved.getString(j)));
                String reason = value.optString("reason");
                Entry entry = new Entry(Long.parseUnsignedLong(value.getString("id")),
                        value.optString("title"), value.optLong("size"), value.optLong("time"),
                        value.optBoolean("linked"), Long.parseUnsignedLong(value.getString("requiredBy")),
                        sources, reason.isEmpty() ? null : Reason.valueOf(reason));
                entry.selected = value.optBoolean("selected");
                entry.status = Status.valueOf(value.getString("status"));
                entry.installed = Installed.valueOf(value.getString("installed"));
                entry.error = value.optString("error");
                queue.add(entry);
            }
            return queue;
        } catch (IOException | JSONException | IllegalArgumentException unreadable) {
            // A damaged file is treated like a missing one: the request is resolved again.
            return null;
        }
    }

    static void delete(File file) throws IOException {
        Files.deleteIfExists(file.toPath());
    }

    enum Mode { MISSING, ALL }

    enum Phase { REVIEW, DOWNLOADING, FINISHED }

    /** CURRENT: found already installed at its latest version when its turn came. */
    enum Status { PENDING, DONE, CURRENT, FAILED }

    enum Installed { MISSING, OUTDATED, CURRENT }

    /** Why an entry cannot be downloaded. */
    enum Reason { UNAVAILABLE, OTHER_GAME, NOT_CONTENT }

    static final class Entry {
        final long id;
        final String title;
        final long size;
        /** Steam's update time in seconds, 0 when unknown. */
        final long time;
        boolean linked;
        /** The item that requires this one, 0 for none. */
        final long requiredBy;
        /** The collections from the root down to the one that lists this entry. */
        final List<Long> sources;
        final Reason reason;
        /** Why the entry cannot be downloaded, "" when it can. */
        final String note;
        boolean selected;
        Status status = Status.PENDING;
        Installed installed = Installed.MISSING;
        String error = "";

        Entry(long id, String title, long size, long time, boolean linked, long requiredBy,
                List<Long> sources, Reason reason) {
            this.id = id;
            this.title = title;
            this.size = size;
            this.time = time;
            this.linked = linked;
            this.requiredBy = requiredBy;
            this.sources = new ArrayList<>(sources);
            this.reason = reason;
            note = reason == Reason.UNAVAILABLE ? "私有或已移除"
                    : reason == Reason.OTHER_GAME ? "来自另一款游戏"
                    : reason == Reason.NOT_CONTENT ? "不是插件" : "";
        }

        boolean downloadable() {
            return reason == null;
        }

        String name() {
            return title.isEmpty() ? Long.toUnsignedString(id) : title;
        }
    }

    static final class Collection {
        final long id;
        final String title;
        /** Linked: reached through another collection rather than being the root. */
        final boolean linked;

        Collection(long id, String title, boolean linked) {
            this.id = id;
            this.title = title;
            this.linked = linked;
        }

        String name() {
            return title.isEmpty() ? Long.toUnsignedString(id) : title;
        }
    }

    /**
     * Counts over the entries in scope, except the linked ones, which count whether or not they are
     * in scope. neededBytes is the selection plus RESERVE.
     */
    static final class Summary {
        int addons;
        long totalBytes;
        int current;
        int outdated;
        int missing;
        int unavailable;
        int otherGame;
        int notContent;
        int linkedCollections;
        int linkedAddons;
        long linkedBytes;
        int selected;
        long selectedBytes;
        long neededBytes;
        int done;
        int skipped;
        int failed;
        int remaining;
    }

    /**
     * One item's bytes for the progress display. Downloads report their own totals, which are
     * scaled onto the item's expected size; reports without a total (unpacking, installing) leave
     * it where it is, and it never goes back.
     */
    static final class ItemProgress {
        long done;
        long total;

        void start(long size) {
            done = 0;
            total = Math.max(0, size);
        }

        long update(long current, long max) {
            if (max > 0) {
                long part = Math.max(0, Math.min(current, max));
                if (total == 0) total = max;
                done = Math.max(done, (long) ((double) part / max * total));
            }
            return done;
        }

        /** "done / total", or "" while the size is unknown. */
        static String bytesText(long done, long total) {
            return total <= 0 ? "" : GmodAddons.sizeText(done) + " / " + GmodAddons.sizeText(total);
        }
    }

    /** What run needs from the download service, one item at a time. */
    interface Steps {
        void check() throws Exception;

        Map<Long, long[]> installed();

        long usableSpace();

        void starting(Entry entry, int index, int total);

        void install(Entry entry) throws Exception;

        void keep(Entry entry) throws Exception;

        void cleanup(Entry entry);
    }
}
