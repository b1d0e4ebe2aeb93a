package com.calvinor.flat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

/**
 * 玩家在 Garry's Mod 中的形象：名称、SteamID、语言、国家/地区和头像。保存 Steam 登录后取自 Steam
 * 个人资料，否则取本机设置；个人资料界面中的设置优先。
 *
 * The name lives in the "settings" preferences (PlayerName.KEY), everything else in prefs(). The
 * pictures are fixed files that the game reads. Writes hold the class lock and commit, since the
 * game's process reads the profile too.
 */
final class PlayerProfile {
    /** The side of a saved avatar, in pixels. */
    static final int AVATAR_SIZE = 184;

    private PlayerProfile() {}

    /** The signed-in account as Steam describes it. */
    static final class SteamInfo {
        final long steamId;
        final String name;
        final String country;
        final byte[] avatarHash;

        SteamInfo(long steamId, String name, String country, byte[] avatarHash) {
            this.steamId = steamId;
            this.name = name;
            this.country = country;
            this.avatarHash = avatarHash;
        }
    }

    /** The profile as it stands. Sources are "custom", "steam", "device" (country) or "default". */
    static final class Snapshot {
        final boolean linked;
        final String steamName;
        final long steamFetched;
        final String name;
        final String nameSource;
        /** The name as a command line can carry it: what the game refuses is dropped. */
        final String execName;
        final long steamId64;
        /** A key of SteamLanguages.gmodKeys(), or "" to keep the game's own choice. */
        final String language;
        final String country;
        final String countrySource;
        final boolean avatarEnabled;
        final String avatarSource;
        final String avatarPath;
        final String defaultAvatarPath;

        private Snapshot(Context context) {
            SharedPreferences prefs = prefs(context);
            linked = !prefs.getString("steam_account", "").isEmpty() && prefs.getLong("steam_id", 0) != 0;
            steamName = linked ? prefs.getString("steam_name", null) : null;
            steamFetched = linked ? prefs.getLong("steam_fetched", 0) : 0;
            steamId64 = linked ? prefs.getLong("steam_id", 0) : localSteamId(context, false);

            // The stored literal PlayerName.DEFAULT is the explicit choice of the default name.
            String saved = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(PlayerName.KEY, null);
            String custom = null;
            try {
                if (saved != null && !saved.equals(PlayerName.DEFAULT)) custom = PlayerName.validate(saved);
            } catch (IllegalArgumentException unusable) {
                // An unusable stored name counts as none.
            }
            if (custom != null) {
                name = custom;
                nameSource = "custom";
            } else if (saved == null && steamName != null && !steamName.trim().isEmpty()) {
                name = steamName;
                nameSource = "steam";
            } else {
                name = PlayerName.DEFAULT;
                nameSource = "default";
            }
            execName = execName(name);

            String chosen = prefs.getString("language", "");
            language = Arrays.asList(SteamLanguages.gmodKeys()).contains(chosen) ? chosen : "";

            String own = validCountry(prefs.getString("country", ""));
            String steam = linked ? validCountry(prefs.getString("steam_country", "")) : null;
            String device = validCountry(Locale.getDefault().getCountry());
            country = own != null ? own : steam != null ? steam : device != null ? device : "";
            countrySource = own != null ? "custom" : steam != null ? "steam" : device != null ? "device" : "default";

            avatarEnabled = prefs.getBoolean("avatar_enabled", true);
            File customAvatar = customAvatar(context);
            File steamAvatar = steamAvatar(context);
            if (customAvatar.isFile()) {
                avatarSource = "custom";
                avatarPath = customAvatar.getPath();
            } else if (linked && steamAvatar.isFile() && prefs.contains("steam_avatar")) {
                avatarSource = "steam";
                avatarPath = steamAvatar.getPath();
            } else {
                avatarSource = "default";
                avatarPath = null;
            }
            File fallback = defaultAvatar(context);
            defaultAvatarPath = fallback.isFile() ? fallback.getPath() : null;
        }

