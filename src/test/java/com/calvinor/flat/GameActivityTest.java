/*
 * Starts GameActivity with a map-launch intent under Robolectric, then checks the argument list it
 * builds and which activities its in-game calls start. installedGame sets up, before the activity
 * is created, a complete garrysmod tree in the app's own content folder with shared content turned
 * off. Started activities are read back from the shadow, newest first.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** A game in the app's own folder, as an import leaves it. */
    static void installedGame(Context app) throws Exception {
        // commit writes synchronously, so shared_content is already false when Storage.content
        // picks the folder below.
        app.getSharedPreferences("storage", Context.MODE_PRIVATE).edit().putBoolean("shared_content", false).commit();
        GameFolderTest.garrysMod(Storage.content(app, GameContentProfile.GARRYSMOD), "sourceengine");
    }

    // The game is never destroyed here: like the real one, it ends its process on the way out.
    @Test
    public void theGameGetsItsArgumentsAndItsCallsReachTheirScreens() throws Exception {
        installedGame(app);
        // The player name is preset so the launch also execs PlayerName.CONFIG.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString(PlayerName.KEY, "Alyx").commit();
        GameActivity game = Robolectric.buildActivity(GameActivity.class, new Intent(app, GameActivity.class)
                .putExtra("profile", "garrysmod").putExtra("action", "map").putExtra("target", "gm_flatgrass"))
                .setup().get();
        List<String> argv = Arrays.asList(game.getArguments());
        assertTrue(argv.toString(), argv.containsAll(List.of("+map", "gm_flatgrass", "+exec", PlayerName.CONFIG)));
        // The value after -game is the profile name from the intent.
        assertEquals("garrysmod", argv.get(argv.indexOf("-game") + 1));
        // Startup writes the settings cfg into the user folder as well.
        assertTrue(new File(Storage.user(app, GameContentProfile.GARRYSMOD), "cfg/" + RuntimeAssets.SETTINGS).isFile());

        game.openGModAddons();
        // Of the two removals, only "addons_disabled/12345" leads to a start carrying id 12345;
        // the ".." path starts nothing. Likewise the file URL starts nothing, and only the https
        // page becomes a VIEW.
        game.uninstallGModAddon("addons_disabled/12345");
        game.uninstallGModAddon("addons/../x");
        game.openGModURL("file:///sdcard/secret");
        game.openGModURL("https://example.com/page");
        ShadowLooper.idleMainLooper();
        // the newest start comes first
        Intent browse = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://example.com/page", browse.getDataString());
        assertEquals("12345", shadowOf(game).getNextStartedActivity().getStringExtra(ModManagerActivity.EXTRA_REMOVE_ADDON));
        Intent addons = shadowOf(game).getNextStartedActivity();
        assertEquals(ModManagerActivity.class.getName(), addons.getComponent().getClassName());
        assertTrue(addons.getBooleanExtra(ModManagerActivity.EXTRA_IN_GAME, false));
        // Exactly three starts were made, and the fourth read finds none.
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
