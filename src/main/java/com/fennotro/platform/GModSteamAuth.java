/*
 * Obtains a Steam game session ticket for one chosen server, exposes it as a connection cookie,
 * and tracks whether the server accepted it. request() replaces the single active Job, whose
 * worker borrows a shared GModSteamSession, subscribes to ticket-auth callbacks, advertises the
 * server through the session, then fetches a ticket and builds the cookie. onTicketAuth() moves
 * the job to accepted or failed once the callback for this ticket arrives. The static state(),
 * error(), steamID() and ticket() read the active job under the class lock, while close() undoes
 * each step, zeroing the cookie and releasing the session.
 */
package com.fennotro.platform;

import in.dragonbra.javasteam.enums.EAuthSessionResponse;
import in.dragonbra.javasteam.steam.handlers.steamauthticket.SteamAuthTicket;
import in.dragonbra.javasteam.steam.handlers.steamauthticket.TicketInfo;
import in.dragonbra.javasteam.steam.handlers.steamauthticket.callback.TicketAuthCompleteCallback;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Per-server Steam game session ticket and connection cookie for Garry's Mod (app 4000). */
public final class GModSteamAuth {
    private GModSteamAuth() {}

    /**
     * Four responses get dedicated user messages; any other response falls back to a message
     * carrying its enum name.
     */
    public static String authFailureMessage(EAuthSessionResponse response) {
        if (response == EAuthSessionResponse.VACCheckTimedOut)
            return "此服务器受 VAC 保护。此设备无法运行 Valve Anti-Cheat，因此 Steam 无法完成受 VAC 保护的服务器所需的 VAC 检查。请加入不受 VAC 保护的服务器。";
        if (response == EAuthSessionResponse.LoggedInElseWhere)
            return "Steam 报告此账户的游戏会话正在其他地方使用。请在另一台设备上关闭游戏并重新连接。";
        if (response == EAuthSessionResponse.VACBanned)
            return "Steam 报告此账户在 Garry's Mod 中受到 VAC 封禁，因此受 VAC 保护的服务器会拒绝其加入。";
        if (response == EAuthSessionResponse.NoLicenseOrExpired)
            return "Steam 报告此账户不拥有 Garry's Mod。";
        return "Steam 游戏服务器认证失败：" + response;
    }

    /**
     * Fields written by the worker and by callback threads are volatile so that the static readers
     * see current values. key identifies the request, so repeating an identical request keeps the
     * running job.
     */
    public static final class Job implements GModSteamSession.Listener {
        final String key;
        final String address;
        final int port;
        final long serverID;
        final Thread worker;
        final ArrayList<Closeable> subscriptions = new ArrayList<>();
        volatile GModSteamSession session;
        volatile TicketInfo ticket;
        volatile boolean closed;
        // 1 pending, 2 ticket ready, 3 accepted, -1 failed
        volatile int state = 1;
        volatile long userID;
        volatile String failure = "";
        volatile byte[] cookie;

        public Job(String key, String address, int port, long serverID) {
            this.key = key;
            this.address = address;
            this.port = port;
            this.serverID = serverID;
            worker = new Thread(this::prepare, "GMod Steam 身份验证");
            worker.setDaemon(true);
        }

        @Override
        public void lost(String message) {
            if (!closed)
                fail(message);
        }

        /**
         * Callbacks for another ticket or another server are ignored, as are any that arrive
         * before a ticket exists.
         */
        public void onTicketAuth(TicketAuthCompleteCallback callback) {
            TicketInfo currentTicket = ticket;
            if (closed || currentTicket == null
                    || !ticketReportMatches(callback.getTicketCRC(), (int) currentTicket.getTicketCRC$javasteam(),
                    callback.getSteamID().convertToUInt64(), serverID, userID))
                return;
            if (callback.getAuthSessionResponse() == EAuthSessionResponse.OK) {
                state = 3;
            } else {
                fail(authFailureMessage(callback.getAuthSessionResponse()));
            }
        }

