package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Folder-layout rules for the supported Source games: which top-level folders count as game
 * content, what each must contain to be complete, and how to find a game root below a folder the
 * user picked.
 */
final class GameFolder {

    public GameFolder() {
    }

    public static String installFolder(GameContentProfile profile) {
        if (profile == null) return null;
        // Only Portal 2 has a fixed install folder. A null profile and every other profile return
        // null.
        if ("portal2".equals(profile.id)) return "portal2";
        return null;
    }

    /**
     * A zero-length file counts as missing, so an interrupted copy is not taken for a real pack.
     */
    private static boolean nonEmpty(File file) {
        return file.isFile() && file.length() > 0L;
    }

    // ==================================================================
    // Half-Life 2 core-pack location. Garry's Mod's Half-Life 2 core packs
    // (hl2_textures/hl2_misc/hl2_sound_*) are accepted from EITHER
    // sourceengine/ or hl2/. Only the _dir file is required here.
    // ==================================================================

    /**
     * The top-level Half-Life 2 directory that holds {@code packName}_dir.vpk, or
     * {@code null} if neither sourceengine/ nor hl2/ has it.
     */
    public static String hl2PackFolder(File root, String packName) {
        // sourceengine/ is checked first, so when both folders hold the descriptor, "sourceengine"
        // is returned.
        if (nonEmpty(new File(root, "sourceengine/" + packName + "_dir.vpk"))) return "sourceengine";
        if (nonEmpty(new File(root, "hl2/" + packName + "_dir.vpk"))) return "hl2";
        return null;
    }

    /**
     * True when this tree's Half-Life 2 core content lives in hl2/ rather than
     * sourceengine/.
     */
    public static boolean usesHalfLife2Packs(File root) {
        // Decided by hl2_misc alone. The result is true only when sourceengine/ lacks
        // hl2_misc_dir.vpk and hl2/ has it.
        return "hl2".equals(hl2PackFolder(root, "hl2_misc"));
    }

    // ==================================================================
    // Garry's Mod content contract
    // ==================================================================

    /**
     * The HL2 core packs required to treat a garrysmod/ tree as complete.
     * Each must be present as a non-empty {@code <pack>_dir.vpk} in
     * sourceengine/ or hl2/.
     */
    static final List<String> GMOD_HL2_PACKS = Collections.unmodifiableList(Arrays.asList(
            "hl2_textures", "hl2_sound_vo_english", "hl2_sound_misc", "hl2_misc"));

    /**
     * Verifies a Garry's Mod source tree: it must contain a valid garrysmod/ folder
     * with gameinfo.txt, a platform/ folder, and a {@code _dir.vpk} descriptor for
     * every required Half-Life 2 core pack.
     */
    public static void checkGarrysMod(File source) throws IOException {
        // garrysmod/ goes through the generic component check first, so a missing folder is
        // reported before the gameinfo.txt check.
        core(new File(source, "garrysmod"), "garrysmod");
        if (!new File(source, "garrysmod/gameinfo.txt").isFile())
            throw new IOException("缺少核心游戏文件：garrysmod/gameinfo.txt");
        if (!new File(source, "platform").isDirectory())
            throw new IOException("缺少游戏文件夹：platform");
        // Require each core pack as a pack descriptor (<pack>_dir.vpk) in
        // either sourceengine/ or hl2/; no <pack>_000.vpk segments are checked.
        for (String p : GMOD_HL2_PACKS) {
            if (hl2PackFolder(source, p) == null)
                throw new IOException("缺少核心游戏文件：sourceengine/" + p + "_dir.vpk"
                        + " (or Half-Life 2's hl2/" + p + "_dir.vpk)");
        }
    }

