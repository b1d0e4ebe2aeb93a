package com.calvinor.flat;

import in.dragonbra.javasteam.types.KeyValue;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** 按游戏配置文件读取 Steam 应用信息：应用 ID、需要哪些仓库与文件，以及它们在负载中的位置。 */
final class SteamCatalog {
    /** The profiles whose apps other apps may borrow depots from (depotfromapp). */
    private static final GameContentProfile[] APPS = {
            GameContentProfile.GARRYSMOD, GameContentProfile.HL2, GameContentProfile.PORTAL,
            GameContentProfile.PORTAL2, GameContentProfile.EP1, GameContentProfile.EP2,
            GameContentProfile.LOSTCOAST};
    private static final String SOURCEENGINE = ContentComponent.SOURCEENGINE.dirName + "/";

    private SteamCatalog() {}

    static int appId(GameContentProfile profile) {
        return profile.steamAppId;
    }

    /** The node's value, or "" when it has none or is missing. */
    static String value(KeyValue node) {
        return node == null || node.getValue() == null ? "" : node.getValue();
    }

    /** A depot without a language serves every one; a localized depot only its own. */
    static boolean depotMatches(KeyValue depot, String language) {
        String own = value(depot.get("config").get("language"));
        return own.isEmpty() || own.equals(language);
    }

    /**
     * A depot borrowed from another app is wanted only when the profile needs that app's own
     * content (an episode needs Half-Life 2's; Garry's Mod brings its Half-Life 2 packs in
     * sourceengine/ and needs none).
     */
    static boolean proxyWanted(GameContentProfile profile, KeyValue depot) {
        String from = value(depot.get("depotfromapp"));
        if (from.isEmpty() || from.equals(Integer.toString(profile.steamAppId))) return true;
        for (GameContentProfile owner : APPS) {
            if (from.equals(Integer.toString(owner.steamAppId)) && owner.primary != null
                    && profile.dependsOn(owner.primary)) return true;
        }
        return false;
    }

    /**
     * Where a manifest file goes in the payload: under the folder of a component still needed,
     * spelt as that component's folder, or null when no needed component holds it.
     */
    static String gamePath(List<ContentComponent> stillNeeded, String manifestPath) throws IOException {
        String path = SteamFiles.relative(manifestPath);
        int slash = path.indexOf('/');
        String top = slash < 0 ? path : path.substring(0, slash);
        for (ContentComponent component : stillNeeded) {
            if (component.dirName.equalsIgnoreCase(top)) return component.dirName + path.substring(top.length());
        }
        return null;
    }

    /**
     * True for a file of a Half-Life 2 core pack in sourceengine/ when original's hl2/ already has
     * that pack's directory file: the game then mounts the whole pack from hl2/
     * (GameFolder.hl2PackFolder).
     */
    static boolean providedByHalfLife2(File original, String destination) {
        if (original == null || !destination.startsWith(SOURCEENGINE)) return false;
        String name = destination.substring(SOURCEENGINE.length());
        for (String pack : GameFolder.GMOD_HL2_PACKS) {
            if (name.matches(pack + "_(dir|[0-9]+)\\.vpk")) {
                File own = new File(original, "hl2/" + pack + "_dir.vpk");
                return own.isFile() && own.length() > 0;
            }
        }
        return false;
    }
}