        public void prepare() {
            try {
                GModSteamSession acquired = GModSteamSession.acquire(identity);
                // Under the lock, either close() sees the session and releases it, or the worker
                // sees closed and releases it itself. The subscription is recorded before close()
                // can reach its unsubscribe loop.
                synchronized (this) {
                    if (closed) {
                        acquired.release();
                        return;
                    }
                    session = acquired;
                    acquired.addListener(this);
                    subscriptions.add(acquired.callbacks.subscribe(TicketAuthCompleteCallback.class,
                            this::onTicketAuth));
                }
                // The user ID is read before the ticket request, so onTicketAuth can match against
                // it and the cookie can be built from it.
                userID = acquired.userID();
                acquired.advertise(this, address, port, serverID);
                // A close() that ran before the advertisement had nothing to clear, so it is
                // cleared here.
                if (closed) {
                    acquired.clearAdvertisement(this);
                    return;
                }
                // Checked before blocking for up to 45 s on the ticket request.
                if (!acquired.client.isConnected())
                    throw new IOException("Steam 连接丢失。请重新连接服务器。");
                TicketInfo acquiredTicket = acquired.client.getHandler(SteamAuthTicket.class)
                        .getAuthSessionTicket(GModSteamSession.APP_ID).get(45, TimeUnit.SECONDS);
                // The ticket and cookie are published under the lock, so a concurrent close()
                // either disposes of them or the worker closes the ticket itself. An invalid
                // ticket makes connectionCookie throw an IOException, whose message becomes the
                // failure.
                synchronized (this) {
                    if (closed) {
                        acquiredTicket.close();
                        return;
                    }
                    ticket = acquiredTicket;
                    cookie = connectionCookie(userID, acquiredTicket.getTicket());
                    // A failure reported meanwhile (state -1) stays.
                    if (state == 1) state = 2;
                }
            } catch (Exception exception) {
                if (!closed) {
                    fail(exception instanceof IOException ? exception.getMessage()
                            : "无法获取 Steam 游戏会话票据。请检查此账户是否拥有 Garry's Mod 并重新登录。");
                    // Frees the session after a failure. state stays -1, and error() keeps
                    // returning the message while this job remains active.
                    close();
                }
            }
        }

        /**
         * failure is written before state, so a reader that sees -1 through the volatile state
         * also sees the message.
         */
        public void fail(String message) {
            failure = message;
            state = -1;
        }

        public synchronized void close() {
            if (closed)
                return;
            closed = true;
            if (cookie != null) {
                Arrays.fill(cookie, (byte) 0);
                cookie = null;
            }
            if (ticket != null) {
                try {
                    ticket.close();
                } catch (Exception ignored) {
                }
                ticket = null;
            }
            for (Closeable subscription : subscriptions) {
                try {
                    subscription.close();
                } catch (IOException ignored) {
                }
            }
            GModSteamSession retained = session;
            session = null;
            if (retained != null) {
                retained.removeListener(this);
                try {
                    retained.clearAdvertisement(this);
                } catch (Exception ignored) {
                }
                retained.release();
            }
            if (Thread.currentThread() != worker)
                worker.interrupt();
        }
    }

    private static volatile GModServerDirectory.IdentityProvider identity;
    /**
     * Guarded by the class lock, so at most one job is current at a time.
     */
    private static Job active;

    public static void initialize(GModServerDirectory.IdentityProvider provider) {
        identity = provider;
    }

    public static synchronized void shutdown() {
        cancel();
        GModSteamSession.shutdown();
        identity = null;
    }

    public static synchronized void cancel() {
        Job retired = active;
        active = null;
        if (retired != null)
            retired.close();
    }

    public static synchronized void request(String address, int port, long serverID, boolean waitForAdvertising) {
        String key = address + ":" + port + ":" + Long.toUnsignedString(serverID) + ":" + waitForAdvertising;
        if (active != null && active.key.equals(key))
            return;
        cancel();
        active = new Job(key, address, port, serverID);
        active.worker.start();
    }

    public static synchronized int state() {
        Job job = active;
        return job == null ? 0 : job.state;
    }

    public static synchronized String error() {
        Job job = active;
        return job == null ? "" : job.failure;
    }

    public static synchronized long steamID() {
        Job job = active;
        return job == null ? 0L : job.userID;
    }

    /**
     * Returns null until the ticket is ready (state 2 or 3) and after a failure (state -1). A copy
     * is handed out, so a later close() zeroing the kept cookie does not alter the caller's bytes.
     */
    public static byte[] ticket() {
        synchronized (GModSteamAuth.class) {
            Job job = active;
            if (job == null || job.state < 2
                    || active.cookie == null)
                return null;
            return active.cookie.clone();
        }
    }

    /**
     * The cookie is the user ID as 8 little-endian bytes followed by the ticket, so a 234-byte
     * ticket yields a 242-byte array. A zero user ID, and an empty or longer-than-2040-byte
     * ticket, are rejected.
     */
    public static byte[] connectionCookie(long userID, byte[] ticket) throws IOException {
        if (userID == 0L || ticket == null || ticket.length == 0 || ticket.length > 2040)
            throw new IOException("Steam 返回了无效的游戏会话票据");
        ByteBuffer buffer = ByteBuffer.allocate(8 + ticket.length).order(ByteOrder.LITTLE_ENDIAN);
        return buffer.putLong(userID).put(ticket).array();
    }

    /**
     * The CRCs must be equal. After that, a requested ID of 0 accepts any sender. Otherwise the
     * sender must equal the requested ID, or equal a non-zero reported user ID. For example, with
     * requested 5 and callback 7, a reported ID of 7 matches, but a reported ID of 0 does not.
     */
    public static boolean ticketReportMatches(int callbackTicketCRC, int activeTicketCRC,
                                              long callbackSteamID, long requestedSteamID,
                                              long reportedUserID) {
        return callbackTicketCRC == activeTicketCRC
                && (requestedSteamID == 0
                || callbackSteamID == requestedSteamID
                || reportedUserID != 0 && callbackSteamID == reportedUserID);
    }
}
