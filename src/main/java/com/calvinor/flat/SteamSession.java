package com.calvinor.flat;

import in.dragonbra.javasteam.base.PacketClientMsgProtobuf;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient.CPublishedFile_GetDetails_Request;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient.CPublishedFile_GetDetails_Response;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient.PublishedFileDetails;
import in.dragonbra.javasteam.steam.authentication.AuthPollResult;
import in.dragonbra.javasteam.steam.authentication.AuthSessionDetails;
import in.dragonbra.javasteam.steam.authentication.AuthenticationException;
import in.dragonbra.javasteam.steam.authentication.IAuthenticator;
import in.dragonbra.javasteam.steam.authentication.SteamAuthentication;
import in.dragonbra.javasteam.steam.cdn.Client;
import in.dragonbra.javasteam.steam.handlers.steamapps.DepotKeyCallback;
import in.dragonbra.javasteam.steam.handlers.steamapps.SteamApps;
import in.dragonbra.javasteam.steam.handlers.steamfriends.SteamFriends;
import in.dragonbra.javasteam.steam.handlers.steamfriends.callback.PersonaStateCallback;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.SteamUnifiedMessages;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.UnifiedService;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.callback.ServiceMethodResponse;
import in.dragonbra.javasteam.steam.handlers.steamuser.LogOnDetails;
import in.dragonbra.javasteam.steam.handlers.steamuser.SteamUser;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOffCallback;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackManager;
import in.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback;
import in.dragonbra.javasteam.types.ChunkData;
import in.dragonbra.javasteam.types.DepotManifest;
import in.dragonbra.javasteam.types.KeyValue;
import in.dragonbra.javasteam.types.SteamID;

import java.io.Closeable;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;

/**
 * 一个 Steam 连接，供一次登录或下载使用：用密码（及 Steam Guard 验证码）或已保存的令牌登录，或匿名登录；
 * 读取应用信息、仓库清单与数据块、创意工坊详情，以及自己的 Steam 个人资料。
 *
 * Callbacks are handled on the calling thread while it waits for an answer; every wait is bounded.
 * The session is used by one worker thread, except chunk(), which SteamTransfer calls from its own.
 */
public final class SteamSession implements AutoCloseable {
    /** How long Steam may take to answer a request. */
    private static final long ANSWER_SECONDS = 30;
    /** How long a sign-in may wait for the user's Steam Guard code. */
    private static final long CODE_MINUTES = 10;
    /** Steam's result code of an item that was found. */
    private static final int FOUND = 1;

    /**
     * HTTP for what is fetched outside Steam's connection (avatars, direct Workshop files). It is
     * the session's own, so pause() can cancel its calls; tests may put another in its place.
     */
    public volatile OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();
    public final SteamClient client = new SteamClient();
    private final CallbackManager callbacks = new CallbackManager(client);
    private final Client content = new Client(client);
    private final List<Closeable> subscriptions = new ArrayList<>();
    private final Map<Integer, KeyValue> apps = new HashMap<>();
    private volatile boolean connected;
    /** Why the connection ended, once it has. */
    private volatile String lost;
    private volatile LoggedOnCallback loggedOn;
    private volatile PersonaStateCallback persona;

    /** A depot whose key Steam gave, at the manifest to fetch. */
    public static final class Depot {
        final int id;
        final long manifest;
        final byte[] key;

        Depot(int id, long manifest, byte[] key) {
            this.id = id;
            this.manifest = manifest;
            this.key = key;
        }
    }

    public SteamSession() {
        subscriptions.add(callbacks.subscribe(ConnectedCallback.class, c -> connected = true));
        subscriptions.add(callbacks.subscribe(DisconnectedCallback.class,
                c -> lost = connected ? "Steam 连接已断开。请重试。" : "无法连接 Steam。请检查网络后重试。"));
        subscriptions.add(callbacks.subscribe(LoggedOnCallback.class, c -> loggedOn = c));
        subscriptions.add(callbacks.subscribe(LoggedOffCallback.class, c -> lost = "Steam 已结束此会话：" + c.getResult()));
        subscriptions.add(callbacks.subscribe(PersonaStateCallback.class, c -> {
            SteamID own = client.getSteamID();
            if (own != null && c.getFriendID().convertToUInt64() == own.convertToUInt64()) persona = c;
        }));
        client.getHandler(SteamUnifiedMessages.class).createService(PublishedFileService.class);
    }

