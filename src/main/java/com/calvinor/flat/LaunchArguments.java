package com.calvinor.flat;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The engine's command line: the launcher's start action and settings turned into the arguments
 * that GameActivity hands to the engine.
 */
final class LaunchArguments {
    static final String MENU = "menu";
    static final String MAP = "map";
    /** How older installs stored the map start in {@code gmod_start_at}. */
    private static final String OLD_MAP = " 地图";

    private LaunchArguments() {
    }

    /**
     * Engine options first, then the user's arguments, then the action's commands, so that the
     * user's cvars are set before the map loads. {@code videoConfig} tells whether the engine has
     * already written its video config; without one it picks settings for the device.
     */
    public static String[] build(GameContentProfile profile, int width, int height, String action,
                                 String target, String userArgs, boolean videoConfig, int heapMB) {
        List<String> args = new ArrayList<>(Arrays.asList("-game", profile.gameDir,
                "-w", Integer.toString(width), "-h", Integer.toString(height),
                // The engine takes its heap size in KB.
                "-heapsize", Integer.toString(heapMB * 1024)));
        if (!videoConfig) args.add("-autoconfig");
        // The launcher's settings, which RuntimeAssets writes before every start.
        args.addAll(Arrays.asList("+exec", RuntimeAssets.SETTINGS));
        String typed = userArgs == null ? "" : userArgs.trim();
        if (!typed.isEmpty()) args.addAll(Arrays.asList(typed.split("\\s+")));
        switch (action == null ? "" : action) {
            case MENU:
                break;
            case "new":
                args.addAll(Arrays.asList("+map", firstMap(profile)));
                break;
            case "load":
                args.addAll(Arrays.asList("+load", required(action, target)));
                break;
            case MAP:
            case "workshop":
                args.addAll(Arrays.asList("+map", required(action, target)));
                break;
            case "host":
                // A LAN server, on the chosen map; Portal 2 co-op sends none and picks it in the
                // game's menu.
                args.addAll(Arrays.asList("+sv_lan", "1", "+maxplayers", "8"));
                if (target != null) args.addAll(Arrays.asList("+map", target));
                break;
            case "connect":
                // One host or address with an optional port: nothing that the engine would read as
                // a further command.
                if (!required(action, target).matches("[A-Za-z0-9.-]+(:[0-9]{1,5})?"))
                    throw new IllegalArgumentException("无效的服务器地址：" + target.trim());
                args.addAll(Arrays.asList("+connect", target.trim()));
                break;
            default:
                throw new IllegalArgumentException("未知的启动操作：" + action);
        }
        return args.toArray(new String[0]);
    }

    private static String required(String action, String target) {
        if (target == null || target.trim().isEmpty())
            throw new IllegalArgumentException("启动操作缺少目标：" + action);
        return target.trim();
    }

    /** The map a new game starts on. */
    private static String firstMap(GameContentProfile profile) {
        switch (profile.id) {
            case GameContentProfile.HL2_ID: return "d1_trainstation_01";
            case GameContentProfile.PORTAL_ID: return "testchmb_a_00";
            case GameContentProfile.PORTAL2_ID: return "sp_a1_intro1";
            case GameContentProfile.EP1_ID: return "ep1_citadel_00";
            case GameContentProfile.EP2_ID: return "ep2_outland_01";
            case GameContentProfile.LOSTCOAST_ID: return "d2_lostcoast";
            default: return "gm_construct";
        }
    }

    /**
     * Extra arguments go in front, so that the user's own arguments and the action's map come
     * after them and win.
     */
    public static String[] withExtra(String[] args, String... extra) {
        String[] result = Arrays.copyOf(extra, extra.length + args.length);
        System.arraycopy(args, 0, result, extra.length, args.length);
        return result;
    }

    /** The three Garry's Mod gameplay toggles, each set to 1 or 0. */
    public static String[] gameToggleArgs(boolean walkthrough, boolean walkAnim, boolean muteGrab) {
        return new String[]{"+gmod_npc_walkthrough", walkthrough ? "1" : "0",
                "+gmod_walk_anim", walkAnim ? "1" : "0",
                "+gmod_mute_failed_grab", muteGrab ? "1" : "0"};
    }

    /**
     * The name config, when written, sets any name the command line can't carry (spaces, CJK);
     * otherwise the plain name is passed, and no name leaves the arguments as they are.
     */
    public static String[] withPlayerName(String[] args, String execName, boolean configExists) {
        if (configExists) return withExtra(args, "+exec", PlayerName.CONFIG);
        if (execName == null || execName.isEmpty()) return args;
        return withExtra(args, "+name", execName);
    }

    public static String[] withLanguage(String[] args, String language) {
        if (language == null || language.isEmpty()) return args;
        return withExtra(args, "+gmod_language", language);
    }

    /** A quarter of the device's memory, from 256 to 1024 MB. */
    public static int heapSizeMB(Context context) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        return (int) Math.max(256, Math.min(1024, memory.totalMem / 4 / (1024 * 1024)));
    }

    /**
     * The stored "Start at" choice read back as {@link #MENU} or {@link #MAP}. Both spellings of
     * the map start count as a map; nothing stored, or anything else, is the main menu.
     */
    public static String startAt(String stored) {
        return MAP.equals(stored) || OLD_MAP.equals(stored) ? MAP : MENU;
    }
}
