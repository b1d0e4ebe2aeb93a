package com.calvinor.flat;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

/**
 * 本机保存的 Steam 登录：一个账号名称及其刷新令牌，只存放在应用的私有存储中。
 *
 * Every read and write holds the class lock, which SteamIdentityProvider also takes, so no reader
 * sees an account with another account's token. Forgetting the sign-in also unlinks the player
 * profile from the account.
 */
final class SteamCredentialStore {
    private final Context context;
    private final SharedPreferences prefs;

    SteamCredentialStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("steam_credentials", Context.MODE_PRIVATE);
    }

    /** The saved account's name, or "" when none is saved. */
    String username() {
        synchronized (SteamCredentialStore.class) {
            return prefs.getString("account", "");
        }
    }

    /** The refresh token saved for this account, or null. */
    String token(String account) {
        synchronized (SteamCredentialStore.class) {
            return !account.isEmpty() && account.equals(username()) ? prefs.getString("token", null) : null;
        }
    }

    void save(String account, String refreshToken) throws IOException {
        if (account == null || account.isEmpty() || refreshToken == null || refreshToken.isEmpty())
            throw new IOException("Steam 没有返回可保存的登录。");
        synchronized (SteamCredentialStore.class) {
            if (!prefs.edit().putString("account", account).putString("token", refreshToken).commit())
                throw new IOException("无法保存 Steam 登录。");
        }
    }

    void clear() {
        synchronized (SteamCredentialStore.class) {
            prefs.edit().clear().commit();
            PlayerProfile.prefs(context).edit().remove("steam_account").commit();
        }
    }

    boolean hasSavedSession() {
        synchronized (SteamCredentialStore.class) {
            String token = token(username());
            return token != null && !token.isEmpty();
        }
    }
}
