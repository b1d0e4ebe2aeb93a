/*
 * Wraps each profile from GameContentProfile.all() in a franchise holding just that profile, with
 * the profile's id and display name and an accent style picked for it; defaultFranchises builds
 * the whole list in order.
 */
package com.calvinor.flat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 启动器的一个游戏系列：其配置文件与游戏默认强调色。 */
final class LauncherFranchise {
    final String id;
    final String displayName;
    final List<GameContentProfile> profiles;
    /** The accent style that Accent.GAME stands for. */
    final int accentStyle;

    private LauncherFranchise(GameContentProfile profile, int accentStyle) {
        this.id = profile.id;
        this.displayName = profile.displayName;
        this.profiles = Collections.singletonList(profile);
        this.accentStyle = accentStyle;
    }

    /** One franchise for each profile that the launcher offers, in GameContentProfile.all()'s order. */
    static List<LauncherFranchise> defaultFranchises() {
        List<LauncherFranchise> franchises = new ArrayList<>();
        for (GameContentProfile profile : GameContentProfile.all()) {
            // Garry's Mod gets its own accent, any profile whose id begins with "portal" gets the
            // Portal accent, and every other profile gets the Half-Life accent.
            int accent = profile == GameContentProfile.GARRYSMOD ? R.style.Accent_GarrysMod
                    : profile.id.startsWith("portal") ? R.style.Accent_Portal : R.style.Accent_HalfLife;
            franchises.add(new LauncherFranchise(profile, accent));
        }
        return franchises;
    }
}