    /**
     * Signs in: with a password when accessToken is empty (asking the authenticator for a Steam
     * Guard code if Steam wants one), then logs on with the refresh token that gave, or with the
     * saved one. Returns the new sign-in, or null after a log-on with the saved token.
     */
    public AuthPollResult login(String user, String password, String accessToken, boolean remember,
                                IAuthenticator authenticator, Consumer<String> status) throws Exception {
        connect(status);
        AuthPollResult result = null;
        if (accessToken == null || accessToken.isEmpty()) {
            status.accept("正在验证 Steam 账号…");
            AuthSessionDetails details = new AuthSessionDetails();
            details.username = user;
            details.password = password;
            details.persistentSession = remember;
            details.authenticator = authenticator;
            try {
                result = new SteamAuthentication(client).beginAuthSessionViaCredentials(details)
                        .get(ANSWER_SECONDS, TimeUnit.SECONDS)
                        .pollingWaitForResult().get(CODE_MINUTES, TimeUnit.MINUTES);
            } catch (ExecutionException e) {
                throw refused(e.getCause());
            } catch (TimeoutException e) {
                throw new IOException("Steam 登录超时。请重试。");
            }
            user = result.getAccountName();
            accessToken = result.getRefreshToken();
        }
        status.accept("正在登录 Steam…");
        LogOnDetails details = new LogOnDetails();
        details.setUsername(user);
        details.setAccessToken(accessToken);
        details.setShouldRememberPassword(remember);
        details.setLoginID(new SecureRandom().nextInt(Integer.MAX_VALUE - 1) + 1);
        client.getHandler(SteamUser.class).logOn(details);
        await(() -> loggedOn != null, ANSWER_SECONDS);
        if (loggedOn.getResult() != EResult.OK) {
            throw new IOException(result == null ? "已保存的 Steam 登录已失效。请输入密码重新登录。"
                    : "Steam 拒绝了登录：" + loggedOn.getResult());
        }
        return result;
    }

    private static Exception refused(Throwable cause) {
        if (!(cause instanceof AuthenticationException)) {
            return cause instanceof Exception ? (Exception) cause : new IOException(cause);
        }
        EResult result = ((AuthenticationException) cause).getResult();
        if (result == EResult.InvalidPassword) return new IOException("Steam 账号名称或密码错误。");
        if (result == EResult.TwoFactorCodeMismatch) return new IOException("Steam Guard 验证码错误。请重新登录。");
        return new IOException("Steam 拒绝了登录：" + result);
    }

    /** Logs on anonymously, which is enough for public Workshop items. */
    public void anonymous() throws Exception {
        connect(text -> {});
        client.getHandler(SteamUser.class).logOnAnonymous();
        await(() -> loggedOn != null, ANSWER_SECONDS);
        if (loggedOn.getResult() != EResult.OK) throw new IOException("Steam 拒绝了匿名登录：" + loggedOn.getResult());
    }

    private void connect(Consumer<String> status) throws Exception {
        status.accept("正在连接 Steam…");
        client.connect();
        await(() -> connected, ANSWER_SECONDS);
    }

    /** Throws once the connection is gone or the thread has been interrupted (a pause). */
    public void check() throws Exception {
        if (Thread.interrupted()) throw new InterruptedException();
        callbacks.runWaitCallbacks(0);
        if (lost != null) throw new IOException(lost);
    }

