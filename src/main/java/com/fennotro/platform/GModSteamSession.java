/*
 * Keeps one process-wide, logged-on Steam client that callers borrow with acquire() and return
 * with release(). The first acquirer creates the session and runs logOn() on its own thread. A
 * daemon pump thread dispatches callbacks, which complete the connected and loggedOn futures and
 * record the playing-session state. Later acquirers block on the ready future instead of logging
 * on again. A disconnect, a log-off or a pump failure goes through lose(), which fails pending
 * futures, notifies listeners and closes the session; a single reaper thread closes the current
 * session once it has had no users for IDLE_CLOSE_MS.
 */
package com.fennotro.platform;

import in.dragonbra.javasteam.enums.EOSType;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.steam.handlers.steamapps.GamePlayedInfo;
import in.dragonbra.javasteam.steam.handlers.steamapps.SteamApps;
import in.dragonbra.javasteam.steam.handlers.steamauthticket.SteamAuthTicket;
import in.dragonbra.javasteam.steam.handlers.steamuser.LogOnDetails;
import in.dragonbra.javasteam.steam.handlers.steamuser.SteamUser;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOffCallback;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.PlayingSessionStateCallback;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackManager;
import in.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A shared, logged-on Steam connection for the game.
 *
 * <ul>
 *   <li>the log-on happens once, by the first user of the session;</li>
 *   <li>the disconnect/log-off callbacks are pumped here and reported to
 *       registered {@link Listener}s;</li>
 *   <li>the session can advertise the entered server as the played game.</li>
 * </ul>
 *
 * <p>The session refcounts its users and is closed by an idle reaper once no
 * user has held it for 10 minutes, so short trips between servers need no
 * re-log-on.
 */
final class GModSteamSession {

    /**
     * Written as the app id field of every GamePlayedInfo that gamePlayed() builds.
     */
    static final int APP_ID = 4000;
    /** Close an idle session after this many milliseconds, no re-log-on for short trips. */
    static final long IDLE_CLOSE_MS = 10L * 60 * 1000;
    /**
     * How long after the session was created advertise() waits for Steam to
     * report a playing session state.
     */
    static final long PLAYING_STATE_WAIT_MS = 1500;

    /** Notified once when the connection dies. */
    public interface Listener {
        /**
         * Called on the pump thread from inside lose(), before close() has run, so the session is
         * not yet marked closed while listeners run.
         */
        void lost(String message);
    }

    /**
     * The session acquire() hands out; read and replaced only under the class lock, and cleared by
     * close() or shutdown().
     */
    private static GModSteamSession current;
    /** The single reaper thread - also restarted when needed. */
    private static Thread reaper;

    /**
     * Each session owns its client and callback manager; callbacks are dispatched only by this
     * session's pump thread.
     */
    final SteamClient client = new SteamClient();
    final CallbackManager callbacks = new CallbackManager(client);

    /**
     * Handles for every callback subscription; close() closes each of them.
     */
    private final ArrayList<Closeable> subscriptions = new ArrayList<>();
    /**
     * Copy-on-write so lose() can iterate on the pump thread while other threads add or remove
     * listeners.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * connected and loggedOn are completed by their callbacks, or failed by lose() so the timed
     * waits in logOn() end at once.
     */
    private final CompletableFuture<Void> connected = new CompletableFuture<>();
    private final CompletableFuture<EResult> loggedOn = new CompletableFuture<>();
    /**
     * Completed only by logOn(), normally after a good log-on or exceptionally on failure;
     * acquire() and live() rely on it.
     */
    private final CompletableFuture<Void> ready = new CompletableFuture<>();
    private final Thread pump;
    /**
     * Base of the wait in advertise(), so the wait is measured from creation and not from the
     * call.
     */
    private final long createdAt = System.currentTimeMillis();

    // Steam reports the playing-session state after logging on, from the
    // pump thread: right after log-on the value is unknown (not 'not blocked').
    // Written in the callback, read in advertise() from another thread -
    // hence volatile.
    private volatile boolean playingBlocked;
    private volatile boolean playingStateKnown;

    /**
     * Replaced by the saved login's OS type when that is set, and sent with every
     * notifyGamesPlayed call.
     */
    private volatile EOSType osType = EOSType.AndroidUnknown;
    private volatile long userID;
    /**
     * Set only inside close() under the session lock; read without a lock by the pump loop,
     * acquire(), live() and advertise().
     */
    private volatile boolean closed;

    // everything below is guarded by 'this'
    private int users;
    /**
     * Zero until the user count first drops to zero; shouldCloseIdle() treats zero as not idle.
     */
    private long idleSince;
    /**
     * Owner of the current presence, compared by identity in clearAdvertisement().
     */
    private Object advertiser;

