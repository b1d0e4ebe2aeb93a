/*
 * Refreshes the signed-in user's Steam profile and avatar into PlayerProfile storage. One
 * AtomicBoolean is shared by afterSignIn and refresh, so at most one of their captures runs at a
 * time. A concurrent afterSignIn returns quietly, while a concurrent refresh throws.
 * dueAutomatically combines the stored fetch time with a recorded attempt time, so automatic
 * refreshes wait a day after a fetch and an hour after any attempt. capture does the work once a
 * logged-in SteamSession exists.
 */
package com.calvinor.flat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Fetches and caches the signed-in user's Steam profile. */
final class SteamProfileSync {
    /**
     * 24 hours in milliseconds: 86,400,000.
     */
    static final long STALE_MS = 24L * 60L * 60L * 1_000L;
    /**
     * One hour, 3,600,000 ms, between automatic attempts.
     */
    private static final long RETRY_MS = 60L * 60L * 1_000L;
    private static final AtomicBoolean running = new AtomicBoolean();

    private SteamProfileSync() {}

    public static boolean running() {
        return running.get();
    }

    public static boolean dueAutomatically(Context context, PlayerProfile.Snapshot snapshot) {
        if (!snapshot.linked) return false;
        long now = System.currentTimeMillis();
        long lastAttempt = PlayerProfile.prefs(context).getLong("steam_attempt", 0);
        // Both windows must have passed. A profile fetched 25 hours ago but attempted 30 minutes
        // ago gives false; one attempted 2 hours ago gives true. An attempt that was never
        // recorded reads as 0, so only staleness counts.
        return now - snapshot.steamFetched > STALE_MS
                && now - lastAttempt > RETRY_MS;
    }

    public static void capture(Context context, SteamSession session, String account) throws Exception {
        PlayerProfile.SteamInfo profile = session.ownProfile(10);
        PlayerProfile.rememberSteamId(context, account, profile.steamId);
        String avatarHash = PlayerProfile.avatarHex(profile.avatarHash);
        Bitmap avatar = null;
        // The avatar is fetched only when a hash exists and that hash is not already stored for
        // this Steam ID; otherwise saveSteam receives a null bitmap.
        if (avatarHash != null && !PlayerProfile.hasSteamAvatar(context, profile.steamId, avatarHash)) {
            try {
                avatar = download(session, avatarHash);
            } catch (IOException e) {
                // A failed avatar download still saves the rest of the profile.
                Log.w("GDroid", "未下载 Steam 头像：" + e.getClass().getSimpleName());
            }
        }
        PlayerProfile.saveSteam(context, profile, avatarHash, avatar);
    }

    public static void afterSignIn(Context context, SteamSession session, String account, boolean force) {
        try {
            if (!force) {
                PlayerProfile.Snapshot current = PlayerProfile.compute(context);
                // A profile exactly STALE_MS old is not skipped here, whereas dueAutomatically
                // needs strictly more than STALE_MS.
                if (current.linked && System.currentTimeMillis() - current.steamFetched < STALE_MS) return;
            }
            // If another capture holds the flag, this sign-in skips its refresh without waiting.
            if (!running.compareAndSet(false, true)) return;
            try {
                capture(context, session, account);
            } finally {
                running.set(false);
            }
        } catch (Exception e) {
            // Background refresh failures are only logged.
            Log.w("GDroid", "未读取 Steam 个人资料：" + e.getClass().getSimpleName());
        }
    }

    public static void refresh(Context context) throws Exception {
        // Unlike afterSignIn, a concurrent refresh is reported to the caller.
        if (!running.compareAndSet(false, true)) throw new IOException("已在从 Steam 更新。");
        try {
            // Record the attempt before contacting Steam so automatic retries wait.
            PlayerProfile.prefs(context).edit()
                    .putLong("steam_attempt", System.currentTimeMillis()).commit();
            // The attempt time is already committed, so a refused or failed manual refresh still
            // delays the next automatic one by an hour.
            if (SteamDownloadService.active()) {
                throw new IOException("Steam 正在处理登录或下载。请在其完成后重试。");
            }
            SteamRuntime.prepare(context);
            SteamCredentialStore store = new SteamCredentialStore(context);
            String account = store.username();
            String token = account.isEmpty() ? null : store.token(account);
            if (token == null || token.isEmpty()) throw new IOException("此设备上未保存任何 Steam 登录信息。");
            try (SteamSession session = new SteamSession()) {
                // Signs in with the saved token and an empty password; try-with-resources closes
                // the session after capture.
                session.login(account, "", token, true, null, event -> {});
                capture(context, session, account);
            }
        } finally {
            running.set(false);
        }
    }

    private static Bitmap download(SteamSession session, String avatarHash) throws IOException {
        Request request = new Request.Builder()
                .url("https://avatars.steamstatic.com/" + avatarHash + "_full.jpg")
                .build();
        try (Response response = session.http.newCall(request).execute()) {
            ResponseBody body = response.body();
            // A non-2xx status or a missing body becomes an IOException carrying the status code,
            // which capture treats as a skipped avatar.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = body.byteStream()) {
                // The response is buffered in memory, with 2 MiB passed to Storage.copy, and only
                // then decoded.
                Storage.copy(input, bytes, 2L * 1024 * 1024);
            }
            byte[] encoded = bytes.toByteArray();
            // decodeByteArray returns null for data it cannot decode, and that case is turned into
            // an IOException.
            Bitmap avatar = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
            if (avatar == null) throw new IOException("无法读取头像");
            return avatar;
        }
    }
}