        /** The profile for the game's process (SteamIdentityProvider's "profile" call). */
        Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putBoolean("linked", linked);
            bundle.putString("steam_name", steamName);
            bundle.putLong("steam_fetched", steamFetched);
            bundle.putString("name", name);
            bundle.putString("name_source", nameSource);
            bundle.putString("exec_name", execName);
            bundle.putLong("steam_id", steamId64);
            bundle.putString("language", language);
            bundle.putString("country", country);
            bundle.putString("country_source", countrySource);
            bundle.putBoolean("avatar_enabled", avatarEnabled);
            bundle.putString("avatar_source", avatarSource);
            bundle.putString("avatar_path", avatarPath);
            bundle.putString("default_avatar_path", defaultAvatarPath);
            return bundle;
        }
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("player_profile", Context.MODE_PRIVATE);
    }

    static Snapshot compute(Context context) {
        return new Snapshot(context);
    }

    private static String execName(String name) {
        StringBuilder kept = new StringBuilder();
        name.codePoints().filter(point -> {
            int type = Character.getType(point);
            return point != '"' && !Character.isISOControl(point) && type != Character.FORMAT && type != Character.SURROGATE;
        }).forEach(kept::appendCodePoint);
        String result = kept.toString().trim();
        // Cut at a character boundary to the game's 31 bytes.
        while (result.getBytes(StandardCharsets.UTF_8).length > 31)
            result = result.substring(0, result.offsetByCodePoints(result.length(), -1)).trim();
        return result.isEmpty() ? PlayerName.DEFAULT : result;
    }

    /** The code in upper case when it is an ISO country code; throws with a message for the user otherwise. */
    static String country(String value) {
        String code = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        if (!code.matches("[A-Z]{2}") || !Arrays.asList(Locale.getISOCountries()).contains(code))
            throw new IllegalArgumentException("输入两位国家/地区代码，例如 US、DE 或 BR。");
        return code;
    }

    private static String validCountry(String value) {
        try {
            return country(value);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /** This device's own SteamID for play without Steam, made on first use or anew when asked. */
    static synchronized long localSteamId(Context context, boolean regenerate) {
        SharedPreferences prefs = prefs(context);
        long id = prefs.getLong("local_steam_id", 0);
        if (id == 0 || regenerate) {
            // An individual account (universe 1, type 1, instance 1) with a random nonzero number.
            id = 0x0110000100000000L | (new SecureRandom().nextInt(Integer.MAX_VALUE) + 1L);
            prefs.edit().putLong("local_steam_id", id).commit();
        }
        return id;
    }

    /** Links the profile to the signed-in account; another account's Steam details are dropped. */
    static synchronized void rememberSteamId(Context context, String account, long steamId64) throws IOException {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor edit = prefs.edit().putString("steam_account", account).putLong("steam_id", steamId64);
        if (prefs.getLong("steam_id", 0) != steamId64) {
            edit.remove("steam_name").remove("steam_country").remove("steam_avatar").remove("steam_fetched");
            Files.deleteIfExists(steamAvatar(context).toPath());
        }
        edit.commit();
    }

    /** The avatar hash in hex, or null when the account has no avatar (no hash, or all zeros). */
    static String avatarHex(byte[] hash) {
        if (hash == null) return null;
        for (byte value : hash) if (value != 0) return SteamFiles.hex(hash);
        return null;
    }

    /** Whether the picture of that hash for that account is already saved. */
    static boolean hasSteamAvatar(Context context, long steamId64, String avatarHash) {
        SharedPreferences prefs = prefs(context);
        return prefs.getLong("steam_id", 0) == steamId64 && avatarHash.equals(prefs.getString("steam_avatar", null))
                && steamAvatar(context).isFile();
    }

    /**
     * Saves what Steam said of the account. Without an avatar hash the Steam picture goes; with a
     * hash but no picture (already saved, or its download failed) the saved one stays, and a
     * failed one is fetched again next time.
     */
    static synchronized void saveSteam(Context context, SteamInfo info, String avatarHash, Bitmap avatar) throws IOException {
        SharedPreferences.Editor edit = prefs(context).edit().putLong("steam_id", info.steamId)
                .putLong("steam_fetched", System.currentTimeMillis());
        if (info.name == null || info.name.trim().isEmpty()) edit.remove("steam_name");
        else edit.putString("steam_name", info.name);
        String country = validCountry(info.country);
        if (country == null) edit.remove("steam_country");
        else edit.putString("steam_country", country);
        if (avatarHash == null) {
            Files.deleteIfExists(steamAvatar(context).toPath());
            edit.remove("steam_avatar");
        } else if (avatar != null) {
            savePng(squareAvatar(avatar), steamAvatar(context));
            edit.putString("steam_avatar", avatarHash);
        }
        edit.commit();
    }

    /** The player's own picture, shown in place of the Steam one. */
    static File customAvatar(Context context) {
        return new File(context.getFilesDir(), "profile/avatar.png");
    }

    /** The picture shown for players whose own cannot be had (bots, LAN players). */
    static File defaultAvatar(Context context) {
        return new File(context.getFilesDir(), "profile/default_avatar.png");
    }

    private static File steamAvatar(Context context) {
        return new File(context.getFilesDir(), "profile/steam_avatar.png");
    }

    /** The centre square of the picture at the avatar's size. */
    static Bitmap squareAvatar(Bitmap image) {
        int side = Math.min(image.getWidth(), image.getHeight());
        Bitmap square = Bitmap.createBitmap(image, (image.getWidth() - side) / 2, (image.getHeight() - side) / 2, side, side);
        return Bitmap.createScaledBitmap(square, AVATAR_SIZE, AVATAR_SIZE, true);
    }

    static void savePng(Bitmap image, File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (!image.compress(Bitmap.CompressFormat.PNG, 100, bytes)) throw new IOException("无法保存图片。");
        Storage.atomicBytes(file, bytes.toByteArray());
    }

    /**
     * Records in the game's user folder the language it was last started in (none for the game's
     * own choice), as cfg/android_language.txt.
     */
    static void languageApplied(File game, String language) throws IOException {
        File record = new File(game, "cfg/android_language.txt");
        if (language == null || language.isEmpty()) Files.deleteIfExists(record.toPath());
        else if (!language.equals(record.isFile() ? new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8) : null))
            Storage.atomicText(record, language);
    }
}
