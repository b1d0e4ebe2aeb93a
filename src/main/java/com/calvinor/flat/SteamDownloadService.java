/*
 * Runs one Steam job at a time on a background worker inside an Android foreground service. The
 * job is either a sign-in that only stores the account's token and profile, or a download of a
 * game or a Workshop item or collection into a staging folder, followed by installation. The
 * static methods are the interface for the screens. start and signIn check their inputs and pass
 * credentials through a static field, then onStartCommand takes them and starts the worker. Status
 * queries read the live instance while a job runs and read the saved preferences after it ends.
 * Pause requests, Steam Guard codes and Workshop review choices reach the worker through volatile
 * fields and CompletableFutures.
 */
package com.calvinor.flat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient;
import in.dragonbra.javasteam.steam.authentication.AuthPollResult;
import in.dragonbra.javasteam.steam.authentication.IAuthenticator;
import in.dragonbra.javasteam.steam.handlers.steamuser.LogOnDetails;
import in.dragonbra.javasteam.types.SteamID;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

public final class SteamDownloadService extends Service {
    /**
     * PREFS holds the saved request (profile, workshop, language, token) and the last state,
     * message and progress, so an interrupted download can be resumed. Each token's staging folder
     * sits under STAGING_DIR.
     */
    static final String PREFS = "steam_download_v1";
    static final String STAGING_DIR = ".steam-downloads";
    private static final String CHANNEL = "steam_downloads";
    /**
     * Sign-in and download use the same notification id, so each update replaces the previous
     * notification instead of adding one.
     */
    private static final int NOTIFICATION = 4202;

    /**
     * The password is not final because authenticate blanks it once login has been attempted, so
     * it does not outlive the request.
     */
    public static final class Credentials {
        String username;
        String password;
        final boolean remember;

        public Credentials(String username, String password, boolean remember) {
            this.username = username;
            this.password = password;
            this.remember = remember;
        }

        /**
         * A request is anonymous only when both fields are empty. A remembered identity keeps its
         * username with an empty password, so it is not anonymous and signs in with the stored
         * token.
         */
        public boolean anonymous() {
            return username.isEmpty() && password.isEmpty();
        }
    }

    /**
     * instance is set in onCreate and onStartCommand and cleared by the worker's teardown or by
     * onDestroy. starting covers the gap between startForegroundService and onStartCommand, so
     * active() is already true while the service is still launching.
     */
    private static volatile SteamDownloadService instance;
    private static volatile boolean starting;
    private static volatile boolean discarding;
    private static volatile String accountMessage = "";
    /**
     * This carries credentials from start or signIn to onStartCommand. It is read and written only
     * while holding the class monitor, which the synchronized static methods also hold.
     */
    private static Credentials credentials;

    /**
     * Only the Garry's Mod profile with a non-empty Workshop id may download without an account.
     * Any other profile, or a full game download, needs a signed-in account.
     */
    public static boolean anonymousWorkshop(GameContentProfile profile, String workshopId) {
        return profile == GameContentProfile.GARRYSMOD && !workshopId.isEmpty();
    }

    /**
     * The returned credentials have the saved username, an empty password and remember set, so
     * authenticate looks up the stored token for that name. Any failure to read the saved identity
     * gives an anonymous request.
     */
    public static Credentials savedOrAnonymous(Context context) {
        try {
            LogOnDetails saved = SteamIdentityProvider.savedIdentity(context);
            if (saved != null) {
                saved.setAccessToken(null);
                return new Credentials(saved.getUsername(), "", true);
            }
        } catch (Exception ignored) {
            // Fall back to a public download request.
        }
        return new Credentials("", "", false);
    }

    public static boolean active() {
        return starting || instance != null;
    }

    public static boolean discarding() {
        return discarding;
    }

    public static boolean signingIn() {
        return instance != null && instance.accountOnly;
    }

    /**
     * While a sign-in worker runs, this returns its live message. Afterwards it returns the result
     * that runSignIn left in accountMessage, until clearSignInMessage resets it.
     */
    public static String signInMessage() {
        SteamDownloadService service = instance;
        return service != null && service.accountOnly ? service.message : accountMessage;
    }

    public static void clearSignInMessage() {
        accountMessage = "";
    }

    /**
     * This refuses to start if any job or discard is running. It requires a username and the
     * remember option, and it accepts an empty password only when the credential store already has
     * a token for that username.
     */
    public static synchronized void signIn(Context context, Credentials request) throws Exception {
        if (active()) throw new IOException("已有 Steam 请求正在运行");
        if (discarding()) throw new IOException("上一次下载仍在移除中");
        if (request.username.isEmpty())
            throw new IOException("输入你的 Steam 账号名称");
        if (!request.remember)
            throw new IOException(
                    "在此设备上启用“记住 Steam 登录”以加入服务器。");
        if (request.password.isEmpty()
                && new SteamCredentialStore(context).token(request.username) == null)
            throw new IOException("输入 Steam 密码以登录");
        // Credentials, message and the starting flag are set before the service is started, so
        // status queries show the sign-in at once. If startForegroundService throws, all three are
        // reset.
        credentials = request;
        accountMessage = "正在连接 Steam…";
        starting = true;
        try {
            context.startForegroundService(
                    new Intent(context, SteamDownloadService.class).setAction("sign_in"));
        } catch (RuntimeException failure) {
            starting = false;
            credentials = null;
            accountMessage = "";
            throw failure;
        }
    }

