package com.calvinor.flat;

import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient.PublishedFileDetails;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 将创意工坊项目或合集展开为下载队列。A collection's items are in scope; the collections it
 * links to are followed too, and their items are marked linked. The items that an item requires
 * are added after it, with the same scope.
 */
final class WorkshopCollection {
    /** Entries listed at most; beyond this the queue is marked truncated. */
    static final int LIMIT = 10_000;
    /** Links followed from the root at most. */
    static final int DEPTH = 8;
    /** Ids asked for in one request. */
    static final int BATCH = 100;
    /** Tries of one request; the waits between them double from one second. */
    static final int ATTEMPTS = 3;

    private final GameContentProfile profile;
    private final Fetch fetch;
    private final UpdateDownload.Sleeper sleeper;
    private final Progress progress;

    WorkshopCollection(GameContentProfile profile, Fetch fetch, UpdateDownload.Sleeper sleeper,
            Progress progress) {
        this.profile = profile;
        this.fetch = fetch;
        this.sleeper = sleeper;
        this.progress = progress;
    }

    /** token is the download request's, which the queue keeps so that load finds it again. */
    WorkshopQueue resolve(long rootId, String token) throws Exception {
        Map<Long, PublishedFileDetails> details = new HashMap<>();
        fetch(Collections.singletonList(rootId), details);
        PublishedFileDetails root = details.get(rootId);
        if (root == null) throw new IOException("创意工坊项目不存在、为私有或已被移除");
        WorkshopQueue queue = new WorkshopQueue(token, rootId, root.getTitle());
        queue.collection = isCollection(root);
        if (queue.collection) queue.collections.put(rootId, new WorkshopQueue.Collection(rootId, root.getTitle(), false));
        Deque<Pending> pending = new ArrayDeque<>();
        pending.add(new Pending(rootId, false, Collections.emptyList(), 0, 0));
        Set<Long> expanded = new HashSet<>();
        while (!pending.isEmpty()) {
            if (queue.entries.size() >= LIMIT) {
                queue.truncated = true;
                break;
            }
            // When the next id is unknown, it is fetched together with the following unknown ones,
            // in the order they were met.
            if (!details.containsKey(pending.peek().id)) {
                List<Long> wanted = new ArrayList<>();
                for (Pending next : pending) {
                    if (wanted.size() >= BATCH) break;
                    if (!details.containsKey(next.id) && !wanted.contains(next.id)) wanted.add(next.id);
                }
                fetch(wanted, details);
            }
            Pending next = pending.poll();
            PublishedFileDetails found = details.get(next.id);
            WorkshopQueue.Entry known = queue.get(next.id);
            if (known != null) {
                // Met again from the root's own scope: it is needed there too.
                if (!next.linked) known.linked = false;
                continue;
            }
            if (found != null && isCollection(found)) {
                if (!expanded.add(next.id)) continue;
                if (next.id != rootId) {
                    queue.collections.putIfAbsent(next.id, new WorkshopQueue.Collection(next.id, found.getTitle(), true));
                    if (next.depth > DEPTH) {
                        queue.truncated = true;
                        continue;
                    }
                }
                List<Long> chain = new ArrayList<>(next.sources);
                chain.add(next.id);
                // Items of the root are in scope; those of any collection it links to are linked.
                boolean linked = next.id != rootId;
                for (PublishedFileDetails.Child child : found.getChildrenList())
                    pending.add(new Pending(child.getPublishedfileid(), linked, chain, 0, next.depth + 1));
                continue;
            }
            queue.add(entry(next, found));
            if (found != null)
                for (PublishedFileDetails.Child child : found.getChildrenList())
                    pending.add(new Pending(child.getPublishedfileid(), next.linked, next.sources, next.id, next.depth));
        }
        return queue;
    }

    private WorkshopQueue.Entry entry(Pending next, PublishedFileDetails found) {
        if (found == null)
            return new WorkshopQueue.Entry(next.id, "", 0, 0, next.linked, next.requiredBy, next.sources,
                    WorkshopQueue.Reason.UNAVAILABLE);
        WorkshopQueue.Reason reason = null;
        if (found.getConsumerAppid() != 0 && found.getConsumerAppid() != profile.steamAppId)
            reason = WorkshopQueue.Reason.OTHER_GAME;
        else if (!hasContent(found))
            reason = WorkshopQueue.Reason.NOT_CONTENT;
        return new WorkshopQueue.Entry(next.id, found.getTitle(), found.getFileSize(),
                found.getTimeUpdated() & 0xFFFFFFFFL, next.linked, next.requiredBy, next.sources, reason);
    }

    /** A direct file or a content manifest; 0 and -1 both mean no manifest. */
    private static boolean hasContent(PublishedFileDetails details) {
        return !details.getFileUrl().isEmpty()
                || details.getHcontentFile() != 0 && details.getHcontentFile() != -1L;
    }

    /** A collection lists children and has no content of its own; an item's children are what it requires. */
    private static boolean isCollection(PublishedFileDetails details) {
        return details.getChildrenCount() > 0 && !hasContent(details);
    }

    /**
     * Asks for ids and files each answer under its id. An id that gets no answer is private or
     * removed and stays mapped to null. A failed request is tried again after a wait, unless
     * check() finds the session cancelled.
     */
    private void fetch(List<Long> ids, Map<Long, PublishedFileDetails> details) throws Exception {
        for (int attempt = 1; ; attempt++) {
            fetch.check();
            List<PublishedFileDetails> answer;
            try {
                answer = fetch.get(ids);
            } catch (InterruptedException interrupted) {
                throw interrupted;
            } catch (Exception failure) {
                if (attempt >= ATTEMPTS) throw failure;
                sleeper.sleep(1000L << (attempt - 1));
                continue;
            }
            for (long id : ids) details.put(id, null);
            for (PublishedFileDetails found : answer)
                // Steam answers a removed or hidden item with a result other than 1: it stays missing.
                if (ids.contains(found.getPublishedfileid()) && found.getResult() == 1)
                    details.put(found.getPublishedfileid(), found);
            if (progress != null) progress.parsed(details.size());
            return;
        }
    }

    private static final class Pending {
        final long id;
        final boolean linked;
        final List<Long> sources;
        final long requiredBy;
        final int depth;

        Pending(long id, boolean linked, List<Long> sources, long requiredBy, int depth) {
            this.id = id;
            this.linked = linked;
            this.sources = sources;
            this.requiredBy = requiredBy;
            this.depth = depth;
        }
    }

    interface Fetch {
        List<PublishedFileDetails> get(List<Long> ids) throws Exception;

        void check() throws Exception;
    }

    interface Progress {
        void parsed(int count);
    }
}