    private GModSteamSession() {
        // Adds the auth-ticket handler only if the client does not already have one.
        if (client.getHandler(SteamAuthTicket.class) == null) {
            client.addHandler(new SteamAuthTicket());
        }
        // Subscriptions are registered before logOn() starts the pump, so no callback is
        // dispatched before its handler exists.
        subscriptions.add(callbacks.subscribe(ConnectedCallback.class, c -> connected.complete(null)));
        subscriptions.add(callbacks.subscribe(LoggedOnCallback.class,
                c -> loggedOn.complete(c.getResult())));
        subscriptions.add(callbacks.subscribe(PlayingSessionStateCallback.class, c -> {
            playingBlocked = c.isPlayingBlocked();
            playingStateKnown = true;
        }));
        subscriptions.add(callbacks.subscribe(DisconnectedCallback.class,
                c -> lose("Steam 连接丢失。请重新连接服务器。")));
        subscriptions.add(callbacks.subscribe(LoggedOffCallback.class,
                c -> lose(loggedOffMessage(c.getResult()))));
        // The pump only serves this session's own callback manager.
        pump = new Thread(() -> {
            // runWaitCallbacks returns after at most 250 ms, so the loop sees the closed flag soon
            // after close().
            while (!closed) {
                try {
                    callbacks.runWaitCallbacks(250);
                } catch (Exception e) {
                    // Errors after the session was closed or interrupted are
                    // expected and not reported.
                    if (!closed && !Thread.currentThread().isInterrupted()) {
                        lose("无法处理 Steam 身份验证。请重新连接服务器。");
                    }
                    break;
                }
            }
        }, "GMod Steam session callbacks");
        // A daemon thread does not keep the JVM alive; it is started later by logOn(), not here.
        pump.setDaemon(true);
    }

    /**
     * Acquire a user of the session. The first caller runs the log-on (and may
     * fail with an IOException); later callers wait for the running session.
     * Every successful acquire must be paired with release().
     */
    public static GModSteamSession acquire(GModServerDirectory.IdentityProvider provider) throws Exception {
        boolean fresh;
        GModSteamSession session;
        synchronized (GModSteamSession.class) {
            // A closed session is replaced, never reused.
            fresh = current == null || current.closed;
            if (fresh) {
                current = new GModSteamSession();
            }
            session = current;
            // The user is counted under the class lock before log-on, so the reaper cannot close a
            // session that is still logging on, and under the session lock that release() holds.
            synchronized (session) { session.users++; }
            // The reaper field is guarded by the class lock, which is held here.
            startReaper();
        }
        try {
            if (fresh) {
                // Log-on runs outside the class lock so other callers can enter and wait on ready.
                session.logOn(provider);
            } else {
                // A failed log-on surfaces as an ExecutionException wrapping the IOException; a
                // timeout throws TimeoutException, which the second catch handles.
                session.ready.get(80, TimeUnit.SECONDS);
            }
            // A session that died in the meantime must not be handed out.
            if (session.closed) {
                throw new IOException("Steam 连接丢失。请重新连接服务器。");
            }
            return session;
        } catch (ExecutionException e) {
            // Every failure path undoes the users++ above before rethrowing.
            session.release();
            Throwable cause = e.getCause();
            // Unwraps so the caller sees the IOException from logOn() with its user-facing
            // message.
            if (cause instanceof Exception) throw (Exception) cause;
            throw e;
        } catch (Exception e) {
            session.release();
            throw e;
        }
    }

    /** Connect and log on with the provider's saved login. */
    private void logOn(GModServerDirectory.IdentityProvider provider) throws Exception {
        try {
            if (provider == null) {
                throw new IOException("Steam 登录在此游戏会话中不可用。请重启应用。");
            }
            LogOnDetails details = provider.savedIdentity();
            if (details == null) {
                throw new IOException("在启动器中登录 Steam 并记住会话以加入 Steam 服务器。");
            }
            if (details.getClientOSType() != null) osType = details.getClientOSType();
            // Only the fresh acquirer reaches this, so the pump is started once per session.
            pump.start();
            client.connect();
            // Waits up to 30 s; if a disconnect arrives first, lose() fails the future and this
            // throws at once.
            connected.get(30, TimeUnit.SECONDS);
            // Log-on is sent only after the connection is up.
            client.getHandler(SteamUser.class).logOn(details);
            EResult result = loggedOn.get(45, TimeUnit.SECONDS);
            // The access token is no longer needed once the log-on answered.
            details.setAccessToken(null);
            if (result != EResult.OK) {
                throw new IOException("Steam 登录失败：" + result + "。请在启动器中重新登录。");
            }
            // Stored before ready completes, so acquirers woken by ready see the account's id.
            userID = client.getSteamID().convertToUInt64();
            // Wakes acquirers that are waiting in acquire().
            ready.complete(null);
        } catch (Exception e) {
            // IOExceptions keep their message; timeouts and other failures become one generic
            // IOException.
            Exception failure = e instanceof IOException ? e
                    : new IOException("无法登录 Steam。请检查网络并在启动器中重新登录。");
            // ready is failed before close() so waiting acquirers get this failure instead of
            // running into their timeout.
            ready.completeExceptionally(failure);
            close();
            throw failure;
        }
    }