    /**
     * Same checks as checkGarrysMod, with the failure message discarded.
     */
    public static boolean garrysModReady(File source) {
        try {
            checkGarrysMod(source);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ==================================================================
    // Per-component required folders
    //
    // Portal 2 has a fixed list of folders; other profiles require one
    // folder per depot.
    // ==================================================================

    /** Portal 2's core folders. */
    static final List<String> PORTAL2_REQUIRED = Arrays.asList(
            "portal2", "portal2_dlc1", "portal2_dlc2", "update",
            "portal2_platform");

    /** Required folders for a profile. */
    public static List<String> requiredFolders(GameContentProfile profile) {
        // A null profile is treated as Portal 2. Other profiles get a new list with one folder per
        // depot, in depot order.
        if (profile == null || "portal2".equals(profile.id)) return PORTAL2_REQUIRED;
        List<String> folders = new ArrayList<>();
        for (ContentComponent component : profile.depots)
            folders.add(component.dirName);
        return folders;
    }

    // ==================================================================
    // File selection
    //
    // Valid names are "platform", known component folders and Portal 2
    // language splits. Other names are ignored.
    // ==================================================================

    public static String destination(String fileName) {
        // Component and platform names match case-insensitively and return their canonical
        // spelling, e.g. "PLATFORM" gives "platform". The Portal 2 language pattern is
        // case-sensitive and returns the name unchanged, e.g. "portal2_dlc1_english".
        if ("platform".equalsIgnoreCase(fileName)) return "platform";
        for (ContentComponent c : ContentComponent.ALL_BY_DIR.values())
            if (c.dirName.equalsIgnoreCase(fileName)) return c.dirName;
        if (fileName.matches("portal2(?:_dlc[12])?_[a-z]+")) return fileName;
        return null;
    }

    public static List<String> select(Collection<String> names) {
        // Keyed by destination so each target keeps one source name. An exact-spelling name
        // replaces a case variant; otherwise the first name seen stays. For example, ["Platform",
        // "platform"] keeps "platform".
        Map<String, String> distinct = new TreeMap<>();
        for (String name : names) {
            String target = destination(name);
            if (target != null && (!distinct.containsKey(target) || name.equals(target))) {
                distinct.put(target, name);
            }
        }
        ArrayList<String> selected = new ArrayList<>(distinct.values());
        // The map is ordered by target, not by source name, so the kept names are re-sorted in
        // natural String order, where upper case sorts first.
        Collections.sort(selected);
        return selected;
    }

    public static List<String> select(File wrapper) throws IOException {
        // list() returns null when the wrapper is not a readable directory.
        String[] names = wrapper.list();
        if (names == null) throw new IOException("无法读取所选文件夹。");
        ArrayList<String> accepted = new ArrayList<>();
        for (String name : names) {
            File child = new File(wrapper, name);
            // Plain files with a valid name are dropped here, before duplicates are resolved, so a
            // file cannot displace a folder.
            if (destination(name) != null && child.isDirectory()) accepted.add(name);
        }
        return select(accepted);
    }

    public static boolean complete(GameContentProfile profile,
                                   Collection<String> installedFolders) {
        List<String> requiredFolders = requiredFolders(profile);
        HashSet<String> installed = new HashSet<>();
        for (String folder : installedFolders) {
            String destination = destination(folder);
            // Both the raw name and its destination are recorded in lower case, so either spelling
            // satisfies a requirement.
            if (destination != null) installed.add(destination.toLowerCase(Locale.ROOT));
            installed.add(folder.toLowerCase(Locale.ROOT));
        }
        for (String required : requiredFolders) {
            String wanted = required.toLowerCase(Locale.ROOT);
            // platform and portal2_platform stand in for each other in either direction, and
            // Garry's Mod takes its Half-Life 2 packs from hl2/ as well as sourceengine/.
            if ((wanted.equals("portal2_platform") && installed.contains("platform")) ||
                    (wanted.equals("platform") && installed.contains("portal2_platform")) ||
                    (wanted.equals("sourceengine") && installed.contains("hl2"))) {
                continue;
            }
            if (!installed.contains(wanted)) return false;
        }
        return true;
    }

    // ==================================================================
    // Folder validation
    //
    // Portal 2's core folders each contain a primary pack VPK:
    //
    //       portal2/pak01_dir.vpk
    //       portal2_dlc1/pak01_dir.vpk
    //       portal2_dlc2/pak01_dir.vpk
    //
    // Other components are checked against their coreVpkRelPath.
    // ==================================================================

    public static void core(File dir, String name) throws IOException {
        if (!dir.isDirectory())
            throw new IOException("缺少游戏文件夹：" + name);
        if (Arrays.asList("portal2", "portal2_dlc1", "portal2_dlc2").contains(name)) {
            File vpk = new File(dir, "pak01_dir.vpk");
            // The pack descriptor must be a non-empty file. Only pak01_dir.vpk is checked, not its
            // numbered segments.
            if (!vpk.isFile() || vpk.length() == 0L)
                throw new IOException("缺少核心游戏文件：" + name + "/pak01_dir.vpk");
        } else if ("platform".equals(name) || "portal2_platform".equals(name)
                || "update".equals(name)) {
            // Minimal contract: the folder exists.
        } else {
            // Required pack descriptor for this component. The descriptor path is the
            // coreVpkRelPath with its leading directory stripped, since `dir` is the
            // already-resolved folder. Components with coreVpkRelPath == null are not
            // descriptor-checked.
            ContentComponent c = ContentComponent.forDir(name);
            if (c != null && c.coreVpkRelPath != null) {
                // Only the first path segment is stripped, e.g. "ep2/pak01_dir.vpk" becomes
                // "pak01_dir.vpk" and "a/b/c.vpk" becomes "b/c.vpk".
                String local = c.coreVpkRelPath.contains("/")
                        ? c.coreVpkRelPath.substring(c.coreVpkRelPath.indexOf('/') + 1)
                        : c.coreVpkRelPath;
                File primary = new File(dir, local);
                // Accept either a pack descriptor or a gameinfo.txt in the folder.
                if ((!primary.isFile() || primary.length() == 0L)
                        && !new File(dir, "gameinfo.txt").isFile()) {
                    // The message names only the last segment of the descriptor path.
                    throw new IOException("缺少核心游戏文件：" + name + "/" + primary.getName());
                }
            }
        }
    }

    /** Validates a game root against a specific profile's structure. */
    public static void check(GameContentProfile profile, File dir) throws IOException {
        // Garry's Mod uses its own contract and never consults requiredFolders.
        if (profile != null && "garrysmod".equals(profile.id)) {
            checkGarrysMod(dir);
            return;
        }
        // Portal 2 and all other profiles check their required folders
        List<String> required = requiredFolders(profile);
        for (String name : required) {
            File folder = new File(dir, name);
            // Falls back to platform/ only when portal2_platform does not exist at all. If it
            // exists as a file, core() rejects it.
            if (name.equals("portal2_platform") && !folder.exists()) {
                name = "platform";
                folder = new File(dir, name);
            }
            core(folder, name);
        }
    }

    /** Default validation. */
    public static void check(File dir) throws IOException {
        check(GameContentProfile.DEFAULT, dir);
    }

    /** Locates the game root for the default profile. */
    public static File locate(File selected) throws IOException {
        return locate(GameContentProfile.DEFAULT, selected);
    }

    /** Known nested paths per profile, tried below the selected folder. */
    static final Map<String, List<String>> NESTED_PATHS_BY_PROFILE;
    static {
        // Order matters: the first entry that passes check() is returned. "srceng" appears for
        // several profiles, so one srceng folder can satisfy whichever profile is being located.
        Map<String, List<String>> m = new HashMap<>();
        m.put("garrysmod", Arrays.asList(
                "srceng", "GarrysMod",
                "common/GarrysMod", "steamapps/common/GarrysMod",
                "SteamLibrary/steamapps/common/GarrysMod",
                "Steam/steamapps/common/GarrysMod"));
        m.put("portal2", Arrays.asList(
                "传送门 2", "portal2", "common/Portal 2", "srceng",
                "srceng/Portal 2", "srceng/portal2",
                "steamapps/common/Portal 2",
                "SteamLibrary/steamapps/common/Portal 2",
                "Steam/steamapps/common/Portal 2"));
        m.put("portal", Arrays.asList(
                "Portal", "portal", "common/Portal", "srceng",
                "srceng/Portal", "srceng/portal",
                "steamapps/common/Portal",
                "SteamLibrary/steamapps/common/Portal",
                "Steam/steamapps/common/Portal"));
        m.put("hl2", Arrays.asList(
                "半衰期 2", "hl2", "common/Half-Life 2", "srceng",
                "srceng/Half-Life 2", "srceng/hl2",
                "steamapps/common/Half-Life 2",
                "SteamLibrary/steamapps/common/Half-Life 2",
                "Steam/steamapps/common/Half-Life 2"));
        m.put("ep1", Arrays.asList(
                "Half-Life 2/episodic", "episodic", "半衰期 2：第一章",
                "common/Half-Life 2 Episode One",
                "steamapps/common/Half-Life 2 Episode One",
                "common/Half-Life 2/episodic",
                "srceng/Half-Life 2/episodic",
                "srceng/episodic"));
        m.put("ep2", Arrays.asList(
                "Half-Life 2/ep2", "ep2", "半衰期 2：第二章",
                "common/Half-Life 2 Episode Two",
                "steamapps/common/Half-Life 2 Episode Two",
                "common/Half-Life 2/ep2",
                "srceng/Half-Life 2/ep2",
                "srceng/ep2"));
        m.put("lostcoast", Arrays.asList(
                "Half-Life 2/lostcoast", "lostcoast", "半衰期 2：失落的海岸",
                "common/Half-Life 2 Lost Coast",
                "steamapps/common/Half-Life 2 Lost Coast",
                "srceng/Half-Life 2/lostcoast",
                "srceng/lostcoast"));
        NESTED_PATHS_BY_PROFILE = Collections.unmodifiableMap(m);
    }

    /**
     * Locates the game root for {@code profile} under {@code selected}.
     */
    public static File locate(GameContentProfile profile, File selected) throws IOException {
        // The canonical path resolves links and relative parts, so the returned root and the error
        // text show the real location.
        File root = selected.getCanonicalFile();
        if (!root.isDirectory())
            throw new IOException("未找到文件夹：" + root);

        // 1. Direct — validate root against content contract.
        try {
            check(profile, root);
            return root;
        } catch (IOException ignored) {
        }

        // 2. Known nested paths — profile-specific detour list.
        List<String> detours = NESTED_PATHS_BY_PROFILE.get(profile.id);
        // Profiles with no entry here skip straight to scanning children.
        if (detours != null)
            for (String detour : detours) {
                File candidate = new File(root, detour);
                if (!candidate.isDirectory()) continue;
                try {
                    check(profile, candidate);
                    return candidate.getCanonicalFile();
                } catch (IOException ignored) {
                }
            }

        // 3. Direct children.
        File[] children = root.listFiles();
        // listFiles() gives no guaranteed order, so when several children pass, which one is
        // returned is not fixed.
        if (children != null)
            for (File child : children) {
                if (!child.isDirectory()) continue;
                try {
                    check(profile, child);
                    return child.getCanonicalFile();
                } catch (IOException ignored) {
                }
                // 3a. Grandchildren — one level deeper, only below folders with
                //     well-known container names.
                String cl = child.getName().toLowerCase(Locale.ROOT);
                // The grandchild scan runs only after the child itself fails, and only below
                // "srceng", "common" or "steamapps" (exact names) or names containing "share" or
                // "mumu".
                if (cl.equals("srceng") || cl.equals("common") || cl.equals("steamapps")
                    || cl.contains("share") || cl.contains("mumu")) {
                    File[] grandchildren = child.listFiles();
                    if (grandchildren != null)
                        for (File gc : grandchildren) {
                            if (!gc.isDirectory()) continue;
                            try {
                                check(profile, gc);
                                return gc.getCanonicalFile();
                            } catch (IOException ignored) {
                            }
                        }
                }
            }

        // 4. Detailed diagnosis
        String contents = "";
        String listed[] = root.list();
        if (listed != null && listed.length > 0)
            contents = String.join(", ", Arrays.copyOf(listed, Math.min(listed.length, 8)));
        else
            contents = "empty";
        throw new IOException("未找到游戏文件：" + profile.displayName + " in:\n"
                + root.getAbsolutePath()
                + "\n\n找到的内容：[" + contents + "]"
                + "\n\n预期的游戏文件夹例如："
                + String.join(", ", requiredFolders(profile)) + " (e.g. pak01_dir.vpk).");
    }
}
