package com.calvinor.flat;

import java.util.Locale;

import okhttp3.HttpUrl;

import org.json.JSONObject;

/** Where add-on pictures may come from, and the type label shown beside an add-on. */
final class AddonIconSource {
    private AddonIconSource() {}

    /**
     * Only HTTPS images on Steam's image and content hosts, without credentials, are kept as
     * previews; anything else, an empty value included, is refused.
     */
    static boolean allowedImage(String url) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed == null || !parsed.isHttps() || !parsed.username().isEmpty()
                || !parsed.password().isEmpty()) return false;
        String host = parsed.host().toLowerCase(Locale.ROOT);
        return host.endsWith(".steamusercontent.com") || host.endsWith(".steamstatic.com")
                || host.endsWith(".akamaihd.net");
    }

    /** The label for the add-on's "type" (as its GMA or addon.json gives it), or "" when unknown. */
    static String typeName(JSONObject meta) {
        switch (meta == null ? "" : meta.optString("type", "").toLowerCase(Locale.ROOT)) {
            case "gamemode": return "游戏模式";
            case "map": return "地图";
            case "weapon": return "武器";
            case "vehicle": return "载具";
            case "npc": return "NPC";
            case "entity": return "实体";
            case "tool": return "工具";
            case "effects": return "特效";
            case "model": return "模型";
            case "servercontent": return "服务器内容";
            default: return "";
        }
    }
}
