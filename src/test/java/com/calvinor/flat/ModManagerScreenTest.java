/*
 * Drives ModManagerActivity through Robolectric over a GARRYSMOD content root, then checks the
 * folders on disk after each tap. setUp fills the root with three Workshop add-ons, one local
 * add-on folder and a server join cache. Each action is followed by settle, which runs the main
 * looper and polls until the rescanned list is back. Deleting actions open a dialog that confirm
 * accepts before it settles. textContains and toggle are static because ProfileScreenTest reuses
 * them.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The mod manager's add-on list, driven as a user (and the game) would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModManagerScreenTest {
    /**
     * Holds the prepared add-on trees that install copies from.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    /**
     * The content root that every helper and assertion reads, resolved once per test.
     */
    private File root;
    private View screen;

    @Before
    public void setUp() throws Exception {
        // Registers the emulated external storage path with Robolectric before Storage.content
        // resolves the root beneath it.
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        root = Storage.content(RuntimeEnvironment.getApplication(), GameContentProfile.GARRYSMOD);
        // Add-on 1 is only in collection 10, add-on 2 is in 10 and 20, and add-on 3 is in none;
        // the collection-removal test relies on this split.
        install(1, "Cars", "10");
        install(2, "Maps", "10", "20");
        install(3, "Guns");
        // A local add-on folder without a Workshop id, which makes four add-ons for select-all and
        // is the folder the game asks to remove.
        SteamDownloadsTest.write(root, "garrysmod/addons/tools/lua/t.lua", SteamDownloadsTest.bytes("t"));
        // Gives the join cache 300 bytes, so Clear has something to bring down to zero.
        SteamDownloadsTest.write(root, GmodAddons.JOIN_CACHE + "/77/content_1.gma", new byte[300]);
    }

    /** A Workshop add-on as a download installs it, in the given collections. */
    private void install(long id, String title, String... collections) throws Exception {
        // Uses a fresh folder per call, so add-ons never share prepared files.
        File prepared = temp.newFolder();
        SteamDownloadsTest.write(prepared, "lua/autorun/a" + id + ".lua", SteamDownloadsTest.bytes("-- " + id));
        // Each collection becomes an object with an id and the title "Set <id>"; trash buttons are
        // found by a description that contains that title.
        JSONArray groups = new JSONArray();
        for (String collection : collections)
            groups.put(new JSONObject().put("id", collection).put("title", "Set " + collection));
        GmodAddons.install(root, id, prepared, GmodAddons.metadata(Long.toString(id), title, 10L, null, null, 0L)
                .put("collections", groups), null);
    }

    private void open(Intent intent) throws InterruptedException {
        // setup() drives the activity to resumed, and the content view is kept for every later
        // lookup.
        screen = Robolectric.buildActivity(ModManagerActivity.class, intent).setup().get().findViewById(android.R.id.content);
        // The wait ends on the loaded list's text or on a dialog, because an intent from the game
        // can open straight into a confirmation.
        SteamDownloadScreenTest.until(() -> textContains(screen, "已找到") || ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    /**
     * Searches every TextView under the given view for the substring, so labels built from several
     * parts still match.
     */
    static boolean textContains(View screen, String part) {
        for (TextView view : CustomButtonsTest.all(screen, TextView.class))
            if (view.getText().toString().contains(part)) return true;
        return false;
    }

    /** The control's word stands on one line within the size that the screen gives it. */
    private static void assertShowsWhole(TextView control) {
        // Exactly one laid-out line, with its width and height inside the padded box, means the
        // word is neither wrapped nor clipped.
        assertEquals(1, control.getLayout().getLineCount());
        assertTrue(control.getLayout().getLineWidth(0)
                <= control.getWidth() - control.getTotalPaddingLeft() - control.getTotalPaddingRight());
        assertTrue(control.getLayout().getHeight()
                <= control.getHeight() - control.getTotalPaddingTop() - control.getTotalPaddingBottom());
    }

    /**
     * Matches the whole content description and fails with the name, so a missing switch reads as
     * a clear test failure.
     */
    static ToggleButton toggle(View screen, String description) {
        for (ToggleButton view : CustomButtonsTest.all(screen, ToggleButton.class))
            if (description.contentEquals(view.getContentDescription())) return view;
        throw new AssertionError("no switch " + description);
    }

    /** Waits for the operation's result and the rescan after it. */
    private void settle() throws InterruptedException {
        // Runs the click's posted work first, so the operation has started before polling.
        ShadowLooper.idleMainLooper();
        // Both conditions are needed: the status text can appear before the rescan re-enables
        // Select.
        SteamDownloadScreenTest.until(() -> (textContains(screen, "完成：") || textContains(screen, "失败："))
                && CustomButtonsTest.withText(screen, "Select").isEnabled());
    }

    private void confirm() throws InterruptedException {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void addonsAreSwitchedACollectionRemovedAndTheServerCacheCleared() throws Exception {
        open(new Intent(RuntimeEnvironment.getApplication(), ModManagerActivity.class));
        // Add-on 3 is moved between addons and addons_disabled by its switch, and it is looked up
        // again after each rescan.
        toggle(screen, "Guns").performClick();
        settle();
        assertTrue(new File(root, "garrysmod/addons_disabled/3").isDirectory());
        assertFalse(toggle(screen, "Guns").isChecked());
        assertShowsWhole(toggle(screen, "Guns"));
        toggle(screen, "Guns").performClick();
        settle();
        assertTrue(new File(root, "garrysmod/addons/3").isDirectory());

        // Clicks every view whose description is the trash label for collection 10; the cast holds
        // because the control is a text control.
        for (View trash : CustomButtonsTest.all(screen, View.class))
            if ("删除收藏Set 10".contentEquals(String.valueOf(trash.getContentDescription()))) {
                assertShowsWhole((TextView) trash);
                trash.performClick();
            }
        confirm();
        // Maps stays for collection 20 and is only dropped from 10.
        assertFalse(new File(root, "garrysmod/addons/1").exists());
        assertTrue(new File(root, "garrysmod/addons/2").isDirectory());
        assertFalse(textContains(screen, "Set 10"));
        assertTrue(textContains(screen, "Set 20"));

        // Clearing the join cache must bring its size to zero and remove the cache's row text.
        CustomButtonsTest.withText(screen, "Clear").performClick();
        settle();
        assertEquals(0, GmodAddons.joinCacheSize(root));
        assertFalse(textContains(screen, "为多人游戏服务器下载"));
    }

    @Test
    public void theGameAsksToRemoveAnAddonByItsFolderName() throws Exception {
        // The game passes a path relative to the game folder; the activity it starts is captured
        // from the shadow application.
        Robolectric.buildActivity(GameActivity.class).get().uninstallGModAddon("addons/tools");
        ShadowLooper.idleMainLooper();
        // Opening with that intent lands on a confirmation titled with the folder name.
        open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("删除 tools?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        confirm();
        assertFalse(new File(root, "garrysmod/addons/tools").exists());
        // Deleting the only local folder also removes the local-add-ons heading.
        assertFalse(textContains(screen, "本地插件"));
    }

    @Test
    public void everythingOrASelectionIsSwitchedAndDeletedTogether() throws Exception {
        open(new Intent(RuntimeEnvironment.getApplication(), ModManagerActivity.class));
        // Three Workshop ids plus the local folder, the same four that select-all counts.
        String[] all = {"1", "2", "3", "tools"};
        CustomButtonsTest.withText(screen, "全部禁用").performClick();
        settle();
        for (String id : all) assertTrue(id, new File(root, "garrysmod/addons_disabled/" + id).isDirectory());
        CustomButtonsTest.withText(screen, "全部启用").performClick();
        settle();
        for (String id : all) assertTrue(id, new File(root, "garrysmod/addons/" + id).isDirectory());

        // Selection mode: All selects the four rows, None clears them, and row taps then pick Guns
        // and tools.
        CustomButtonsTest.withText(screen, "Select").performClick();
        CustomButtonsTest.withText(screen, "All").performClick();
        assertTrue(textContains(screen, "4 selected"));
        CustomButtonsTest.withText(screen, "None").performClick();
        toggleRow("Guns");
        toggleRow("tools");
        CustomButtonsTest.withText(screen, "Disable").performClick();
        settle();
        assertTrue(new File(root, "garrysmod/addons_disabled/3").isDirectory());
        assertTrue(new File(root, "garrysmod/addons_disabled/tools").isDirectory());
        // Add-on 2 was not selected, so it stays enabled.
        assertTrue(new File(root, "garrysmod/addons/2").isDirectory());

        CustomButtonsTest.withText(screen, "Select").performClick();
        toggleRow("Guns");
        // Deleting the selection goes through the same confirm dialog as a single delete.
        CustomButtonsTest.withText(screen, "删除 ").performClick();
        confirm();
        assertFalse(new File(root, "garrysmod/addons_disabled/3").exists());
        assertTrue(new File(root, "garrysmod/addons_disabled/tools").isDirectory());
    }

    /** Taps the row that shows the title, as selection mode takes a tap. */
    private void toggleRow(String title) {
        // The title's own view is not the tap target, so this climbs parents until it reaches a
        // clickable one.
        View row = CustomButtonsTest.withText(screen, title);
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
    }
}