    /**
     * Deletes every job folder under the staging root except the one named current. discard passes
     * an empty name, so no folder is kept. Each deletion is attempted on its own, so one failure
     * does not stop the rest.
     */
    private static void removeAbandonedStaging(Context context, String current) {
        try {
            // The root is chosen the same way as in staging(), so this scans the same folder the
            // tokens are written into.
            File shared = Storage.usesSharedContent(context) ? Storage.sharedRoot() : null;
            File root = shared != null ? shared : Storage.root(context);
            File[] children = new File(root, STAGING_DIR).listFiles();
            // listFiles returns null when the staging folder does not exist, so there is nothing
            // to remove.
            if (children == null) return;
            for (File child : children) {
                if (child.getName().equals(current)) continue;
                try {
                    SteamFiles.deleteTree(child);
                } catch (IOException ignored) {
                    // Best-effort cleanup.
                }
            }
        } catch (IOException ignored) {
            // Best-effort cleanup.
        }
    }

    /**
     * The check and the flag are set under the class monitor, which start and signIn also hold.
     * This makes discard and a new job mutually exclusive. The work runs on its own thread, and
     * callback gets null on success or an error message, always on the main thread.
     */
    public static void discard(Context context, Consumer<String> callback) {
        synchronized (SteamDownloadService.class) {
            if (active() || discarding) return;
            discarding = true;
        }
        Context app = context.getApplicationContext();
        // The token is read before the preferences are cleared, because it names the staging
        // folder to remove.
        String previous = prefs(app).getString("token", "");
        new Thread(() -> {
            String failure = null;
            try {
                if (!previous.isEmpty()) {
                    File stage = staging(app, previous);
                    SteamInstallBridge.abandon(app, SteamFiles.inside(stage, "payload"));
                    SteamFiles.deleteTree(stage);
                }
                removeAbandonedStaging(app, "");
                WorkshopQueue.delete(queueFile(app));
                // commit is used instead of apply, so the cleared request is on disk before the
                // flag drops and the callback runs.
                if (!prefs(app).edit().clear().commit())
                    throw new IOException("无法清除已保存的下载请求");
            } catch (Throwable error) {
                failure =
                        error.getMessage() != null
                                ? error.getMessage()
                                : "无法移除下载暂存区。";
            } finally {
                // The flag is cleared in finally, so a failed cleanup still allows a later start
                // or discard.
                discarding = false;
            }
            String result = failure;
            new Handler(Looper.getMainLooper()).post(() -> callback.accept(result));
        }, "Steam 暂存清理").start();
    }

    public static boolean activationPending(Context context) {
        return SteamInstallBridge.pending(context);
    }
    /**
     * These fields are written by the worker and read by the static query methods on other
     * threads, which is why they are volatile.
     */
    private volatile boolean installing;
    private volatile boolean pauseRequested;
    /**
     * itemInstalling is true while a single Workshop item is being installed. During that time
     * pause only records the request, so the item is not interrupted halfway.
     */
    private volatile boolean itemInstalling;
    private volatile String message = "正在开始 Steam 下载…";
    private volatile String challenge = "";
    private volatile long completed;
    private volatile long total;
    private volatile int itemIndex;
    private volatile int itemCount;
    private volatile long itemDone;
    private volatile long itemTotal;
    private volatile WorkshopQueue.Entry currentItem;
    private volatile WorkshopQueue liveQueue;
    /**
     * guard is the pending Steam Guard code request that submitCode completes. selection is the
     * pending Workshop review decision that choose completes, with true meaning download. pause
     * cancels both.
     */
    private volatile CompletableFuture<String> guard;
    private volatile CompletableFuture<Boolean> selection;
    private volatile SteamSession session;
    private volatile Thread worker;
    private long lastNotification;
    private boolean accountOnly;
    private PowerManager.WakeLock wakeLock;

