package com.calvinor.flat;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 一个内容包：游戏根目录下的一个顶层文件夹，以及（如有）证明其完整的核心 VPK。
 */
public enum ContentComponent {
    HL2("hl2", "hl2/hl2_misc_dir.vpk"),
    PLATFORM("platform", null),
    PORTAL("portal", "portal/portal_pak_dir.vpk"),
    PORTAL2("portal2", "portal2/pak01_dir.vpk"),
    PORTAL2_UPDATE("update", null),
    PORTAL2_DLC1("portal2_dlc1", "portal2_dlc1/pak01_dir.vpk"),
    PORTAL2_DLC2("portal2_dlc2", "portal2_dlc2/pak01_dir.vpk"),
    PORTAL2_PLATFORM("portal2_platform", null),
    EPISODIC("episodic", "episodic/ep1_pak_dir.vpk"),
    EP2("ep2", "ep2/ep2_pak_dir.vpk"),
    LOSTCOAST("lostcoast", "lostcoast/lostcoast_pak_dir.vpk"),
    GARRYSMOD("garrysmod", "garrysmod/garrysmod_dir.vpk"),
    // Garry's Mod takes the Half-Life 2 packs from sourceengine/ or hl2/ (GameFolder.checkGarrysMod).
    SOURCEENGINE("sourceengine", null);

    public static final Map<String, ContentComponent> ALL_BY_DIR;
    static {
        Map<String, ContentComponent> all = new LinkedHashMap<>();
        for (ContentComponent component : values()) all.put(component.dirName, component);
        ALL_BY_DIR = Collections.unmodifiableMap(all);
    }

    /** Top-level folder name below the game root. */
    public final String dirName;
    /** Core pack relative to the game root, or null when the folder alone is enough. */
    public final String coreVpkRelPath;

    ContentComponent(String dirName, String coreVpkRelPath) {
        this.dirName = dirName;
        this.coreVpkRelPath = coreVpkRelPath;
    }

    /** The component stored in the given folder, ignoring case, or null. */
    public static ContentComponent forDir(String dirName) {
        return dirName == null ? null : ALL_BY_DIR.get(dirName.toLowerCase(Locale.ROOT));
    }
}
