/*
 * Drives LauncherActivity under Robolectric through its own screen. The tests find rows and
 * buttons by their visible text, click them, answer the dialogs that open, and deliver picker
 * results. They then check the Intents the launcher starts, the ImportService it starts, and the
 * files and SharedPreferences it writes. Several results appear only after a while, so the tests
 * poll with await instead of asserting at once. Before each test the device's external storage
 * directory is registered, so paths under it behave as shared storage does on a phone; the import
 * test moves a folder out of it.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    /**
     * The application context, shared with Storage and the preferences the launcher writes, so the
     * tests can read what the launcher stored.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void sharedStorage() {
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        DiagnosticsTest.await(condition);
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Taps the row or button with the text and returns what the launcher starts next. */
    private static Intent tapAndStart(LauncherActivity launcher, String text) throws InterruptedException {
        // The text usually sits on a label inside a clickable row, so clickable climbs to the row
        // first. The peek waits without consuming; the get then consumes the Intent, so the next
        // call sees the launcher's following start rather than this one.
        clickable(CustomButtonsTest.withText(screen(launcher), text)).performClick();
        await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        return shadowOf(launcher).getNextStartedActivity();
    }

    private static AlertDialog dialog() {
        // Idling first lets a dialog shown from a posted callback exist before the latest one is
        // fetched. This returns whichever dialog came last, so tests reset ShadowAlertDialog
        // before opening a new list dialog.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int which) {
        dialog().getButton(which).performClick();
        // Idling after the click runs the button's handler and anything it posts before the caller
        // checks results.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Climbs parents until a clickable view is found; it assumes one exists above the given view.
     */
    private static View clickable(View view) {
        while (!view.isClickable()) view = (View) view.getParent();
        return view;
    }

    @Test
    public void theLauncherStartsTheGameForEachAction() throws Exception {
        GameActivityTest.installedGame(app);
        File saves = new File(Storage.user(app, GameContentProfile.GARRYSMOD), "save");
        saves.mkdirs();
        Files.write(new File(saves, "quick.sav").toPath(), new byte[] {1});
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Waits for an enabled, visible label starting with 开始 (Start); the next lookup then takes
        // the clickable one, since the text may also sit on a view that is not clickable.
        await(() -> CustomButtonsTest.all(screen(launcher), TextView.class).stream()
                .anyMatch(t -> t.getText().toString().startsWith("开始") && t.isEnabled() && t.isShown()));

        View start = CustomButtonsTest.all(screen(launcher), TextView.class).stream()
                .filter(t -> t.getText().toString().startsWith("开始") && t.isClickable()).findFirst().get();
        start.performClick();
        await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        // With nothing picked, Start opens GameActivity with action menu and profile garrysmod. By
        // then RuntimeAssets.SETTINGS has been written into the user cfg folder.
        assertEquals("menu", game.getStringExtra("action"));
        assertEquals("garrysmod", game.getStringExtra("profile"));
        assertTrue(new File(Storage.user(app, GameContentProfile.GARRYSMOD), "cfg/" + RuntimeAssets.SETTINGS).isFile());

        clickable(CustomButtonsTest.withText(screen(launcher), "局域网多人游戏")).performClick();
        // The positive button hosts a LAN game on the default gm_construct.
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        game = shadowOf(launcher).getNextStartedActivity();
        assertEquals("host", game.getStringExtra("action"));
        assertEquals("gm_construct", game.getStringExtra("target"));

        clickable(CustomButtonsTest.withText(screen(launcher), "局域网多人游戏")).performClick();
        // The neutral button opens a second dialog with an address field; the spaces around "
        // lan-host:27015 " are trimmed and the port is kept in the target.
        press(DialogInterface.BUTTON_NEUTRAL);
        CustomButtonsTest.all(dialog().getWindow().getDecorView(), EditText.class).get(0).setText(" lan-host:27015 ");
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        game = shadowOf(launcher).getNextStartedActivity();
        assertEquals("connect", game.getStringExtra("action"));
        assertEquals("lan-host:27015", game.getStringExtra("target"));
    }

    @Test
    public void importMovesOrCopiesTheChosenFolder() throws Exception {
        // An old custom content path is stored first so the move import can be seen to clear it.
        app.getSharedPreferences("storage", Context.MODE_PRIVATE).edit().putString("custom_content_garrysmod", "/old").commit();
        File external = Environment.getExternalStorageDirectory();
        File moved = GameFolderTest.garrysMod(new File(external, "Download/GarrysMod"), "sourceengine");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        // a folder on the device's own storage is moved
        Intent picker = tapAndStart(launcher, "导入游戏文件");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // This tree URI names Download/GarrysMod on primary storage, where the folder was created.
        // The folder is moved into srceng at the storage root, leaving no garrysmod folder at the
        // source.
        runImport(launcher, picker, DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:Download/GarrysMod"));
        File srceng = new File(external, "srceng");
        GameFolder.check(srceng);
        assertFalse(new File(moved, "garrysmod").exists());
        assertEquals(null, Storage.customContent(app, "garrysmod"));

        // "copy, keep source" copies, and the chosen folder stays as it was
        ProviderInfo info = new ProviderInfo();
        info.authority = "test.documents";
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(DocumentSourceTest.FolderProvider.class).create(info);
        File kept = GameFolderTest.garrysMod(temp.newFolder("usb"), "hl2");
        // The marker text must reach srceng's gameinfo.txt, proving the copy replaced the game
        // files from the first import.
        Files.write(new File(kept, "garrysmod/gameinfo.txt").toPath(), "copied".getBytes(StandardCharsets.UTF_8));
        picker = tapAndStart(launcher, "复制游戏文件");
        runImport(launcher, picker, DocumentsContract.buildTreeDocumentUri("test.documents", kept.getPath()));
        assertEquals("copied", new String(Files.readAllBytes(new File(srceng, "garrysmod/gameinfo.txt").toPath()),
                StandardCharsets.UTF_8));
        // After a copy the source still passes GameFolder.check.
        GameFolder.check(kept);
    }

    private void runImport(LauncherActivity launcher, Intent picker, Uri tree) throws Exception {
        // The picker result makes the launcher request ImportService; Robolectric only records
        // that request. So the test builds the service from the recorded Intent and runs its start
        // command itself, then waits for ImportService.running to drop.
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(start);
        Robolectric.buildService(ImportService.class, start).create().startCommand(0, 1);
        await(() -> !ImportService.running);
        String status = app.getSharedPreferences("import", Context.MODE_PRIVATE).getString("status", "");
        // The error flag defaults to true here, so the test fails unless the service stored false.
        // The status text is the failure message.
        assertFalse(status, app.getSharedPreferences("import", Context.MODE_PRIVATE).getBoolean("error", true));
    }

    @Test
    public void savesAreBackedUpAndRestoredThroughTheLauncher() throws Exception {
        GameActivityTest.installedGame(app);
        File user = Storage.user(app, GameContentProfile.GARRYSMOD);
        new File(user, "save").mkdirs();
        Files.write(new File(user, "save/slot.sav").toPath(), "one".getBytes(StandardCharsets.UTF_8));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        File zip = temp.newFile("saves.zip");

        // The backup opens a create-document picker. The zip is written to the returned URI, and a
        // toast reports success.
        Intent export = tapAndStart(launcher, "备份存档");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.getAction());
        shadowOf(launcher).receiveResult(export, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        await(() -> "存档导出成功".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue(zip.length() > 0);

        // Overwriting the save after the backup lets the restore be seen: the test waits until the
        // file reads "one" again.
        Files.write(new File(user, "save/slot.sav").toPath(), "two".getBytes(StandardCharsets.UTF_8));
        Intent restore = tapAndStart(launcher, "恢复备份");
        shadowOf(launcher).receiveResult(restore, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        await(() -> {
            try {
                return "one".equals(new String(Files.readAllBytes(new File(user, "save/slot.sav").toPath()), StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }

    @Test
    public void aMapAModAndAWorkshopMapStartFromTheirPickers() throws Exception {
        GameActivityTest.installedGame(app);
        File content = Storage.content(app, GameContentProfile.GARRYSMOD);
        GameFolderTest.write(new File(content, "garrysmod/maps/gm_flatgrass.bsp"));
        GameFolderTest.write(new File(content, "garrysmod/addons/bigcity/maps/gm_bigcity.bsp"));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        clickable(CustomButtonsTest.withText(screen(launcher), "游玩地图…")).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The map list offers gm_flatgrass as item 0, and picking it starts the game with action
        // map.
        shadowOf(dialog()).clickOnItem(0);
        await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals("map", game.getStringExtra("action"));
        assertEquals("gm_flatgrass", game.getStringExtra("target"));

        // a mod found beside the game is picked, and Start runs it
        File mod = new File(content, "mymod");
        mod.mkdirs();
        // A folder beside the game with its own gameinfo.txt is offered as a mod. Item 1 is
        // chosen, and Start then passes the folder as mod_path. Both paths are canonicalised
        // before comparing.
        Files.write(new File(mod, "gameinfo.txt").toPath(), ("\"GameInfo\"\n{\n game \"My Mod\"\n FileSystem\n {\n"
                + "  SteamAppId 4000\n  SearchPaths\n  {\n   Game |gameinfo_path|.\n  }\n }\n}\n").getBytes(StandardCharsets.UTF_8));
        ShadowAlertDialog.reset();
        clickable(CustomButtonsTest.withText(screen(launcher), "启动 mod…")).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(dialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        CustomButtonsTest.all(screen(launcher), TextView.class).stream()
                .filter(t -> t.getText().toString().startsWith("开始") && t.isClickable()).findFirst().get().performClick();
        await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertEquals(mod.getCanonicalFile(), new File(shadowOf(launcher).getNextStartedActivity().getStringExtra("mod_path")).getCanonicalFile());

        // Reset so dialog() returns the Workshop list rather than the mod list. A map under
        // addons/bigcity/maps starts as action workshop once the positive button confirms it.
        ShadowAlertDialog.reset();
        clickable(CustomButtonsTest.withText(screen(launcher), "游玩 创意工坊 地图…")).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(dialog()).clickOnItem(0);
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        game = shadowOf(launcher).getNextStartedActivity();
        assertEquals("workshop", game.getStringExtra("action"));
        assertEquals("gm_bigcity", game.getStringExtra("target"));
    }

    @Test
    public void theGameRunsFromAChosenFolderUntilReset() throws Exception {
        File folder = GameFolderTest.garrysMod(temp.newFolder("games", "GarrysMod"), "sourceengine");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        clickable(CustomButtonsTest.withText(screen(launcher), "从文件夹开始游戏")).performClick();
        CustomButtonsTest.all(dialog().getWindow().getDecorView(), EditText.class).get(0)
                .setText(folder.getParentFile().getPath());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(folder.getCanonicalPath(), Storage.customContent(app, "garrysmod"));
        assertTrue(Storage.ready(app, GameContentProfile.GARRYSMOD));

        clickable(CustomButtonsTest.withText(screen(launcher), "从文件夹开始游戏")).performClick();
        // The reset button in the same dialog clears the stored path, so the default storage is
        // used again.
        clickable(CustomButtonsTest.withText(dialog().getWindow().getDecorView(), "↺ 重置为默认存储路径")).performClick();
        assertEquals(null, Storage.customContent(app, "garrysmod"));
    }

    @Test
    public void rowsOpenTheirScreensAndDialogsSaveTheirSettings() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        String[][] rows = {{"Updates", "UpdateSettingsActivity"}, {"浏览 创意工坊", "WorkshopBrowserActivity"},
                {"从 Steam 下载", "SteamDownloadActivity"}, {"模组管理器", "ModManagerActivity"},
                {"控制布局", "TouchLayoutActivity"}, {"Profile", "ProfileActivity"},
                {"自定义按钮", "CustomButtonsActivity"}};
        // Each row label must start its matching activity; the label doubles as the assertion
        // message.
        for (String[] row : rows)
            assertEquals(row[0], "com.calvinor.flat." + row[1], tapAndStart(launcher, row[0]).getComponent().getClassName());
        // the Workshop browser's pick goes on to the download screen
        Intent browse = tapAndStart(launcher, "浏览 创意工坊");
        // A browser result carrying workshop_item opens SteamDownloadActivity with the same id. It
        // is taken without waiting, since it is already recorded when receiveResult returns.
        shadowOf(launcher).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("workshop_item", "104479"));
        Intent download = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SteamDownloadActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("104479", download.getStringExtra("workshop_item"));

        clickable(CustomButtonsTest.withText(screen(launcher), "帮助与致谢")).performClick();
        assertEquals(launcher.getString(R.string.app_name), shadowOf(dialog()).getTitle().toString());

        clickable(CustomButtonsTest.withText(screen(launcher), "启动参数")).performClick();
        CustomButtonsTest.all(dialog().getWindow().getDecorView(), EditText.class).get(0).setText("-novid");
        press(DialogInterface.BUTTON_POSITIVE);
        // The launch arguments entered are saved under launch_args in the settings preferences.
        assertEquals("-novid", app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("launch_args", null));

        clickable(CustomButtonsTest.withText(screen(launcher), "显示与控制")).performClick();
        // Clicking the first checkbox and confirming stores touch as false; the default of true in
        // the read means the stored value must be false for the test to pass.
        CustomButtonsTest.all(dialog().getWindow().getDecorView(), android.widget.CheckBox.class).get(0).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("touch", true));
    }
}
