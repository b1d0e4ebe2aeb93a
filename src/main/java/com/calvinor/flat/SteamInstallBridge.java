/*
 * Moves a finished Steam download from its staging directory into the game's content root, guarded
 * by a journal kept in the private steam_content_handoff preferences. The journal holds the token
 * and profile ID of the install in progress, and its presence is what pending() reports. install()
 * writes the journal before moving anything and clears it once the completion marker is written.
 * abandon() instead deletes the staging directory and clears the journal. isDepotInstalled and
 * stagedDepots let callers skip depots already on disk before downloading.
 */
package com.calvinor.flat;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** Owns the journal that records a Steam download while it is being moved into place. */
public final class SteamInstallBridge {
    private static final String PREFS = "steam_content_handoff";

    private SteamInstallBridge() {}

    private static SharedPreferences journal(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean pending(Context context) {
        return journal(context).contains("token");
    }

    public static String owner(Context context) {
        return journal(context).getString("profile", "");
    }

    /**
     * Decides by file presence only and matches names case-insensitively; a null or missing
     * directory never counts as installed.
     */
    public static boolean isDepotInstalled(File downloadDir, String name) {
        if (downloadDir == null) return false;
        File depotDir = new File(downloadDir, name);
        if (!depotDir.isDirectory()) return false;
        // platform needs its misc VPK, while sourceengine needs both base VPKs plus a resolvable
        // folder for every GMOD_HL2_PACKS entry.
        if ("platform".equalsIgnoreCase(name)) return new File(depotDir, "platform_misc_dir.vpk").isFile();
        if ("sourceengine".equalsIgnoreCase(name)) {
            if (!new File(depotDir, "content_hl2_dir.vpk").isFile()
                    || !new File(depotDir, "content_cstrike_dir.vpk").isFile()) return false;
            for (String pack : GameFolder.GMOD_HL2_PACKS) {
                if (GameFolder.hl2PackFolder(downloadDir, pack) == null) return false;
            }
            return true;
        }
        // A game folder counts as installed when it has gameinfo.txt or the profile's core VPK.
        for (GameContentProfile profile : GameContentProfile.all()) {
            if (profile.gameDir.equalsIgnoreCase(name)) {
                // The core VPK path is resolved against downloadDir, not against the depot folder.
                return new File(depotDir, "gameinfo.txt").isFile() || profile.primary != null
                        && profile.primary.coreVpkRelPath != null
                        && new File(downloadDir, profile.primary.coreVpkRelPath).isFile();
            }
        }
        // A name that matches no rule and no profile counts as installed as soon as its directory
        // exists.
        return true;
    }

    /** Reports depots already present and returns the ones that still need downloading. */
    public static List<ContentComponent> stagedDepots(GameContentProfile profile, File downloadDir,
                                                      List<String> installed) {
        List<ContentComponent> remaining = new ArrayList<>();
        for (ContentComponent component : profile.depots) {
            // The primary depot is always downloaded again even if present, and installed is
            // filled in place for the caller.
            if (component != profile.primary && isDepotInstalled(downloadDir, component.dirName)) {
                installed.add(component.dirName);
            } else {
                remaining.add(component);
            }
        }
        return remaining;
    }

    public static void install(Context context, File downloadDir, String profileId, String token) throws Exception {
        SharedPreferences prefs = journal(context);
        // A pending journal for a different token or profile blocks this install; a matching one
        // lets the same install run again as a resume.
        if (pending(context) && (!token.equals(prefs.getString("token", ""))
                || !profileId.equals(owner(context)))) {
            throw new IOException("另一个 Steam 安装需要恢复");
        }
        GameContentProfile profile = GameContentProfile.require(profileId);
        if (!downloadDir.isDirectory()) throw new IOException("Steam 下载负载目录缺失；请重试下载");
        File installRoot;
        if (Storage.usesSharedContent(context)) {
            File base = Storage.sharedRoot();
            String install = GameFolder.installFolder(profile);
            // A profile with no install folder installs straight into the shared root.
            installRoot = install == null ? base : new File(base, install);
        } else {
            installRoot = new File(Storage.root(context), "content");
        }
        Storage.mkdir(installRoot);
        GameMedia.protectExistingContent(installRoot);
        // The journal is written to disk before the first move, so a crash mid-move leaves it
        // pending for resume or abandon.
        prefs.edit().putString("token", token).putString("profile", profileId).commit();
        File[] children = downloadDir.listFiles();
        // Only top-level directories are moved, and loose files in downloadDir stay behind. On a
        // resume, directories already moved are gone from downloadDir, so only the remainder is
        // processed.
        if (children != null) for (File source : children) {
            if (source.isDirectory()) {
                GameMedia.hide(source);
                File target = new File(installRoot, source.getName());
                // An existing target is merged file by file; otherwise the whole directory moves
                // in one atomic rename.
                if (target.exists()) {
                    GameMedia.hide(target);
                    mergeDirectories(source, target);
                } else {
                    Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
                }
            }
        }
        // The marker is written before the journal is cleared, so a crash between the two leaves a
        // pending journal beside a completed install.
        Storage.atomicText(new File(installRoot, ".sourceandroid-complete"), "SourceAndroid Steam install\n");
        // apply() writes the cleared journal asynchronously, unlike the commit() used when the
        // journal was set.
        prefs.edit().clear().apply();
    }

    /** Moves a downloaded tree into the target, replacing files of the same name. */
    private static void mergeDirectories(File source, File target) throws IOException {
        // Source directories are emptied but not removed, and target files that are absent from
        // the source are kept.
        Storage.mkdir(target);
        File[] children = source.listFiles();
        // An unreadable source listing is skipped silently.
        if (children == null) return;
        for (File child : children) {
            File destination = new File(target, child.getName());
            if (child.isDirectory()) mergeDirectories(child, destination);
            else Files.move(child.toPath(), destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Deletes the unfinished download directory and clears the journal. */
    public static void abandon(Context context, File downloadDir) throws Exception {
        SharedPreferences prefs = journal(context);
        // Without a pending journal nothing is deleted, even if downloadDir exists.
        if (!pending(context)) return;
        if (downloadDir.exists()) Storage.delete(downloadDir);
        prefs.edit().clear().apply();
    }
}
