/*
 * Runs background Steam master-server lookups and hands the resulting game-server addresses back
 * as text events, polled by an integer handle. start() registers a Job and starts its worker
 * thread. The worker either logs on anonymously on the job's own client, with a pump thread
 * dispatching its callbacks, or borrows a shared GModSteamSession when the IdentityProvider given
 * to initialize() returns saved log-on details. It then sends one MasterServerQuery through
 * DirectoryService, unpacks the reply, and queues one "address=ip:port" event per distinct server,
 * or an "error=" event, followed by "done". poll() drains queued events, and cancel() or
 * shutdown() close jobs and release any borrowed session.
 */
package com.fennotro.platform;

import com.google.protobuf.ByteString;
import com.google.protobuf.UnknownFieldSet;

import in.dragonbra.javasteam.base.PacketClientMsgProtobuf;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverGameservers.CMsgClientGMSServerQuery;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverGameservers.CMsgGMSClientServerQueryResponse;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.SteamUnifiedMessages;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.UnifiedService;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.callback.ServiceMethodResponse;
import in.dragonbra.javasteam.steam.handlers.steamuser.LogOnDetails;
import in.dragonbra.javasteam.steam.handlers.steamuser.SteamUser;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackManager;
import in.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Steam Master Server query for the Garry's Mod server browser. */
public final class GModServerDirectory {
    /**
     * Holds the state of one query. The anonymous client and its callback manager exist for every
     * job but are connected only when no saved identity is available. events is the queue that
     * poll() drains, and the two futures turn connect and log-on callbacks into values the worker
     * can block on.
     */
    public static final class Job {
        final SteamClient anonymousClient = new SteamClient();
        final CallbackManager callbacks = new CallbackManager(anonymousClient);
        final ConcurrentLinkedQueue<String> events = new ConcurrentLinkedQueue<>();
        final ArrayList<Closeable> subscriptions = new ArrayList<>();
        final CompletableFuture<Void> connected = new CompletableFuture<>();
        final CompletableFuture<EResult> loggedOn = new CompletableFuture<>();
        final Thread pump;
        final Thread worker;
        volatile GModSteamSession session;
        volatile boolean closed;

        public Job() {
            subscriptions.add(callbacks.subscribe(ConnectedCallback.class, callback -> connected.complete(null)));
            subscriptions.add(callbacks.subscribe(LoggedOnCallback.class,
                    callback -> loggedOn.complete(callback.getResult())));
            // A disconnect fails both futures, so a worker blocked in get() wakes at once rather
            // than waiting out its 25-second timeout. get() wraps the failure in an
            // ExecutionException, not an IOException, so the generic error text is what gets
            // queued.
            subscriptions.add(callbacks.subscribe(DisconnectedCallback.class, callback -> {
                IOException exception = new IOException("Steam 服务器目录已断开");
                connected.completeExceptionally(exception);
                loggedOn.completeExceptionally(exception);
            }));
            // Dispatches callbacks in waits of up to 250 ms until the job is closed. An exception
            // from a callback is swallowed and the loop continues, unless the job is closed or the
            // thread is interrupted, so one failing callback does not stop the futures from
            // completing.
            pump = new Thread(() -> {
                while (!closed) {
                    try {
                        callbacks.runWaitCallbacks(250L);
                    } catch (Exception exception) {
                        if (closed || Thread.currentThread().isInterrupted()) {
                            break;
                        }
                    }
                }
            }, "GMod 服务器目录回调");
            worker = new Thread(this::query, "GMod 服务器目录");
            // Daemon threads, so a query stuck in a wait does not keep the JVM from exiting.
            pump.setDaemon(true);
            worker.setDaemon(true);
        }

