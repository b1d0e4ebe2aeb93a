/*
 * Describes each launchable Source game as an immutable profile and looks profiles up by id. Each
 * profile lists its content depots in order with the first as primary, and dependsOn checks that
 * list. A case-insensitive map holds seven profiles, but forId and all expose only DEFAULT, which
 * is Garry's Mod, so every other id resolves to null.
 */
package com.calvinor.flat;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 可启动的 Source 游戏。每个配置文件携带其标识符、引擎游戏目录、Steam 应用 ID 及有序的
 * 内容包。
 */
public final class GameContentProfile {
    public static final String HL2_ID = "hl2";
    public static final String PORTAL_ID = "portal";
    public static final String PORTAL2_ID = "portal2";
    public static final String EP1_ID = "ep1";
    public static final String EP2_ID = "ep2";
    public static final String LOSTCOAST_ID = "lostcoast";
    public static final String GARRYSMOD_ID = "garrysmod";

    public static final GameContentProfile HL2 = new GameContentProfile(HL2_ID,
        "半衰期 2", "hl2", 220, Arrays.asList(ContentComponent.HL2, ContentComponent.PLATFORM));
    public static final GameContentProfile PORTAL = new GameContentProfile(PORTAL_ID,
        "Portal", "portal", 400,
        Arrays.asList(ContentComponent.PORTAL, ContentComponent.HL2, ContentComponent.PLATFORM));
    public static final GameContentProfile PORTAL2 = new GameContentProfile(PORTAL2_ID,
        "传送门 2", "portal2", 620,
        Arrays.asList(ContentComponent.PORTAL2, ContentComponent.PORTAL2_UPDATE,
            ContentComponent.PORTAL2_DLC1, ContentComponent.PORTAL2_DLC2, ContentComponent.PORTAL2_PLATFORM));
    public static final GameContentProfile EP1 = new GameContentProfile(EP1_ID,
        "半衰期 2：第一章", "episodic", 220,
        Arrays.asList(ContentComponent.EPISODIC, ContentComponent.HL2, ContentComponent.PLATFORM));
    public static final GameContentProfile EP2 = new GameContentProfile(EP2_ID,
        "半衰期 2：第二章", "ep2", 220,
        Arrays.asList(ContentComponent.EP2, ContentComponent.EPISODIC, ContentComponent.HL2,
            ContentComponent.PLATFORM));
    public static final GameContentProfile LOSTCOAST = new GameContentProfile(LOSTCOAST_ID,
        "半衰期 2：失落的海岸", "lostcoast", 220,
        Arrays.asList(ContentComponent.LOSTCOAST, ContentComponent.HL2, ContentComponent.PLATFORM));
    public static final GameContentProfile GARRYSMOD = new GameContentProfile(GARRYSMOD_ID,
        "Garry's Mod", "garrysmod", 4000,
        Arrays.asList(ContentComponent.GARRYSMOD, ContentComponent.SOURCEENGINE,
            ContentComponent.PLATFORM));
    /**
     * DEFAULT is the same object as GARRYSMOD, so the identity check in forId compares against it.
     */
    public static final GameContentProfile DEFAULT = GARRYSMOD;

    /**
     * Keys are lower-cased ids, kept in insertion order.
     */
    private static final Map<String, GameContentProfile> ALL_PROFILES;
    static {
        Map<String, GameContentProfile> profiles = new LinkedHashMap<>();
        for (GameContentProfile profile : new GameContentProfile[] {
                GARRYSMOD, HL2, PORTAL, PORTAL2, EP1, EP2, LOSTCOAST }) {
            profiles.put(profile.id.toLowerCase(Locale.ROOT), profile);
        }
        ALL_PROFILES = Collections.unmodifiableMap(profiles);
    }

    public final String id;
    public final String displayName;
    /** 引擎的游戏目录名。 */
    public final String gameDir;
    public final int steamAppId;
    /**
     * Read-only view of the given list in the order passed. primary is its first entry, or null
     * when the list is empty.
     */
    public final List<ContentComponent> depots;
    public final ContentComponent primary;

    public GameContentProfile(String id, String displayName, String gameDir, int steamAppId,
                               List<ContentComponent> depots) {
        this.id = id;
        this.displayName = displayName;
        this.gameDir = gameDir;
        this.steamAppId = steamAppId;
        this.depots = Collections.unmodifiableList(depots);
        this.primary = depots.isEmpty() ? null : depots.get(0);
    }

    /**
     * Matches ids regardless of case but returns a profile only if it is DEFAULT. Example:
     * "GarrysMod" lowers to "garrysmod" and returns GARRYSMOD, while "hl2" finds HL2, which is not
     * DEFAULT, and yields null.
     */
    public static GameContentProfile forId(String id) {
        if (id == null) return null;
        GameContentProfile profile = ALL_PROFILES.get(id.toLowerCase(Locale.ROOT));
        return profile == DEFAULT ? profile : null;
    }

    /**
     * Works like forId but throws IllegalArgumentException naming the id instead of returning
     * null, and a null id also throws.
     */
    public static GameContentProfile require(String id) {
        GameContentProfile profile = forId(id);
        if (profile == null) {
            throw new IllegalArgumentException("未知游戏配置文件：" + id);
        }
        return profile;
    }

    // 当前只提供 Garry's Mod。
    public static List<GameContentProfile> all() {
        return Collections.singletonList(DEFAULT);
    }

    /**
     * Compares depot directory names without regard to case, so a different component object with
     * the same dirName still matches.
     */
    public boolean dependsOn(ContentComponent component) {
        for (ContentComponent depot : depots) {
            if (depot.dirName.equalsIgnoreCase(component.dirName)) return true;
        }
        return false;
    }
}
