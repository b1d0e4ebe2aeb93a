/*
 * Checks LaunchArguments, which turns a game profile, screen size, launch action, target, user
 * text, video-config flag and heap size into the engine's argument array. It also checks the
 * helpers that put game toggles, a player name and a language in front of those arguments. The
 * tests cover how a stored start choice is read, and how the heap size is derived from device
 * memory. Robolectric is needed because heapSizeMB reads ActivityManager memory info.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchArgumentsTest {
    private static final GameContentProfile GMOD = GameContentProfile.GARRYSMOD;

    /** The arguments after the engine options, for a video config that exists and no user text. */
    private static String[] action(GameContentProfile profile, String action, String target) {
        String[] args = LaunchArguments.build(profile, 1600, 720, action, target, "", true, 512);
        // With the video-config flag true the first 10 entries are -game garrysmod -w 1600 -h 720
        // -heapsize 524288 +exec android_launcher.cfg. Cutting them leaves only what the action
        // and target add.
        return Arrays.copyOfRange(args, 10, args.length);
    }

    @Test
    public void eachActionGivesTheEngineItsCommands() {
        // The heap size of 512 MB becomes 512 × 1024 = 524288. A false video-config flag adds
        // -autoconfig, making 11 leading entries. The user text is split on whitespace with the
        // extra spaces dropped, and it comes before +map.
        assertArrayEquals(new String[] {"-game", "garrysmod", "-w", "1600", "-h", "720",
                "-heapsize", "524288", "-autoconfig", "+exec", "android_launcher.cfg", "-novid", "+sv_cheats", "1", "+map", "gm_flatgrass"},
            LaunchArguments.build(GMOD, 1600, 720, "map", "gm_flatgrass", " -novid  +sv_cheats 1 ",
                false, 512));
        assertArrayEquals(new String[0], action(GMOD, "menu", null));
        // The new action starts the profile's own first map, so GARRYSMOD and HL2 differ here.
        assertArrayEquals(new String[] {"+map", "gm_construct"}, action(GMOD, "new", null));
        assertArrayEquals(new String[] {"+map", "d1_trainstation_01"},
            action(GameContentProfile.HL2, "new", null));
        assertArrayEquals(new String[] {"+load", "quick"}, action(GMOD, "load", "quick"));
        assertArrayEquals(new String[] {"+map", "gm_bigcity"}, action(GMOD, "workshop", "gm_bigcity"));
        // host adds +sv_lan 1 and +maxplayers 8, then +map only when a target is given; the
        // PORTAL2 case below has a null target and stops after the player count.
        assertArrayEquals(new String[] {"+sv_lan", "1", "+maxplayers", "8", "+map", "gm_construct"},
            action(GMOD, "host", "gm_construct"));
        assertArrayEquals(new String[] {"+sv_lan", "1", "+maxplayers", "8"},
            action(GameContentProfile.PORTAL2, "host", null));
        assertArrayEquals(new String[] {"+connect", "192.168.1.20"}, action(GMOD, "connect", "192.168.1.20"));
    }

    @Test
    public void unknownActionsAndMissingTargetsAreRefused() {
        // Each pair is rejected with IllegalArgumentException. The cases are: " 地图" as an action,
        // even though startAt accepts it; a null action; a blank connect target; load without a
        // target; and a target containing a space and a semicolon.
        for (String[] bad : new String[][] {{" 地图", "gm_construct"}, {null, null}, {"connect", " "},
                {"load", null}, {"connect", "lan-host; quit"}}) {
            try {
                LaunchArguments.build(GMOD, 1600, 720, bad[0], bad[1], "", true, 512);
                fail(Arrays.toString(bad));
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void storedStartReadsBothMapSpellingsAndFallsBackToTheMenu() {
        // Only "map" and " 地图" with its leading space read as map; null and "地图" without the space
        // both fall back to menu.
        assertEquals("map", LaunchArguments.startAt("map"));
        assertEquals("map", LaunchArguments.startAt(" 地图"));
        assertEquals("menu", LaunchArguments.startAt(null));
        assertEquals("menu", LaunchArguments.startAt("地图"));
    }

    /** What GameActivity adds for Garry's Mod goes in front of the user's arguments and the map. */
    @Test
    public void gameSettingsComeBeforeTheUsersArguments() {
        // The user text "+gmod_walk_anim 0" stays in the built array, just before +map.
        String[] args = LaunchArguments.build(GMOD, 1600, 720, "map", "gm_construct", "+gmod_walk_anim 0",
            true, 512);
        // Each with* call puts its entries in front, so the last one applied comes first:
        // language, then name, then the toggles, then -game. The three toggles give
        // npc_walkthrough 1, walk_anim 0 and mute_failed_grab 1.
        args = LaunchArguments.withExtra(args, LaunchArguments.gameToggleArgs(true, false, true));
        args = LaunchArguments.withPlayerName(args, "Alyx", false);
        args = LaunchArguments.withLanguage(args, "zh-CN");
        assertArrayEquals(new String[] {"+gmod_language", "zh-CN", "+name", "Alyx",
                "+gmod_npc_walkthrough", "1", "+gmod_walk_anim", "0", "+gmod_mute_failed_grab", "1",
                "-game", "garrysmod"}, Arrays.copyOf(args, 12));
        assertArrayEquals(new String[] {"+gmod_walk_anim", "0", "+map", "gm_construct"},
            Arrays.copyOfRange(args, args.length - 4, args.length));

        String[] plain = {"-game", "garrysmod"};
        // With the flag true the name goes through +exec android_player_name.cfg instead of +name;
        // a null name or empty language leaves the array as it was.
        assertArrayEquals(new String[] {"+exec", "android_player_name.cfg", "-game", "garrysmod"},
            LaunchArguments.withPlayerName(plain, "Alyx", true));
        assertArrayEquals(plain, LaunchArguments.withPlayerName(plain, null, false));
        assertArrayEquals(plain, LaunchArguments.withLanguage(plain, ""));
    }

    @Test
    public void heapIsAQuarterOfTheMemoryWithinBounds() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // A quarter of memory: 3 GiB gives 768 MB, 16 GiB gives 4096 but is capped at 1024, and
        // 512 MiB gives 128 but is raised to 256.
        memory.totalMem = 3L << 30;
        shadowOf(manager).setMemoryInfo(memory);
        assertEquals(768, LaunchArguments.heapSizeMB(context));
        memory.totalMem = 16L << 30;
        assertEquals(1024, LaunchArguments.heapSizeMB(context));
        memory.totalMem = 512L << 20;
        assertEquals(256, LaunchArguments.heapSizeMB(context));
    }
}