        /**
         * Runs on the worker thread. stage records the step reached and is used only in the stderr
         * line when an exception is caught.
         */
        public void query() {
            String stage = "connecting";
            try {
                if (closed)
                    return;
                // The provider is read once into a local, so a concurrent shutdown() clearing it
                // cannot switch branches midway. A null provider and null saved details both
                // select the anonymous path. If savedIdentity() throws an IOException, its message
                // becomes the error event.
                IdentityProvider provider = identity;
                LogOnDetails savedIdentity = provider == null ? null : provider.savedIdentity();
                SteamClient client;
                if (savedIdentity == null) {
                    // Locks with close() so a job closed before it connects never opens the
                    // connection that close() has already torn down.
                    synchronized (this) {
                        if (closed)
                            return;
                        // The pump thread is started only on the anonymous path.
                        pump.start();
                        anonymousClient.connect();
                    }
                    connected.get(25, TimeUnit.SECONDS);
                    if (closed)
                        return;
                    stage = "sign-in";
                    anonymousClient.getHandler(SteamUser.class).logOnAnonymous();
                    // A non-OK result becomes an IOException whose message reaches the caller. A
                    // log-on that does not finish within 25 s raises a TimeoutException instead,
                    // which is reported with the generic text.
                    if (loggedOn.get(25, TimeUnit.SECONDS) != EResult.OK)
                        throw new IOException("在启动器中重新登录 Steam 以浏览互联网服务器。");
                    client = anonymousClient;
                } else {
                    stage = "sign-in";
                    GModSteamSession lease;
                    try {
                        // The acquire failure's own message is replaced with a fixed prompt to
                        // sign in again.
                        lease = GModSteamSession.acquire(() -> savedIdentity);
                    } catch (IOException exception) {
                        throw new IOException("在启动器中重新登录 Steam 以浏览互联网服务器。");
                    }
                    // Storing the lease under the lock means exactly one side releases it. Either
                    // close() finds it in session, or the worker finds closed already set and
                    // releases it here.
                    synchronized (this) {
                        if (closed) {
                            lease.release();
                            return;
                        }
                        session = lease;
                    }
                    client = lease.client;
                }
                stage = "sign-in";
                SteamUnifiedMessages messages = client.getHandler(SteamUnifiedMessages.class);
                messages.createService(DirectoryService.class);
                // The inner message carries the real request: the app ID, a filter on appid,
                // region code 255 and a cap of 20,000 servers.
                CMsgClientGMSServerQuery innerQuery = CMsgClientGMSServerQuery.newBuilder()
                        .setAppId(GModSteamSession.APP_ID)
                        .setFilterText("\\appid\\4000")
                        .setRegionCode(255)
                        .setMaxServers(20_000)
                        .build();
                CMsgClientGMSServerQuery query = CMsgClientGMSServerQuery.newBuilder()
                        .setAppId(GModSteamSession.APP_ID)
                        // The full query travels as a length-delimited unknown field 2.
                        .setUnknownFields(UnknownFieldSet.newBuilder()
                                .addField(2, UnknownFieldSet.Field.newBuilder()
                                        .addLengthDelimited(innerQuery.toByteString())
                                        .build())
                                .build())
                        .build();
                stage = "正在请求服务器";
                // The reply body arrives typed as the query builder, because DirectoryService
                // posts MasterServerQuery replies under the query class. A reply slower than 25 s
                // ends in a TimeoutException.
                ServiceMethodResponse response = messages
                        .sendMessage(CMsgClientGMSServerQuery.Builder.class,
                                "GameServers.MasterServerQuery#1", query)
                        .toFuture()
                        .get(25, TimeUnit.SECONDS);
                // AccessDenied gets its own message asking the user to sign in and remember the
                // session. Any other non-OK result is reported with its enum name.
                if (response.getResult() == EResult.AccessDenied)
                    throw new IOException("在启动器中登录 Steam 并记住会话以浏览互联网服务器。");
                if (response.getResult() != EResult.OK)
                    throw new IOException("Steam 目录查询失败：" + response.getResult());
                // The reply body is the query builder; the actual response sits in its unknown field 1.
                CMsgGMSClientServerQueryResponse data = response((CMsgClientGMSServerQuery.Builder) response.getBody());
                // A non-empty error string in the decoded reply counts as a rejection, even when
                // the call result was OK.
                if (!data.getError().isEmpty())
                    throw new IOException("Steam 拒绝了目录查询");
                // seen drops duplicate addresses, so a server listed twice produces one event. The
                // closed check stops queuing as soon as the job is cancelled.
                HashSet<String> seen = new HashSet<>();
                for (CMsgGMSClientServerQueryResponse.Server entry : data.getServersList()) {
                    if (closed)
                        return;
                    String address = address(entry, data.getDefaultServerData());
                    if (address == null)
                        continue;
                    if (seen.add(address))
                        events.add("address=" + address);
                }
                if (seen.isEmpty())
                    events.add("error=Steam 未返回任何 Garry's Mod 服务器");
            } catch (Exception exception) {
                // Once the job is closed, failures are not reported, because the interrupts and
                // the disconnect caused by close() surface here as exceptions.
                if (!closed) {
                    System.err.println("查询 GMod 服务器目录失败：" + stage + ": " + exception);
                    events.add("error=" + (exception instanceof IOException
                            ? exception.getMessage()
                            : "无法查询 Steam 服务器目录。请检查网络并刷新。"));
                }
            } finally {
                // "done" is queued on every exit path, including the early returns. Finished jobs
                // stay in JOBS, so poll() can still drain their events until cancel() removes
                // them.
                events.add("done");
                close();
            }
        }

