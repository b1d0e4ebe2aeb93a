/*
 * Serves the saved Steam session and player profile through ContentProvider.call, and offers
 * static helpers that fetch them back through the content resolver at the package's
 * .steam_identity authority. The serving side refuses any caller whose uid differs from this
 * app's, answers "profile" from PlayerProfile, and answers "identity" or "status" from
 * SteamCredentialStore. The client helpers turn any runtime failure or null reply into an
 * IOException. savedIdentity converts an identity reply into JavaSteam LogOnDetails.
 */
package com.calvinor.flat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Binder;
import android.os.Bundle;

import in.dragonbra.javasteam.steam.handlers.steamuser.LogOnDetails;

import java.io.IOException;
import java.security.SecureRandom;

/** Private exchange that hands the saved Steam session only to callers with the app's own uid. */
public final class SteamIdentityProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The uid is checked before the method name is looked at, so even an unknown method from
        // another uid gets a SecurityException.
        if (Binder.getCallingUid() != android.os.Process.myUid()) throw new SecurityException("私有 Steam 会话");
        if ("profile".equals(method)) {
            return PlayerProfile.compute(getContext()).toBundle();
        }
        if (!"identity".equals(method) && !"status".equals(method)) {
            throw new IllegalArgumentException("未知的 Steam 会话请求");
        }
        Bundle reply = new Bundle();
        // Credential reads are serialised with any other code that locks the SteamCredentialStore
        // class object.
        synchronized (SteamCredentialStore.class) {
            SteamCredentialStore store = new SteamCredentialStore(getContext());
            String account = store.username();
            try {
                // An empty saved username skips the token lookup and reports "missing".
                String token = account.isEmpty() ? null : store.token(account);
                boolean available = token != null && !token.isEmpty();
                reply.putString("status", available ? "available" : "missing");
                // "status" reports availability only; account and token are added only for
                // "identity", and only when a non-empty token exists.
                if (available && "identity".equals(method)) {
                    reply.putString("account", account);
                    reply.putString("access_token", token);
                }
            } catch (Exception e) {
                reply.putString("status", "unreadable");
                reply.putString("error", "已保存的 Steam 会话无法读取。请在“从 Steam 下载”中重新登录。");
            }
            return reply;
        }
    }

    /**
     * Only call() is supported; all the table-style operations throw.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { throw new UnsupportedOperationException(); }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public String getType(Uri uri) { return null; }

    private static Bundle read(Context context, String method) throws IOException {
        try {
            Bundle reply = context.getContentResolver().call(
                Uri.parse("content://" + context.getPackageName() + ".steam_identity"), method, null, null);
            // A null reply and any runtime exception, such as the provider's SecurityException,
            // are reported with the same restart message.
            if (reply == null) throw new IOException("无法从启动器读取 Steam 登录信息。请重启应用。");
            return reply;
        } catch (RuntimeException e) {
            throw new IOException("无法从启动器读取 Steam 登录信息。请重启应用。");
        }
    }

    public static LogOnDetails savedIdentity(Context context) throws IOException {
        BaseBundle reply = read(context, "identity");
        String error = reply.getString("error");
        // An error string means the provider could not read the store, and its text is passed on
        // unchanged.
        if (error != null) throw new IOException(error);
        String account = reply.getString("account", "");
        String token = reply.getString("access_token");
        // Returns null instead of throwing when no session is saved.
        if (account.isEmpty() || token == null || token.isEmpty()) return null;
        LogOnDetails details = new LogOnDetails();
        details.setUsername(account);
        details.setAccessToken(token);
        details.setShouldRememberPassword(true);
        // nextInt(Integer.MAX_VALUE - 1) yields 0 to 2147483645, so adding 1 gives a login ID from
        // 1 to 2147483646 that is never zero.
        details.setLoginID(new SecureRandom().nextInt(Integer.MAX_VALUE - 1) + 1);
        return details;
    }

    public static Bundle profile(Context context) throws IOException {
        return read(context, "profile");
    }

    public static String sessionStatus(Context context) throws IOException {
        // Defaults to "unavailable" when the reply carries no status.
        return read(context, "status").getString("status", "unavailable");
    }
}