    public static File queueFile(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), "workshop-queue.json");
    }

    public static WorkshopQueue liveQueue() {
        SteamDownloadService service = instance;
        return service == null ? null : service.liveQueue;
    }

    /**
     * Returns null unless the saved request has both a token and a Workshop id. Otherwise it loads
     * the queue file with that token.
     */
    public static WorkshopQueue savedQueue(Context context) {
        String token = prefs(context).getString("token", "");
        return token.isEmpty() || prefs(context).getString("workshop", "").isEmpty()
                ? null
                : WorkshopQueue.load(queueFile(context), token);
    }

    /**
     * This checks only that the queue file exists. It does not parse it, so a file that cannot be
     * loaded still counts.
     */
    public static boolean hasQueue(Context context) {
        return liveQueue() != null
                || (!prefs(context).getString("token", "").isEmpty()
                        && !prefs(context).getString("workshop", "").isEmpty()
                        && queueFile(context).isFile());
    }

    public static boolean awaitingSelection() {
        SteamDownloadService service = instance;
        return service != null && service.selection != null && !service.selection.isDone();
    }

    /**
     * Returns false when there is no pending review or the decision was already made or cancelled,
     * because CompletableFuture.complete then returns false.
     */
    public static boolean choose(boolean download) {
        SteamDownloadService service = instance;
        CompletableFuture<Boolean> choice = service == null ? null : service.selection;
        return choice != null && choice.complete(download);
    }

    /**
     * The array holds position, count, bytes done and bytes total of the current Workshop item, in
     * that order. It is null between items.
     */
    public static long[] itemProgress() {
        SteamDownloadService service = instance;
        return service == null || service.currentItem == null
                ? null
                : new long[] {
                    service.itemIndex, service.itemCount, service.itemDone, service.itemTotal
                };
    }

    public static WorkshopQueue.Entry currentItem() {
        SteamDownloadService service = instance;
        return service == null ? null : service.currentItem;
    }

    public static boolean packedAddons(Context context) {
        return WorkshopInstallSettings.packed(context.getFilesDir());
    }

    public static boolean setPackedAddons(Context context, boolean packed) {
        try {
            WorkshopInstallSettings.setPacked(context.getFilesDir(), packed);
            return true;
        } catch (IOException failure) {
            Log.w("创意工坊", "无法保存附加内容安装设置", failure);
            return false;
        }
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * The token must be exactly 36 characters drawn from lowercase hex and hyphens, which is the
     * shape of UUID.randomUUID().toString(). Anything else, such as a value containing slashes or
     * dots, is rejected before it is joined to a path.
     */
    public static File staging(Context context, String token) throws IOException {
        if (!token.matches("[a-f0-9-]{36}"))
            throw new IOException("无效的已保存下载请求");
        File root = Storage.usesSharedContent(context) ? Storage.sharedRoot() : Storage.root(context);
        return SteamFiles.inside(new File(root, STAGING_DIR), token);
    }

    public static String challenge() {
        return instance == null ? "" : instance.challenge;
    }

    public static boolean canPause() {
        SteamDownloadService service = instance;
        return active() && service != null && !service.installing;
    }

    /**
     * Blank codes are ignored. The code is trimmed and upper-cased with the ROOT locale, so "
     * ab12c " becomes "AB12C". The prompt is cleared before the future completes, so the screen
     * stops asking while login continues.
     */
    public static void submitCode(String code) {
        SteamDownloadService service = instance;
        if (service == null || service.guard == null || code.trim().isEmpty()) return;
        CompletableFuture<String> pending = service.guard;
        service.challenge = "";
        pending.complete(code.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * When no job is live, a saved state of "running" or "installing" means the process stopped
     * mid-job, so it reports an interruption instead of the stale message.
     */
    public static String status(Context context) {
        if (instance != null && active()) return instance.message;
        String state = prefs(context).getString("state", "idle");
        if (state.equals("running") || state.equals("installing"))
            return "下载已中断。恢复以继续。";
        if (state.equals("review"))
            return "创意工坊合集已就绪待审阅。打开审阅界面选择要下载的内容。";
        return prefs(context)
                .getString("message", "请使用拥有该游戏的 Steam 账号登录。");
    }

    public static long completed(Context context) {
        return active() && instance != null ? instance.completed : prefs(context).getLong("completed", 0);
    }

    public static long total(Context context) {
        return active() && instance != null ? instance.total : prefs(context).getLong("total", 0);
    }

    /**
     * Checks run in order: no job or discard running, storage access granted, known profile, and,
     * for a new request, no unfinished activation. A resume must have a saved token.
     */
    public static synchronized void start(
            Context context,
            String profileId,
            String workshopId,
            String language,
            Credentials request,
            boolean resume)
            throws Exception {
        if (active()) throw new IOException("已有 Steam 下载正在运行");
        if (discarding) throw new IOException("上一次下载仍在移除中");
        if (!LocalFolder.hasAccess(context))
            throw new IOException("下载前请授予存储访问权限");
        if (GameContentProfile.forId(profileId) == null)
            throw new IOException("未知游戏配置文件");
        if (!resume && activationPending(context))
            throw new IOException("请先恢复上一次的 Steam 激活");

        SharedPreferences preferences = prefs(context);
        if (resume && preferences.getString("token", "").isEmpty())
            throw new IOException("没有可恢复的下载");
        if (!resume) {
            // The Workshop id is passed through SteamFiles.workshopId before anything is saved.
            // Its return value is not used here.
            if (!workshopId.isEmpty()) SteamFiles.workshopId(workshopId);
            // A different or finished request replaces the saved one with a fresh token.
            if (preferences.getString("token", "").isEmpty()
                            || "complete".equals(preferences.getString("state", ""))
                            || !profileId.equals(preferences.getString("profile", ""))
                            || !workshopId.equals(preferences.getString("workshop", ""))
                            || !language.equals(preferences.getString("language", "")))
                WorkshopQueue.delete(queueFile(context));
            // Same test as above. A missing or completed request, or any change of profile,
            // Workshop id or language, replaces the saved request with a fresh token and state
            // "paused". Otherwise the old token stays, so the existing staging folder and queue
            // are reused. For example, repeating a paused request with the same three values keeps
            // its token.
            if (preferences.getString("token", "").isEmpty()
                            || "complete".equals(preferences.getString("state", ""))
                            || !profileId.equals(preferences.getString("profile", ""))
                            || !workshopId.equals(preferences.getString("workshop", ""))
                            || !language.equals(preferences.getString("language", "")))
                if (!preferences
                        .edit()
                        .clear()
                        .putString("profile", profileId)
                        .putString("workshop", workshopId)
                        .putString("language", language)
                        .putString("token", UUID.randomUUID().toString())
                        .putString("state", "paused")
                        .commit())
                    throw new IOException("无法保存 Steam 下载请求");
        }

        accountMessage = "";
        credentials = request;
        starting = true;
        try {
            // This intent has no action, so onStartCommand treats it as a download, not a sign-in.
            context.startForegroundService(new Intent(context, SteamDownloadService.class));
        } catch (RuntimeException failure) {
            starting = false;
            credentials = null;
            throw failure;
        }
    }

    /**
     * Holds the service monitor, which the item-install step also takes, so a pause either lands
     * before an item starts installing or is only recorded while it installs. During activation
     * (installing) a pause is ignored entirely. Otherwise it interrupts the worker, cancels the
     * pending code and review futures, and cancels the session's in-flight HTTP calls so blocked
     * network waits end.
     */
    public static void pause() {
        SteamDownloadService service = instance;
        if (service == null) return;
        synchronized (service) {
            if (service.installing) return;
            service.pauseRequested = true;
            if (service.itemInstalling) return;
            Thread current = service.worker;
            if (current != null) current.interrupt();
            CompletableFuture<String> guardCode = service.guard;
            if (guardCode != null) guardCode.cancel(true);
            CompletableFuture<Boolean> review = service.selection;
            if (review != null) review.cancel(true);
            SteamSession currentSession = service.session;
            if (currentSession != null) currentSession.http.dispatcher().cancelAll();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so the static queries can see the service as soon as it exists, before
        // onStartCommand runs.
        instance = this;
        getSystemService(NotificationManager.class)
                .createNotificationChannel(
                        new NotificationChannel(
                                CHANNEL, "Steam 下载", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public void onDestroy() {
        // A service that stops without having run a worker (a pause or a start with nothing to do)
        // is no longer active; a worker clears instance itself when it ends.
        if (worker == null && instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's pause action comes through here. With no worker there is nothing to
        // pause, so the service just stops.
        if (intent != null && "pause".equals(intent.getAction())) {
            if (worker == null) stopSelf();
            else pause();
            return START_NOT_STICKY;
        }
        // Promotes the service to the foreground before any other return, as Android requires
        // after startForegroundService.
        startForeground(NOTIFICATION, notification());
        // A second start while a worker runs is ignored. Credentials left by start or signIn stay
        // in the static field.
        if (worker != null) return START_NOT_STICKY;
        Credentials request;
        // The credentials are taken and cleared under the same monitor that start and signIn use,
        // so each request is handed to exactly one worker.
        synchronized (SteamDownloadService.class) {
            request = credentials;
            credentials = null;
        }
        // There is no pending request, for example after the system restarts the service, so it
        // clears starting and stops without doing anything.
        if (request == null) {
            starting = false;
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        pauseRequested = false;
        installing = false;
        accountOnly = "sign_in".equals(intent != null ? intent.getAction() : "");
        // A sign-in posts its own notification at once, in place of the download one above.
        if (accountOnly) update("正在连接 Steam…", 0, 0);
        worker =
                new Thread(
                        () -> {
                            if (accountOnly) runSignIn(request);
                            else runDownload(request);
                        },
                        accountOnly ? "Steam 登录" : "Steam 下载");
        // Cleared only after the worker exists and instance is set (onCreate() sets it for a new
        // object, the last run's teardown cleared it on this one), so active() never drops to false
        // in between.
        instance = this;
        starting = false;
        worker.start();
        return START_NOT_STICKY;
    }

    /**
     * Uses the stored token only when no password was given, and fails if neither exists. Steam
     * Guard prompts are turned into futures through code(), which the screen answers through
     * submitCode. The refresh token is saved when remember is set and every stored token is
     * cleared when it is not. A remembered sign-in also records the SteamID and syncs the profile.
     */
    private void authenticate(SteamSession active, Credentials request) throws Exception {
        SteamCredentialStore stored = new SteamCredentialStore(this);
        String accessToken =
                request.password.isEmpty() ? stored.token(request.username) : null;
        if ((accessToken == null || accessToken.isEmpty()) && request.password.isEmpty())
            throw new IOException("输入 Steam 密码以登录");
        IAuthenticator authenticator =
                new IAuthenticator() {
                    @Override
                    public CompletableFuture<String> getDeviceCode(boolean previousCodeWasIncorrect) {
                        return code(
                                previousCodeWasIncorrect
                                        ? "验证码错误。请输入新的 Steam Guard 验证码。"
                                        : "在 Steam 手机应用中批准，或在此输入其 Steam Guard 验证码。");
                    }

                    @Override
                    public CompletableFuture<String> getEmailCode(
                            String email, boolean previousCodeWasIncorrect) {
                        return code(
                                previousCodeWasIncorrect
                                        ? "验证码错误。请输入最新通过邮件收到的 Steam Guard 验证码。"
                                        : "输入发送到你的邮箱的 Steam Guard 验证码。");
                    }

                    @Override
                    public CompletableFuture<Boolean> acceptDeviceConfirmation() {
                        return CompletableFuture.completedFuture(false);
                    }
                };
        AuthPollResult result;
        try {
            result =
                    active.login(
                            request.username,
                            request.password,
                            accessToken,
                            request.remember,
                            authenticator,
                            text -> update(text, 0, 0));
        } finally {
            // The password is blanked whether login returns or throws.
            request.password = "";
        }
        // Store the refresh token when remembering, otherwise forget stored ones.
        if (request.remember && result != null)
            stored.save(result.getAccountName(), result.getRefreshToken());
        else if (!request.remember) stored.clear();

        // When the login returned no result, the typed username stands in for the account name.
        if (request.remember) {
            String login =
                    result != null
                            ? result.getAccountName()
                            : request.username;
            SteamID steamId = active.client.getSteamID();
            if (steamId != null) PlayerProfile.rememberSteamId(this, login, steamId.convertToUInt64());
            if (accountOnly) update("正在读取你的 Steam 个人资料…", 0, 0);
            SteamProfileSync.afterSignIn(this, active, login, accountOnly);
        }
    }

    /**
     * The result is reported only through accountMessage. A pause becomes "cancelled", an
     * IOException shows its own message, and any other failure shows a generic message.
     */
    private void runSignIn(Credentials request) {
        try {
            wakeLock =
                    getSystemService(PowerManager.class)
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GDroid:SteamSignIn");
            // 5 * 60 * 1000 is 300,000 ms, so the wake lock lets itself go after five minutes even
            // if release is never reached.
            wakeLock.acquire(5 * 60 * 1000L);
            SteamRuntime.prepare(this);
            // The session is published for pause, which cancels its HTTP calls. It is closed by
            // the try-with-resources block.
            try (SteamSession active = new SteamSession()) {
                session = active;
                authenticate(active, request);
            }
            accountMessage = "Steam 登录已保存。你现在可以加入服务器。";
        } catch (Exception e) {
            accountMessage =
                    pauseRequested
                            ? "Steam 登录已取消。"
                            : (e instanceof IOException && e.getMessage() != null
                                    ? e.getMessage()
                                    : "Steam 登录失败。请检查你的账号并重试。");
        } finally {
            request.password = "";
            challenge = "";
            session = null;
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            // A later start on this same service object may run a new worker.
            worker = null;
            instance = null;
        }
    }

    /**
     * Reads the request from preferences, not from the intent. The token is checked again because
     * preferences can change between start and this run.
     */
    private void runDownload(Credentials request) {
        SharedPreferences preferences = prefs(this);
        try {
            String profileId = preferences.getString("profile", "");
            GameContentProfile profile = GameContentProfile.require(profileId);
            String token = preferences.getString("token", "");
            if (!token.matches("[a-f0-9-]{36}"))
                throw new IOException("无效的已保存下载请求");
            List<String> preserved = Collections.emptyList();
            // The storage lease is held for the whole download and install, including cleanup of
            // the staging folder.
            try (Storage.Lease ignored = Storage.lock(this)) {
                wakeLock =
                        getSystemService(PowerManager.class)
                                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GDroid:SteamDownload");
                // 6 * 60 * 60 * 1000 is 21,600,000 ms, a six-hour timeout for the wake lock.
                wakeLock.acquire(6 * 60 * 60 * 1000L);
                File stage = staging(this, token);
                GameMedia.hide(stage);
                File extracted = SteamFiles.inside(stage, "payload");
                String summary = null;
                // A pending activation means the payload was already downloaded, so the install is
                // finished without opening a Steam session.
                if (SteamInstallBridge.pending(this)) {
                    // Finish the interrupted activation instead of downloading again.
                    beginInstall("正在恢复 Steam 安装…");
                    SteamInstallBridge.install(this, extracted, profileId, token);
                } else {
                    // Staging folders left by other tokens are removed. The current token's folder
                    // is kept so a resume can continue from it.
                    removeAbandonedStaging(this, token);
                    persist("running", "正在连接 Steam…");
                    SteamRuntime.prepare(this);
                    try (SteamSession active = new SteamSession()) {
                        session = active;
                        // The job goes anonymous only when the request has no credentials and the
                        // profile allows anonymous Workshop downloads. Otherwise authenticate
                        // fails fast if there is neither a password nor a stored token.
                        boolean anonymous =
                                request.anonymous()
                                        && anonymousWorkshop(
                                                profile, preferences.getString("workshop", ""));
                        if (anonymous) {
                            update("正在连接 Steam…", 0, 0);
                            active.anonymous();
                        } else {
                            authenticate(active, request);
                        }

                        SteamDownloads downloads = new SteamDownloads(active, this::update);
                        String workshopId = preferences.getString("workshop", "");
                        if (!workshopId.isEmpty()) {
                            summary = workshop(
                                    active,
                                    profile,
                                    token,
                                    SteamFiles.workshopId(workshopId),
                                    stage,
                                    anonymous);
                            // The review was cancelled or left for later.
                            if (summary == null) return;
                        } else {
                            // Garry's Mod using shared content installs into the shared root, and
                            // every other case installs into the shared common root.
                            // downloads.game returns the names it kept, which are listed in the
                            // completion message.
                            File sharedCommon = Storage.sharedCommonRoot();
                            File installDir =
                                    profile == GameContentProfile.GARRYSMOD
                                                    && Storage.usesSharedContent(this)
                                            ? Storage.sharedRoot()
                                            : sharedCommon;
                            preserved = downloads.game(
                                    profile,
                                    preferences.getString("language", "english"),
                                    extracted,
                                    installDir);

                            beginInstall("正在安装已验证的 Steam 内容…");
                            SteamInstallBridge.install(this, extracted, profileId, token);
                        }
                    } finally {
                        session = null;
                    }
                }
                // For a game, the message lists the preserved names. For example, ["cfg",
                // "addons"] adds " 保留现有：cfg, addons." For Workshop jobs, workshop()'s summary is
                // used.
                persist(
                        "complete",
                        summary == null
                                ? "下载已安装。返回启动器开始游戏，或打开模组管理创意工坊内容。"
                                        + (preserved.isEmpty()
                                                ? ""
                                                : " 保留现有：" + String.join(", ", preserved) + ".")
                                : summary);
                // The staging folder is deleted only after the state is saved as complete. On
                // failure or pause it stays for the resume.
                try {
                    SteamFiles.deleteTree(stage);
                } catch (IOException cleanupFailure) {
                    // Best-effort cleanup.
                }
            }
        } catch (Throwable e) {
            // The pause flag is read first, then the thread's interrupt flag is cleared. A
            // CancellationException that is not a pause means a Steam call was cancelled or timed
            // out, so it is reported as a disconnect.
            boolean paused = pauseRequested;
            Thread.interrupted();
            persist(
                    paused ? "paused" : "error",
                    paused
                            ? "下载已暂停。选择恢复以继续。"
                            : (e instanceof CancellationException
                                    ? "Steam 停止响应或已断开。恢复以重试。"
                                    : e.getMessage() != null
                                            ? e.getMessage()
                                            : "下载错误"));
        } finally {
            // Teardown runs on every path, including an early return from a review. It drops the
            // review and queue state so the notification and the queries stop showing them.
            request.password = "";
            challenge = "";
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            selection = null;
            currentItem = null;
            liveQueue = null;
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            worker = null;
            instance = null;
        }
    }

    /**
     * Builds or reloads the Workshop queue for this token, waits for a review if the queue needs
     * one, then lets WorkshopQueue.run drive the downloads through the Steps callbacks. Returns a
     * summary message, or null when the review was cancelled or left for later.
     */
    private String workshop(
            SteamSession active,
            GameContentProfile profile,
            String token,
            long requested,
            File destination,
            boolean anonymous)
            throws Exception {
        File queuePath = queueFile(this);
        File config = Storage.content(this, profile);
        File workshopRoot = SteamFiles.inside(config, profile.gameDir + "/custom");
        boolean gmod = profile == GameContentProfile.GARRYSMOD;
        // offset holds the queue's completed bytes before the current item and its total selected
        // bytes, refreshed in starting(). The progress callback adds the current item's bytes. For
        // example, offset {500, 2000} with 100 bytes of the current item shows 600 of 2000.
        long[] offset = new long[2];
        WorkshopQueue.ItemProgress itemProgress = new WorkshopQueue.ItemProgress();
        SteamDownloads downloads =
                new SteamDownloads(
                                active,
                                (label, done, sizeTotal) -> {
                                    WorkshopQueue.Entry current = currentItem;
                                    long currentBytes = itemProgress.update(done, sizeTotal);
                                    itemDone = itemProgress.done;
                                    itemTotal = itemProgress.total;
                                    update(
                                            current != null
                                                    ? "创意工坊 " + itemIndex + "/" + itemCount + ": " + label
                                                    : label,
                                            offset[0] + currentBytes,
                                            offset[1]);
                                })
                        .keepPacked(packedAddons(this));

        // A queue already saved under this token is reused, which keeps its selection and per-item
        // results across a resume.
        WorkshopQueue queue = WorkshopQueue.load(queuePath, token);
        if (queue == null) {
            update("正在读取 创意工坊 详情…", 0, 0);
            queue = downloads.resolve(
                    profile,
                    requested,
                    token,
                    parsed ->
                            update(
                                    "正在读取创意工坊合集："
                                            + parsed
                                            + " items…",
                                    0,
                                    0));
            // The new queue is marked with what is already installed, then only missing items are
            // selected.
            queue.annotate(gmod ? GmodAddons.installed(config) : SteamWorkshopInstall.installed(workshopRoot));
            queue.select(WorkshopQueue.Mode.MISSING);
            WorkshopQueue.Summary summary = queue.summary();
            // If selecting missing items picked no addons but linked addons exist, linked ones are
            // included and the selection is repeated.
            if (summary.addons == 0 && summary.linkedAddons > 0) {
                queue.setIncludeLinked(true);
                queue.select(WorkshopQueue.Mode.MISSING);
            }
            // A single item, as opposed to a collection, skips the review and goes straight to
            // downloading.
            if (!queue.collection) {
                WorkshopQueue.Entry only = queue.get(requested);
                if (only != null) queue.setSelected(only, true);
                queue.phase = WorkshopQueue.Phase.DOWNLOADING;
            }
            // The queue is saved before the review, so the review screen can load it from the same
            // file.
            queue.save(queuePath);
        }
        liveQueue = queue;
        // The worker blocks here for up to REVIEW_WAIT_MINUTES while selection stays set, so the
        // notification still opens the queue screen. Declining deletes the queue, the staging
        // folder and the saved request. A timeout keeps them for later. A pause cancels the
        // future, which becomes InterruptedException so runDownload reports it as a pause.
        if (queue.phase == WorkshopQueue.Phase.REVIEW) {
            persist("review", "审阅 " + queue.name() + " 并选择要下载的内容。");
            update("审阅 " + queue.name() + " 并选择要下载的内容。", 0, 0);
            liveQueue = null;
            CompletableFuture<Boolean> choice = new CompletableFuture<>();
            selection = choice;
            try {
                if (!choice.get(REVIEW_WAIT_MINUTES, TimeUnit.MINUTES)) {
                    WorkshopQueue.delete(queuePath);
                    try {
                        SteamFiles.deleteTree(destination);
                    } catch (IOException ignored) {
                        // Best-effort cleanup.
                    }
                    prefs(this).edit().clear().commit();
                    message = "创意工坊下载已取消。";
                    return null;
                }
            } catch (TimeoutException waiting) {
                // Leave the saved queue in place so the review can be resumed later.
                persist("review", "创意工坊合集已就绪待审阅。打开审阅界面选择要下载的内容。");
                return null;
            } catch (CancellationException interrupted) {
                throw new InterruptedException();
            } finally {
                selection = null;
            }
            // The selection is read back from the file, not from the in-memory queue, so the
            // review screen's choices take effect. A queue still in the review phase means they
            // were not saved.
            queue = WorkshopQueue.load(queuePath, token);
            if (queue == null || queue.phase == WorkshopQueue.Phase.REVIEW)
                throw new IOException("创意工坊选择未保存。请重新打开审阅界面。");
            liveQueue = queue;
        }

        WorkshopQueue selected = queue;
        persist("running", "正在下载 " + selected.name() + "…");
        int appId = SteamCatalog.appId(profile);
        selected.run(
                queuePath,
                new WorkshopQueue.Steps() {
                    @Override
                    public void check() throws Exception {
                        // A pause lands here between items by throwing, before the session's own
                        // check runs.
                        if (pauseRequested) throw new InterruptedException();
                        active.check();
                    }

                    @Override
                    public Map<Long, long[]> installed() {
                        return gmod ? GmodAddons.installed(config) : SteamWorkshopInstall.installed(workshopRoot);
                    }

                    @Override
                    public long usableSpace() {
                        // Space is the smaller of the install volume and the staging folder's
                        // volume, when the staging parent exists.
                        long installSpace = config.getUsableSpace();
                        return destination.getParentFile() != null && destination.getParentFile().exists()
                                ? Math.min(installSpace, destination.getParentFile().getUsableSpace())
                                : installSpace;
                    }

                    @Override
                    public void starting(WorkshopQueue.Entry entry, int index, int total) {
                        long[] completed = selected.progressBytes();
                        offset[0] = completed[0];
                        offset[1] = completed[1];
                        itemProgress.start(entry.size);
                        itemIndex = index;
                        itemCount = total;
                        itemDone = 0;
                        itemTotal = entry.size;
                        currentItem = entry;
                        update("创意工坊 " + index + "/" + total + ": " + entry.name(), offset[0], offset[1]);
                    }

                    @Override
                    public void install(WorkshopQueue.Entry entry) throws Exception {
                        try {
                            SteammessagesPublishedfileSteamclient.PublishedFileDetails details =
                                    active.workshop(appId, entry.id);
                            SteamDownloads.WorkshopItem parsed =
                                    downloads.item(profile, details, destination, selected.collectionsJson(entry));
                            // Taken under the monitor that pause holds. Either a pause already
                            // requested stops the item before installing, or itemInstalling is set
                            // first and a later pause waits for it to finish.
                            synchronized (SteamDownloadService.this) {
                                if (pauseRequested) throw new InterruptedException();
                                // While an item installs, a pause waits instead of interrupting it.
                                itemInstalling = true;
                            }
                            try {
                                if (gmod) GmodAddons.install(config, parsed);
                                else SteamWorkshopInstall.install(workshopRoot, parsed);
                            } finally {
                                itemInstalling = false;
                            }
                        } catch (IOException failure) {
                            // When an anonymous download fails with "denied" in its message, the
                            // error is replaced with a message saying an account is needed.
                            if (anonymous && failure.getMessage() != null && failure.getMessage().contains("denied"))
                                throw new IOException("需要已登录的 Steam 账号：在 Steam 界面登录，然后重试失败项");
                            throw failure;
                        }
                    }

                    @Override
                    public void keep(WorkshopQueue.Entry entry) throws Exception {
                        // Only Garry's Mod records collection membership for an item that is kept
                        // instead of installed.
                        if (gmod)
                            GmodAddons.addCollections(
                                    config,
                                    Long.toUnsignedString(entry.id),
                                    selected.collectionsJson(entry));
                    }

                    @Override
                    public void cleanup(WorkshopQueue.Entry entry) {
                        try {
                            // Each item's files are staged in a folder named by its unsigned id,
                            // which is removed after the item is handled.
                            SteamFiles.deleteTree(
                                    SteamFiles.inside(destination, Long.toUnsignedString(entry.id)));
                        } catch (IOException ignored) {
                            // Best-effort cleanup.
                        }
                    }
                });
        currentItem = null;
        // For example, done 3, skipped 1 and failed 0 gives "创意工坊：3 已安装, 1已是最新. " followed by the
        // closing hint.
        WorkshopQueue.Summary summary = selected.summary();
        return "创意工坊："
                + summary.done
                + " 已安装"
                + (summary.skipped > 0 ? ", " + summary.skipped + "已是最新" : "")
                + (summary.failed > 0
                        ? ", " + summary.failed + " 失败（打开合集界面查看原因并重试）"
                        : "")
                + ". 返回启动器开始游戏，或打开模组管理插件。";
    }

    /**
     * Each prompt replaces guard with a new future and shows its text through challenge.
     * submitCode completes it and pause cancels it.
     */
    private CompletableFuture<String> code(String prompt) {
        guard = new CompletableFuture<>();
        challenge = prompt;
        return guard;
    }

    private void beginInstall(String status) {
        // Once installing is set, canPause is false and pause returns early, so activation is
        // never interrupted.
        installing = true;
        update(status, 0, 0);
        persist("installing", status);
    }

    private static final long REVIEW_WAIT_MINUTES = 15;

    /**
     * Always stores the values that the status queries read. While a sized transfer is unfinished,
     * notifications are limited to one per 500 ms. Unknown totals and finished transfers always
     * post. For example, with sum 100 and done 40 only 200 ms after the last post, nothing is
     * posted, but done 100 posts at once.
     */
    private void update(String status, long done, long sum) {
        message = status;
        completed = done;
        total = sum;
        long now = SystemClock.elapsedRealtime();
        if (sum > 0 && done < sum && now - lastNotification < 500) return;
        lastNotification = now;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.notify(NOTIFICATION, notification());
    }

    private void persist(String state, String status) {
        // Saved with apply, so the write is asynchronous. It uses the latest completed and total
        // set by update.
        prefs(this)
                .edit()
                .putString("state", state)
                .putString("message", status)
                .putLong("completed", completed)
                .putLong("total", total)
                .apply();
    }

    private Notification notification() {
        PendingIntent pause =
                PendingIntent.getService(
                        this,
                        2,
                        new Intent(this, SteamDownloadService.class).setAction("pause"),
                        PendingIntent.FLAG_IMMUTABLE);
        // Tapping opens the queue screen while a queue is live or a review is pending, and the
        // download screen otherwise.
        boolean queueActive = liveQueue != null || selection != null;
        PendingIntent open =
                PendingIntent.getActivity(
                        this,
                        0,
                        new Intent(
                                this,
                                queueActive ? WorkshopQueueActivity.class : SteamDownloadActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder =
                new Notification.Builder(this, CHANNEL)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(accountOnly ? "Steam 登录" : "Steam 下载")
                        .setContentText(message)
                        .setContentIntent(open)
                        .setOngoing(true);
        // Progress is scaled to 1000 steps. For example, completed 250 of total 1000 gives 250,
        // and Math.min caps it at 1000. A total of 0 shows an indeterminate bar.
        if (total > 0) builder.setProgress(1000, (int) Math.min(1000, completed * 1000 / total), false);
        else builder.setProgress(1000, 0, true);
        // The action appears only while canPause holds, so it is hidden during activation. Sign-in
        // labels it as cancelling.
        if (canPause())
            builder.addAction(
                    new Notification.Action.Builder(
                            null, accountOnly ? "取消登录" : "Pause", pause)
                            .build());
        return builder.build();
    }
}