        /**
         * Synchronized with the connect block and the session hand-off in query(), and idempotent.
         * Nulling session before releasing it means the lease is released only once. The worker is
         * interrupted only when close() is called from another thread, so the worker's own call
         * from its finally block does not interrupt itself.
         */
        public synchronized void close() {
            if (closed)
                return;
            closed = true;
            GModSteamSession lease = session;
            session = null;
            if (lease != null)
                lease.release();
            anonymousClient.disconnect();
            pump.interrupt();
            if (Thread.currentThread() != worker)
                worker.interrupt();
            for (Closeable subscription : subscriptions) {
                try {
                    subscription.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Supplies saved log-on details. A null return selects anonymous log-on.
     */
    public interface IdentityProvider {
        LogOnDetails savedIdentity() throws Exception;
    }

    private GModServerDirectory() {
    }

    /**
     * Handles start at 1, so the 0 that start() returns on refusal never collides with a real
     * handle.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(1);
    private static final ConcurrentHashMap<Integer, Job> JOBS = new ConcurrentHashMap<>();
    private static volatile IdentityProvider identity;

    public static void initialize(IdentityProvider provider) {
        identity = provider;
    }

    /**
     * The provider is cleared first, so workers that have not yet read it take the anonymous path.
     * Each registered job is then cancelled; removing keys while iterating is allowed on
     * ConcurrentHashMap.
     */
    public static void shutdown() {
        identity = null;
        for (int handle : JOBS.keySet()) {
            cancel(handle);
        }
    }

    /**
     * Returns 0 instead of a handle when eight jobs are already registered. Finished jobs count
     * toward that limit until cancel() removes them.
     */
    public static int start() {
        if (JOBS.size() >= 8)
            return 0;
        int handle = NEXT.getAndIncrement();
        Job job = new Job();
        JOBS.put(handle, job);
        job.worker.start();
        return handle;
    }

    /**
     * An unknown or cancelled handle yields a lone "done", so the caller stops polling. Otherwise
     * the call returns at most 256 events in queue order, which may be none while the query is
     * still running.
     */
    public static String[] poll(int handle) {
        Job job = JOBS.get(handle);
        if (job == null)
            return new String[] { "done" };
        ArrayList<String> values = new ArrayList<>();
        while (values.size() < 256) {
            String value = job.events.poll();
            if (value == null)
                break;
            values.add(value);
        }
        return values.toArray(new String[0]);
    }

    public static void cancel(int handle) {
        // The job is removed from JOBS before it is closed, so later polls on this handle answer
        // "done" at once.
        Job job = JOBS.remove(handle);
        if (job != null)
            job.close();
    }

    /** Extracts the query response carried in unknown field 1 of the reply body. */
    public static CMsgGMSClientServerQueryResponse response(CMsgClientGMSServerQuery.Builder body) throws IOException {
        List<ByteString> values =
                body.getUnknownFields().getField(1).getLengthDelimitedList();
        // Exactly one length-delimited value is required; zero values or several are reported as
        // an invalid reply.
        if (values.size() != 1)
            throw new IOException("Steam 返回了无效的目录回复");
        return CMsgGMSClientServerQueryResponse.parseFrom(values.get(0));
    }

    public static String address(CMsgGMSClientServerQueryResponse.Server entry,
                          CMsgGMSClientServerQueryResponse.Server defaults) {
        CMsgGMSClientServerQueryResponse.Server merged = defaults.toBuilder().mergeFrom(entry).build();
        int address = merged.hasServerIp()
                ? merged.getServerIp().getV4() : merged.getDeprecatedServerIp();
        int port = merged.getQueryPort();
        if (address == 0 || port <= 0 || port > 65535)
            return null;
        return ((address >>> 24) & 0xff) + "." + ((address >>> 16) & 0xff) + "."
                + ((address >>> 8) & 0xff) + "." + (address & 0xff) + ":" + port;
    }

    /**
     * Routes GameServers replies. Only MasterServerQuery responses are posted, as
     * CMsgClientGMSServerQuery bodies; other methods and all notifications are dropped.
     */
    public static final class DirectoryService extends UnifiedService {
        public DirectoryService(SteamUnifiedMessages unified) {
            super(unified);
        }

        @Override
        public String getServiceName() {
            return "GameServers";
        }

        @Override
        public void handleResponseMsg(String name, PacketClientMsgProtobuf packet) {
            if ("MasterServerQuery".equals(name)) {
                postResponseMsg(CMsgClientGMSServerQuery.class, packet);
            }
        }

        @Override
        public void handleNotificationMsg(String name, PacketClientMsgProtobuf packet) {
        }
    }
}