    /** The current session if its log-on succeeded and it is still open and in use. */
    public static GModSteamSession live() {
        GModSteamSession s;
        synchronized (GModSteamSession.class) {
            s = current;
        }
        // A session whose log-on is pending or failed counts as not live.
        if (s == null || s.closed || !s.ready.isDone() || s.ready.isCompletedExceptionally()) return null;
        // Reads users and closed under the same lock that release() and close() use.
        synchronized (s) {
            // Never hand out a session that dropped since the check above.
            return s.users > 0 && !s.closed ? s : null;
        }
    }

    public long userID() { return userID; }

    public void addListener(Listener l) { listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }
    public boolean isClosed() { return closed; }

    /** Release a user. Marks the session closable after IDLE_CLOSE_MS. */
    public synchronized void release() {
        // Extra release() calls cannot push the count below zero.
        if (users > 0) users--;
        // Starts the idle clock that the reaper compares against IDLE_CLOSE_MS.
        if (users == 0) idleSince = System.currentTimeMillis();
    }

    /**
     * Set the saved account to advertise the currently entered server.
     * False means presence was not changed: the session is closed, playing
     * is blocked, the address is invalid, or the wait was interrupted.
     */
    public boolean advertise(Object owner, String gameIp, int port, long gameId) {
        if (closed) return false;
        // Give Steam a bounded time to report its playing state before
        // overwriting the game presence.
        long deadline = createdAt + PLAYING_STATE_WAIT_MS;
        // Example: a call 400 ms after creation waits up to 1100 ms; a call 2000 ms after creation
        // gets a negative remainder and does not wait.
        long remaining = deadline - System.currentTimeMillis();
        while (!playingStateKnown && remaining > 0 && !closed) {
            try {
                // Polls in steps of at most 50 ms until the state is known, the deadline passes or
                // the session closes.
                Thread.sleep(Math.min(remaining, 50));
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller before giving up.
                Thread.currentThread().interrupt();
                return false;
            }
            remaining = deadline - System.currentTimeMillis();
        }
        // An unknown state still advertises; only a reported block prevents it.
        if (!shouldAdvertise(playingStateKnown, playingBlocked) || closed) return false;
        GamePlayedInfo entry;
        try {
            // An invalid address or port leaves the presence untouched.
            entry = gamePlayed(gameIp, port, gameId);
        } catch (IOException e) {
            return false;
        }
        // The notification and the owner update are made under the lock that clearAdvertisement()
        // and close() also take, so they cannot interleave.
        synchronized (this) {
            client.getHandler(SteamApps.class).notifyGamesPlayed(Collections.singletonList(entry), osType);
            advertiser = owner;
            return true;
        }
    }

    /** Withdraw only this owner's advertisement; a newer owner is left intact. */
    public synchronized void clearAdvertisement(Object owner) {
        // An older owner's clear after a newer advertise() leaves the newer presence in place.
        if (advertiser == null || advertiser != owner) return;
        advertiser = null;
        // Once closed, close() has already cleared the presence, so nothing is sent.
        if (!closed) {
            client.getHandler(SteamApps.class).notifyGamesPlayed(Collections.emptyList(), osType);
        }
    }

    /** The connection is dead: fail waiting futures, tell the listeners, close. */
    private void lose(String message) {
        // Callbacks that arrive after close() do nothing.
        if (closed) return;
        IOException failure = new IOException(message);
        // Futures that have already completed are unaffected; only pending waits in logOn() fail.
        connected.completeExceptionally(failure);
        loggedOn.completeExceptionally(failure);
        for (Listener l : listeners) l.lost(message);
        close();
    }

    /** Disconnect. Safe to call more than once. */
    public void close() {
        // The flag and the advertisement are handled under the session lock, so advertise() and
        // clearAdvertisement() see a consistent state.
        synchronized (this) {
            if (closed) return;
            closed = true;
            if (advertiser != null) {
                advertiser = null;
                try {
                    // Clears the played game before disconnecting, while the client can still
                    // send.
                    client.getHandler(SteamApps.class).notifyGamesPlayed(Collections.emptyList(), osType);
                } catch (Exception ignored) {}
            }
        }
        try { client.disconnect(); } catch (Exception ignored) {}
        // Stops a pump blocked in runWaitCallbacks; its loop then exits because closed is true.
        pump.interrupt();
        for (Closeable c : subscriptions) {
            try { c.close(); } catch (IOException ignored) {}
        }
        synchronized (GModSteamSession.class) {
            // Clears only if still current, so a newer session created in the meantime is kept.
            if (current == this) current = null;
        }
    }

