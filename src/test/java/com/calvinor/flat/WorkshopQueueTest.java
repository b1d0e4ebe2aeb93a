/*
 * Checks WorkshopQueue: WorkshopCollection resolves it from a fixed table of Steam item details,
 * then the tests annotate it with installed versions, select by mode, save, reload and run it
 * through scripted install steps. resolve gives the collection a Fetch that records each batch of
 * ids it is asked for and can be made to throw a set number of times. The collection's sleeps go
 * into a list, so retries and back-off are checked without waiting. The tests share the asked,
 * slept and failures fields, and JUnit makes a fresh instance for each test.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient.PublishedFileDetails;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkshopQueueTest {
    /**
     * The request token the saved queue is bound to; loading with any other token is expected to
     * yield null.
     */
    private static final String TOKEN = "0b7e2c1a-8d34-4f5e-9a61-2c3d4e5f6a7b";
    /**
     * Collection 100 holds items 1 (which requires 5), 2, 3 (another game's), 4 (private: Steam
     * does not answer for it) and links collection 200, which holds item 6.
     */
    private static final String[] DETAILS = {
        "{id:100, title:'Pack', children:[1, 2, 3, 4, 200]}",
        "{id:1, title:'Cars', size:1000, url:'https://cdn.steamusercontent.com/1', time:50, children:[5]}",
        "{id:2, title:'Maps', size:2000, manifest:77, time:60}",
        "{id:3, title:'Other', size:10, manifest:8, app:220}",
        "{id:5, title:'Base', size:500, manifest:9, time:10}",
        "{id:200, title:'Linked', children:[6]}",
        "{id:6, title:'Extra', size:3000, manifest:11}",
    };

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Every id batch passed to the fetch, in call order.
     */
    private final List<List<Long>> asked = new ArrayList<>();
    /**
     * Each delay in milliseconds that the collection hands to its sleeper.
     */
    private final List<Long> slept = new ArrayList<>();
    /**
     * How many of the next fetch calls throw before any succeeds.
     */
    private int failures;

    /**
     * Builds details with result 1 from a compact JSON line. A missing size, manifest or time
     * falls back to 0 and a missing url to an empty string. The app id defaults to 4000 unless app
     * is given, which is why item 3, with app 220, counts as another game's.
     */
    private static PublishedFileDetails details(String json) throws Exception {
        JSONObject value = new JSONObject(json);
        PublishedFileDetails.Builder builder = PublishedFileDetails.newBuilder()
                .setPublishedfileid(value.getLong("id")).setResult(1).setTitle(value.getString("title"))
                .setFileSize(value.optLong("size")).setFileUrl(value.optString("url"))
                .setHcontentFile(value.optLong("manifest")).setConsumerAppid(value.optInt("app", 4000))
                .setTimeUpdated(value.optInt("time"));
        JSONArray children = value.optJSONArray("children");
        // The null check lets items without children skip the loop.
        for (int i = 0; children != null && i < children.length(); i++)
            builder.addChildren(PublishedFileDetails.Child.newBuilder().setPublishedfileid(children.getLong(i)));
        return builder.build();
    }

    private WorkshopQueue resolve(long root) throws Exception {
        Map<Long, PublishedFileDetails> known = new HashMap<>();
        for (String json : DETAILS) {
            PublishedFileDetails value = details(json);
            known.put(value.getPublishedfileid(), value);
        }
        WorkshopCollection.Fetch fetch = new WorkshopCollection.Fetch() {
            @Override public List<PublishedFileDetails> get(List<Long> ids) throws Exception {
                asked.add(new ArrayList<>(ids));
                // A failing call uses up one failure and throws before answering, so a retry has
                // to send the same batch again.
                if (failures > 0) {
                    failures--;
                    throw new IOException("timeout");
                }
                List<PublishedFileDetails> answer = new ArrayList<>();
                // as Steam does, an item it doesn't have comes back with result 9
                for (long id : ids) answer.add(known.containsKey(id) ? known.get(id)
                        : PublishedFileDetails.newBuilder().setPublishedfileid(id).setResult(9).build());
                return answer;
            }

            @Override public void check() {}
        };
        // slept::add takes the place of the sleeper, so each back-off delay is recorded instead of
        // waited out.
        return new WorkshopCollection(GameContentProfile.GARRYSMOD, fetch, slept::add, null).resolve(root, TOKEN);
    }

    /**
     * Collects entry ids in queue order, optionally only those marked selected.
     */
    private static List<Long> ids(List<WorkshopQueue.Entry> entries, boolean selectedOnly) {
        List<Long> result = new ArrayList<>();
        for (WorkshopQueue.Entry entry : entries) if (!selectedOnly || entry.selected) result.add(entry.id);
        return result;
    }

    @Test
    public void collectionResolvesIntoASavedQueueWhoseSelectionFollowsTheMode() throws Exception {
        WorkshopQueue queue = resolve(100);
        assertTrue(queue.collection);
        assertEquals("Pack", queue.name());
        // The root's children come first, then item 5, which item 1 requires, then item 6 from the
        // linked collection; the collections 100 and 200 are not entries themselves.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L), ids(queue.entries, false));
        assertEquals(1L, queue.get(5).requiredBy);
        assertTrue(queue.get(6).linked);
        assertEquals(Arrays.asList(100L, 200L), queue.get(6).sources);
        assertEquals("Linked", queue.collections.get(200L).name());
        assertEquals("来自另一款游戏", queue.get(3).note);
        // Item 4 cannot be downloaded because the fetch answered it with result 9.
        assertFalse(queue.get(4).downloadable());

        Map<Long, long[]> installed = new HashMap<>();
        // Each installed value pairs an update time with a size: item 2 matches its details (60,
        // 2000) and so is current, while item 5's time 5 is older than its 10, making it outdated.
        installed.put(2L, new long[] {60, 2000});
        installed.put(5L, new long[] {5, 500});
        queue.annotate(installed);
        queue.select(WorkshopQueue.Mode.MISSING);
        // MISSING picks item 1, which is not installed, and item 5, which is outdated; it skips
        // current item 2, item 3 from the other game, unavailable item 4 and linked item 6.
        assertEquals(Arrays.asList(1L, 5L), ids(queue.entries, true));
        WorkshopQueue.Summary summary = queue.summary();
        // The three addons are items 1, 2 and 5; item 6 is counted only as linked, giving
        // linkedBytes 3000.
        assertEquals(3, summary.addons);
        assertEquals(1, summary.current);
        assertEquals(1, summary.outdated);
        assertEquals(1, summary.missing);
        assertEquals(1, summary.otherGame);
        assertEquals(1, summary.unavailable);
        assertEquals(1, summary.linkedCollections);
        assertEquals(3000, summary.linkedBytes);
        // Needed space is the sizes of the selected items, 1000 + 500, plus the fixed reserve.
        assertEquals(1500 + WorkshopQueue.RESERVE, summary.neededBytes);

        File file = new File(temp.getRoot(), "workshop-queue.json");
        queue.save(file);
        // A file saved for one token is ignored when loaded for another.
        assertNull(WorkshopQueue.load(file, "another-request"));
        WorkshopQueue loaded = WorkshopQueue.load(file, TOKEN);
        assertEquals(Arrays.asList(1L, 5L), ids(loaded.entries, true));
        assertEquals(WorkshopQueue.Installed.OUTDATED, loaded.get(5).installed);
        assertEquals(Arrays.asList(100L, 200L), loaded.get(6).sources);
        // collectionsJson lists the collections that hold an entry, here starting with the root,
        // Pack.
        assertEquals("Pack", loaded.collectionsJson(loaded.get(1)).getJSONObject(0).getString("title"));

        loaded.setIncludeLinked(true);
        loaded.select(WorkshopQueue.Mode.ALL);
        // With linked items included, ALL selects every downloadable entry of this game, leaving
        // out items 3 and 4.
        assertEquals(Arrays.asList(1L, 2L, 5L, 6L), ids(loaded.entries, true));
        // A private item cannot be chosen by hand either.
        loaded.setSelected(loaded.get(4), true);
        assertFalse(loaded.get(4).selected);
    }

    @Test
    public void failedRequestsAreRetriedAndAMissingRootIsRefused() throws Exception {
        // The first two fetches throw, and the expected back-off delays are 1000 and then 2000 ms
        // before the third succeeds.
        failures = 2;
        assertEquals(6, resolve(100).entries.size());
        assertEquals(Arrays.asList(1000L, 2000L), slept);
        asked.clear();
        try {
            resolve(4);
            fail("a private item resolved");
        } catch (IOException expected) {
            // Resolving item 4 as the root sends a single request and is refused with an
            // IOException, with no retry.
            assertEquals(Arrays.asList(Arrays.asList(4L)), asked);
        }
    }

    @Test
    public void runInstallsKeepsAndFailsItemsAndStopsOnAPause() throws Exception {
        WorkshopQueue queue = resolve(100);
        queue.setIncludeLinked(true);
        // Without annotate nothing is known as installed, so MISSING with linked items selects 1,
        // 2, 5 and 6, the four shown in each start count.
        queue.select(WorkshopQueue.Mode.MISSING);
        queue.phase = WorkshopQueue.Phase.DOWNLOADING;
        File file = new File(temp.getRoot(), "queue.json");
        Map<Long, long[]> installed = new HashMap<>();
        // Item 1 was installed by an earlier, interrupted run, after the review.
        installed.put(1L, new long[] {50, 1000});
        List<String> done = new ArrayList<>();
        // cancel: the next install is cut off by a pause, which check() then reports.
        boolean[] cancel = {false};
        boolean[] paused = {false};
        // Usable space stays at RESERVE + 2500, which leaves room for the 2000- and 500-byte items
        // but not for item 6's 3000, so item 6 fails.
        long[] space = {WorkshopQueue.RESERVE + 2500};
        WorkshopQueue.Steps steps = new WorkshopQueue.Steps() {
            @Override public void check() throws Exception {
                if (paused[0]) throw new InterruptedException();
            }
            @Override public Map<Long, long[]> installed() { return installed; }
            @Override public long usableSpace() { return space[0]; }
            @Override public void starting(WorkshopQueue.Entry entry, int index, int total) {
                done.add("start " + entry.id + " " + index + "/" + total);
            }
            @Override public void install(WorkshopQueue.Entry entry) throws Exception {
                if (cancel[0]) {
                    paused[0] = true;
                    throw new IOException("Canceled");
                }
                done.add("install " + entry.id);
            }
            @Override public void keep(WorkshopQueue.Entry entry) { done.add("keep " + entry.id); }
            @Override public void cleanup(WorkshopQueue.Entry entry) { done.add("cleanup " + entry.id); }
        };
        queue.run(file, steps);
        // Each item gets a start, then keep or install, then cleanup; item 1 is kept because its
        // installed time and size match its details, and item 6 gets no install.
        assertEquals(Arrays.asList("start 1 1/4", "keep 1", "cleanup 1", "start 2 2/4", "install 2", "cleanup 2",
                "start 5 3/4", "install 5", "cleanup 5", "start 6 4/4", "cleanup 6"), done);
        assertEquals(WorkshopQueue.Status.CURRENT, queue.get(1).status);
        assertEquals(WorkshopQueue.Status.FAILED, queue.get(6).status);
        assertTrue(queue.get(6).error.startsWith("可用存储不足"));
        // The counts are read back from the saved file, which shows that run writes its progress
        // there.
        WorkshopQueue.Summary summary = WorkshopQueue.load(file, TOKEN).summary();
        assertEquals(2, summary.done);
        assertEquals(1, summary.skipped);
        assertEquals(1, summary.failed);
        assertEquals(WorkshopQueue.Phase.FINISHED, queue.phase);
        // Both progress values are 1000 + 2000 + 500 + 3000 = 6500, the sizes of the four selected
        // items.
        assertArrayEquals(new long[] {6500, 6500}, queue.progressBytes());

        // retryFailed reports the one failed item, item 6, and puts the queue back into the
        // downloading phase.
        assertEquals(1, queue.retryFailed());
        assertEquals(WorkshopQueue.Phase.DOWNLOADING, queue.phase);
        cancel[0] = true;
        // With RESERVE + 3500 available, item 6 now passes the space check and reaches install,
        // where the cancel fires.
        space[0] += 1000;
        done.clear();
        try {
            queue.run(file, steps);
            fail("a paused run went on");
        } catch (InterruptedException expected) {
            // Not the item's fault: it stays pending for the resume, and its download is kept.
            assertEquals(WorkshopQueue.Status.PENDING, queue.get(6).status);
            assertFalse(done.contains("cleanup 6"));
        }
    }
}