    private void await(BooleanSupplier done, long seconds) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!done.getAsBoolean()) {
            check();
            if (System.nanoTime() > end) throw new IOException("Steam 没有响应。请稍后重试。");
            callbacks.runWaitCallbacks(100);
        }
    }

    private static <T> T answer(CompletableFuture<T> future) throws Exception {
        try {
            return future.get(ANSWER_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new IOException("Steam 没有响应。请稍后重试。");
        }
    }

    /** The app's info from Steam, read once per session. */
    public KeyValue app(int appId) throws Exception {
        KeyValue info = apps.get(appId);
        if (info == null) {
            info = answer(client.getHandler(SteamApps.class).picsGetProductInfo(appId).toFuture());
            apps.put(appId, info);
        }
        return info;
    }

    /**
     * The depot with its key, at manifestId, or at its public manifest for 0; null when the depot
     * has no public manifest. A refused key says "access denied", which anonymous downloads turn
     * into a request to sign in.
     */
    public Depot depot(int appId, int depotId, long manifestId) throws Exception {
        if (manifestId == 0) {
            String gid = SteamCatalog.value(app(appId).get("depots").get(Integer.toString(depotId))
                    .get("manifests").get("public"));
            if (gid.isEmpty()) return null;
            manifestId = Long.parseUnsignedLong(gid);
        }
        DepotKeyCallback key = answer(client.getHandler(SteamApps.class).getDepotDecryptionKey(depotId, appId).toFuture());
        if (key.getResult() == EResult.AccessDenied)
            throw new IOException("Steam 拒绝访问仓库 " + depotId + "（access denied）");
        if (key.getResult() != EResult.OK) throw new IOException("Steam 未提供仓库 " + depotId + " 的密钥：" + key.getResult());
        return new Depot(depotId, manifestId, key.getDepotKey());
    }

    public DepotManifest manifest(Depot depot) throws Exception {
        return answer(content.downloadManifest(depot.id, depot.manifest, depot.key));
    }

    /** One chunk's bytes as Steam sends them; SteamTransfer checks them against the chunk's SHA-1. */
    public byte[] chunk(Depot depot, ChunkData chunk) throws Exception {
        return answer(content.downloadDepotChunk(depot.id, chunk, depot.key));
    }

    /** A Workshop item of this app; anything else, or a missing item, is refused. */
    public PublishedFileDetails workshop(int appId, long id) throws Exception {
        PublishedFileDetails item = workshopBatch(appId, Collections.singletonList(id)).get(0);
        if (item.getResult() != FOUND)
            throw new IOException("创意工坊项目 " + Long.toUnsignedString(id) + " 不存在或不可用");
        if (item.getConsumerAppid() != appId)
            throw new IOException("创意工坊项目 " + Long.toUnsignedString(id) + " 不属于此游戏");
        return item;
    }

    /** The details of each item, in the order asked; a missing item comes back with only its id and result. */
    public List<PublishedFileDetails> workshopBatch(int appId, List<Long> ids) throws Exception {
        if (ids.isEmpty()) return Collections.emptyList();
        ServiceMethodResponse response = answer(client.getHandler(SteamUnifiedMessages.class)
                .sendMessage(CPublishedFile_GetDetails_Response.Builder.class, "PublishedFile.GetDetails#1",
                        CPublishedFile_GetDetails_Request.newBuilder().addAllPublishedfileids(ids).setAppid(appId).build())
                .toFuture());
        if (response.getResult() != EResult.OK) throw new IOException("Steam 创意工坊查询失败：" + response.getResult());
        List<PublishedFileDetails> details =
                ((CPublishedFile_GetDetails_Response.Builder) response.getBody()).getPublishedfiledetailsList();
        if (details.size() != ids.size()) throw new IOException("Steam 返回的创意工坊详情不完整");
        return details;
    }

    /** The signed-in account's SteamID, persona name, country and avatar hash. */
    public PlayerProfile.SteamInfo ownProfile(int seconds) throws Exception {
        SteamID own = client.getSteamID();
        LoggedOnCallback logOn = loggedOn;
        if (own == null || logOn == null) throw new IOException("未登录 Steam。");
        persona = null;
        client.getHandler(SteamFriends.class).requestFriendInfo(own);
        await(() -> persona != null, seconds);
        return new PlayerProfile.SteamInfo(own.convertToUInt64(), persona.getName(), logOn.getIpCountryCode(),
                persona.getAvatarHash());
    }

    @Override
    public void close() {
        for (Closeable subscription : subscriptions) {
            try {
                subscription.close();
            } catch (IOException ignored) {
            }
        }
        client.disconnect();
        http.dispatcher().cancelAll();
        http.connectionPool().evictAll();
    }

    /** Answers "PublishedFile.GetDetails#1" with its response message. */
    public static final class PublishedFileService extends UnifiedService {
        public PublishedFileService(SteamUnifiedMessages unified) {
            super(unified);
        }

        @Override
        public String getServiceName() {
            return "PublishedFile";
        }

        @Override
        public void handleResponseMsg(String name, PacketClientMsgProtobuf packet) {
            if ("GetDetails".equals(name)) postResponseMsg(CPublishedFile_GetDetails_Response.class, packet);
        }

        @Override
        public void handleNotificationMsg(String name, PacketClientMsgProtobuf packet) {
        }
    }
}