    /** Shut the current Steam session down right now. */
    public static void shutdown() {
        GModSteamSession s;
        synchronized (GModSteamSession.class) {
            // current is cleared first, so a later acquire() creates a new session while this one
            // closes.
            s = current;
            current = null;
        }
        if (s != null) s.close();
    }

    /**
     * The reaper checks every 30 seconds whether an idle session's grace period
     * is over - the clock is the idleSince value set by release(). One single
     * thread, restarted when needed; it ends once there is no current session.
     */
    private static void startReaper() {
        // Called under the class lock from acquire(), so at most one reaper is started at a time.
        if (reaper != null && reaper.isAlive()) return;
        reaper = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(30_000);
                } catch (InterruptedException e) {
                    return;
                }
                GModSteamSession idle = null;
                synchronized (GModSteamSession.class) {
                    GModSteamSession session = current;
                    if (session == null) {
                        // The reaper ends when there is no session; the next acquire() starts a
                        // new one.
                        reaper = null;
                        return;
                    }
                    // The class lock is taken before the session lock, the order live() and
                    // release() do not contradict.
                    synchronized (session) {
                        session = current;
                        if (shouldCloseIdle(session.users, session.idleSince,
                                System.currentTimeMillis())) {
                            idle = session;
                            // Cleared under the class lock, as shutdown() does, so an acquire()
                            // from here on creates a new session instead of taking this one.
                            current = null;
                        }
                    }
                }
                // close() is called after both locks are released, since it takes the session lock
                // and then the class lock.
                if (idle != null) idle.close();
            }
        }, "GMod Steam session idle");
        reaper.setDaemon(true);
        reaper.start();
    }

    // pure helpers

    /** The dotted IPv4 address as a 32-bit value; anything but four octets 0-255 is rejected. */
    public static int ipv4(String ip) throws IOException {
        // The limit of -1 keeps trailing empty parts, so "1.2.3." has four parts and its empty
        // last part is rejected; null gives zero parts.
        String[] parts = ip == null ? new String[0] : ip.split("\\.", -1);
        if (parts.length != 4) throw new IOException("不是 IPv4 地址");
        int value = 0;
        for (String part : parts) {
            int octet;
            try {
                octet = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                throw new IOException("不是 IPv4 地址");
            }
            if (part.isEmpty() || octet < 0 || octet > 255) throw new IOException("不是 IPv4 地址");
            value = (value << 8) | octet;
        }
        return value;
    }

    /** The played-game entry: the server's IP/port under the GMod appid. */
    public static GamePlayedInfo gamePlayed(String ip, int port, long gameId) throws IOException {
        int v = ipv4(ip);
        // Ports outside 1..65535 are rejected.
        if (port <= 0 || port > 65535) throw new IOException("无效的服务器端口");
        // Unpacks the same int back into four address bytes, highest byte first.
        InetAddress address = InetAddress.getByAddress(new byte[]{
                (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v
        });
        // Game id, appid, server IP and port; all other fields are left empty.
        return new GamePlayedInfo(
                gameId, (long) APP_ID, v, port, false, new byte[0], "",
                null, 0, 0, 0, 0, "", "", 0, 0, "", 0, 0, 0L,
                0, 0, address, 0, 0, 0, 0, "", 0, "", 0,
                Collections.emptyList());
    }

    /** The UI message for a LoggedOffCallback, derived from its result. */
    public static String loggedOffMessage(EResult result) {
        // Only LoggedInElsewhere gets its own message; every other result, including null, gets
        // the generic one.
        if (result == EResult.LoggedInElsewhere) {
            return "由于账户在其他地方登录，Steam 已将此设备注销。请重新连接到服务器。";
        }
        return "Steam 已退出登录。请在启动器中重新登录。";
    }

    /**
     * Whether the game presence may be set: only a known blocked playing
     * state prevents it; an unknown state is allowed.
     */
    public static boolean shouldAdvertise(boolean stateKnown, boolean blocked) {
        // Returns false only when the state is known and blocked.
        return !stateKnown || !blocked;
    }

    public static boolean shouldCloseIdle(int users, long idleSince, long now) {
        // Example: idleSince 1000 and users 0 closes at now ≥ 601000; with users above zero or
        // idleSince 0 the result is always false.
        return users == 0 && idleSince != 0
                && now - idleSince >= IDLE_CLOSE_MS;
    }
}
