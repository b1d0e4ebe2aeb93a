/*
 * Drives the Steam download and Workshop review activities through their buttons, with Steam's
 * answers read from a folder tree the test writes and names through the steam.standin property. A
 * button click starts SteamDownloadService by intent, and the test then runs it through one
 * ServiceController per test, so repeated requests reach the same service object. It polls the
 * service's static state, such as active, challenge, awaitingSelection and discarding, while
 * stepping the main looper until the screens show the expected text. The tests cover sign-in with
 * a Steam Guard code, refused and cancelled sign-ins, and a game download with pause, discard and
 * resume. They also cover Workshop items and collections with review, retry and clearing.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The Steam download and Workshop review screens and their service, driven as a user would, against the stand-in Steam. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class SteamDownloadScreenTest {
    /**
     * Fresh for each test and holds the steam folder tree.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private File steam;
    private Application app;
    private View screen;
    /** On the download screen: the Steam Guard code, account name, password and Workshop item. */
    private List<EditText> fields;
    /**
     * Null until the first started service is run, then reused for the rest of the test.
     */
    private ServiceController<SteamDownloadService> service;

    @Before
    public void standIn() throws IOException {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        steam = temp.newFolder("steam");
        // Points the service at the temp folder, and tearDown clears the property so later tests
        // do not inherit it.
        System.setProperty("steam.standin", steam.getPath());
        // The .keep file makes app 4000 exist without any depot files.
        write("apps/4000/.keep", "");
        // Account files hold passwords: alice signs in with secret alone, and bob with hunter2
        // plus the code in bob.guard. bob.profile gives the display name Bobby, which is read back
        // after sign-in.
        write("accounts/alice", "secret");
        write("accounts/bob", "hunter2");
        write("accounts/bob.guard", "K7P2Q");
        write("accounts/bob.profile", "name=Bobby\ncountry=DE\n");
    }

    @After
    public void tearDown() {
        System.clearProperty("steam.standin");
    }

    private void write(String path, String text) throws IOException {
        SteamDownloadsTest.write(steam, path, SteamDownloadsTest.bytes(text));
    }

    /** Lets the main looper (and the screens' 500 ms refresh) run until the condition holds, 20 s at most. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time, while the looper advances in simulated 100 ms steps.
        // The 20 ms sleep gives work on other threads time to progress between checks.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Once the condition holds, 600 ms of looper time covers more than one 500 ms refresh, so
        // the screens have redrawn before the caller checks them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void openDownloadScreen() {
        SteamDownloadActivity activity = Robolectric.buildActivity(SteamDownloadActivity.class).setup().get();
        screen = activity.findViewById(android.R.id.content);
        // Collects the screen's EditTexts in view order, which gives the indexes documented on
        // fields.
        fields = CustomButtonsTest.all(screen, EditText.class);
    }

    private void click(String text) {
        CustomButtonsTest.withText(screen, text).performClick();
    }

    /**
     * Ticks the remember-login box on every call, so a test that unticked it is back to ticked the
     * next time.
     */
    private void account(String name, String password) {
        fields.get(1).setText(name);
        fields.get(2).setText(password);
        ((CheckBox) CustomButtonsTest.withText(screen, "在此设备上记住 Steam 登录")).setChecked(true);
    }

    /** Runs the service the screen started, as Android would: on the same service object once there is one. */
    private void runStartedService() {
        // Takes the intent the screen started and fails unless it targets SteamDownloadService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SteamDownloadService.class.getName(), started.getComponent().getClassName());
        // Created once, the way Android keeps one running service, and each later intent goes
        // through startCommand on that same object with flags 0 and start id 1.
        if (service == null) service = Robolectric.buildService(SteamDownloadService.class, started).create();
        service.withIntent(started).startCommand(0, 1);
    }

    private void idle() throws InterruptedException {
        // Waits until the service reports that no work is running.
        until(() -> !SteamDownloadService.active());
    }

    private void enterCode(String code) throws InterruptedException {
        // The code is typed only once the service is asking for one.
        until(() -> !SteamDownloadService.challenge().isEmpty());
        fields.get(0).setText(code);
        click("Submit");
    }

    private boolean shows(String text) {
        return ModManagerScreenTest.textContains(screen, text);
    }

    @Test
    public void signingInWithASteamGuardCodeSavesTheAccountUntilItIsForgotten() throws Exception {
        openDownloadScreen();
        account("bob", "hunter2");
        click("登录以进行多人游戏");
        runStartedService();
        until(() -> !SteamDownloadService.challenge().isEmpty());
        // The Steam Guard prompt is the code field's grandparent, and it is visible only while a
        // challenge is pending.
        View guard = (View) fields.get(0).getParent().getParent();
        assertEquals(View.VISIBLE, guard.getVisibility());
        // Lower-case k7p2q is expected to be accepted for the stored K7P2Q.
        enterCode("k7p2q");
        idle();
        assertEquals(View.GONE, guard.getVisibility());
        assertTrue(shows("Steam 登录已保存。你现在可以加入服务器。"));
        // After sign-in, the saved username and the profile name Bobby from bob.profile can be
        // read back.
        assertEquals("bob", new SteamCredentialStore(app).username());
        assertEquals("Bobby", PlayerProfile.compute(app).steamName);

        // the link, moved left by its own padding, starts its text inside its column's padding
        View forget = CustomButtonsTest.withText(screen, "忘记已保存的账号");
        // The link's left edge plus its own padding equals its parent's left padding, so its text
        // lines up with the column's content.
        assertEquals(((View) forget.getParent()).getPaddingLeft(), forget.getLeft() + forget.getPaddingLeft());
        click("忘记已保存的账号");
        until(() -> shows("此设备上未保存任何 Steam 登录信息。"));
        assertFalse(new SteamCredentialStore(app).hasSavedSession());
        // Forgetting the account also empties the account name field.
        assertEquals("", fields.get(1).getText().toString());
    }

    @Test
    public void aRefusedSignInSaysWhyAndTheServiceSignsInAgain() throws Exception {
        openDownloadScreen();
        account("bob", "hunter2");
        ((CheckBox) CustomButtonsTest.withText(screen, "在此设备上记住 Steam 登录")).setChecked(false);
        click("登录以进行多人游戏");
        assertTrue(shows("在此设备上启用“记住 Steam 登录”以加入服务器。"));
        assertNull(shadowOf(app).peekNextStartedService());

        // This is a wrong password, and account ticks the box again, so the service is started
        // this time and reports the bad credentials.
        account("bob", "guess");
        click("登录以进行多人游戏");
        runStartedService();
        idle();
        assertTrue(shows("Steam 账号名称或密码错误。"));

        // The same service object takes the next request.
        account("bob", "hunter2");
        click("登录以进行多人游戏");
        runStartedService();
        enterCode("K7P2Q");
        idle();
        assertTrue(new SteamCredentialStore(app).hasSavedSession());
    }

    @Test
    public void aWrongSteamGuardCodeIsAskedAgainAndTheRightOneSignsInEveryTime() throws Exception {
        openDownloadScreen();
        // the prompt for the next code raced the wrong code's submit: run the sequence often enough to catch it
        for (int attempt = 0; attempt < 30; attempt++) {
            // Each round starts signed out, so every round goes through both codes.
            new SteamCredentialStore(app).clear();
            account("bob", "hunter2");
            click("登录以进行多人游戏");
            runStartedService();
            // The wrong code leads to a new challenge, and enterCode waits for that challenge
            // before sending the right code.
            enterCode("WRONG");
            enterCode("K7P2Q");
            idle();
            assertTrue(new SteamCredentialStore(app).hasSavedSession());
        }
    }

    private File game() throws IOException {
        // The installed game folder inside the profile's content directory.
        return new File(Storage.content(app, GameContentProfile.GARRYSMOD), "garrysmod");
    }

    @Test
    public void theChosenGameIsDownloadedAndInstalled() throws Exception {
        write("apps/4000/4001/garrysmod/gameinfo.txt", "\"GameInfo\" {}");
        // (3 << 20) + 5 is 3,145,733 bytes, three MiB plus five, so the installed copy is checked
        // to the exact byte.
        SteamDownloadsTest.write(steam, "apps/4000/4001/garrysmod/garrysmod_dir.vpk", new byte[(3 << 20) + 5]);
        openDownloadScreen();
        account("alice", "secret");
        click("下载所选游戏");
        runStartedService();
        idle();
        assertTrue(shows("下载已安装。"));
        assertEquals((3 << 20) + 5, new File(game(), "garrysmod_dir.vpk").length());
        assertTrue(new File(game(), "gameinfo.txt").isFile());
        // Once the install is finished there is nothing left to resume.
        assertFalse(CustomButtonsTest.withText(screen, "Resume").isEnabled());
    }

    @Test
    public void aPausedOrFailedDownloadResumesOnItsSavedRequest() throws Exception {
        openDownloadScreen();
        account("bob", "hunter2");
        click("下载所选游戏");
        runStartedService();
        // bob needs a Steam Guard code, so the download waits at the challenge, and Pause is
        // clicked there.
        until(() -> !SteamDownloadService.challenge().isEmpty());
        click("Pause");
        idle();
        assertTrue(shows("下载已暂停。选择恢复以继续。"));
        assertTrue(CustomButtonsTest.withText(screen, "Discard").isEnabled());
        // the paused download is discarded, and downloading it again starts afresh
        click("Discard");
        until(() -> !SteamDownloadService.discarding() && !CustomButtonsTest.withText(screen, "Discard").isEnabled());
        // Discarding removes the saved token from the service's preferences.
        assertEquals("", SteamDownloadService.prefs(app).getString("token", ""));
        fields.get(2).setText("hunter2");
        click("下载所选游戏");
        runStartedService();
        until(() -> !SteamDownloadService.challenge().isEmpty());
        click("Pause");
        idle();

        // A second download is paused and then resumed, and this resume still asks for bob's code.
        fields.get(2).setText("hunter2");
        click("Resume");
        runStartedService();
        enterCode("K7P2Q");
        idle();
        // Only apps/4000/.keep exists at this point, so the signed-in resume finds no game files
        // and says so.
        assertTrue(shows("Steam 未为此配置文件返回任何游戏文件"));

        // Signed in now: the saved login serves the resume.
        write("apps/4000/4001/garrysmod/gameinfo.txt", "\"GameInfo\" {}");
        click("Resume");
        runStartedService();
        idle();
        assertTrue(shows("下载已安装。"));
        assertTrue(new File(game(), "gameinfo.txt").isFile());

        // After an install, the same service object can still stop its next request: a sign-in.
        fields.get(2).setText("hunter2");
        click("登录以进行多人游戏");
        runStartedService();
        until(() -> !SteamDownloadService.challenge().isEmpty());
        // Cancelling while the service waits for the code ends the sign-in with the cancelled
        // message.
        click("取消登录");
        idle();
        assertTrue(shows("Steam 登录已取消。"));
    }

    private void item(long id, String title, String extra) throws IOException {
        // Writes item details with app id 4000 and time_updated 100. extra is pasted inside the
        // JSON object, so it must start with a comma.
        write("workshop/" + id + ".json", "{\"title\":\"" + title + "\",\"consumer_appid\":4000,\"time_updated\":100" + extra + "}");
    }

    private void downloadWorkshop(String field) {
        openDownloadScreen();
        // Field 3 takes either a Workshop link carrying an id parameter or a bare id, and the
        // tests use both forms.
        fields.get(3).setText(field);
        click("下载创意工坊模组");
        runStartedService();
    }

    @Test
    public void aWorkshopItemIsDownloadedWithoutAnAccountAndInstalledUnpacked() throws Exception {
        item(777, "Race", "");
        SteamDownloadsTest.write(steam, "workshop/777/race.gma", GmodAddonsTest.gma("Race", "Ann", "lua/autorun/r.lua", "print(1)"));
        write("workshop/777/gm_race.bsp", "VBSP race");
        openDownloadScreen();
        ((CheckBox) CustomButtonsTest.withText(screen, "保持附加内容打包")).performClick();
        assertFalse(SteamDownloadService.packedAddons(app));
        downloadWorkshop("https://steamcommunity.com/sharedfiles/filedetails/?id=777");
        idle();
        assertTrue(shows("创意工坊：1 已安装"));
        File root = Storage.content(app, GameContentProfile.GARRYSMOD);
        assertEquals("Race", GmodAddons.list(root).get(0).title());
        // The item is unpacked into addons/777, with the .gma's Lua file at its inner path and the
        // .bsp under maps.
        File folder = new File(root, "garrysmod/addons/777");
        assertArrayEquals(SteamDownloadsTest.bytes("print(1)"), Files.readAllBytes(new File(folder, "lua/autorun/r.lua").toPath()));
        assertTrue(new File(folder, "maps/gm_race.bsp").isFile());
    }

    /** Opens the review screen that the download screen opened for the service's review. */
    private View review() throws InterruptedException {
        // The service stops for a selection while the download screen starts
        // WorkshopQueueActivity, and that intent is built into a live activity here.
        until(SteamDownloadService::awaitingSelection);
        Intent review = shadowOf(app).getNextStartedActivity();
        assertEquals(WorkshopQueueActivity.class.getName(), review.getComponent().getClassName());
        View list = Robolectric.buildActivity(WorkshopQueueActivity.class, review).setup().get()
                .findViewById(android.R.id.content);
        // Waits until the review list has one row per collection child.
        until(() -> rows(list).size() == 3);
        return list;
    }

    private static List<WorkshopQueueActivity.Row> rows(View list) {
        List<WorkshopQueueActivity.Row> rows = new ArrayList<>();
        for (View view : CustomButtonsTest.all(list, View.class))
            if (view.getTag() instanceof WorkshopQueueActivity.Row) rows.add((WorkshopQueueActivity.Row) view.getTag());
        return rows;
    }

    private void collection() throws IOException {
        // Collection 900 lists 901 to 903. Items 901 and 902 get one file each, of four and nine
        // bytes, and each test sets up 903 itself.
        write("workshop/900.json", "{\"title\":\"Set\",\"consumer_appid\":4000,\"children\":[\"901\",\"902\",\"903\"]}");
        item(901, "Cars", "");
        write("workshop/901/gm_cars.bsp", "cars");
        item(902, "Maps", "");
        write("workshop/902/gm_flat.bsp", "VBSP flat");
    }

    @Test
    public void aCollectionIsReviewedAndOnlyTheSelectedItemsAreDownloaded() throws Exception {
        collection();
        item(903, "Guns", "");
        write("workshop/903/gm_guns.bsp", "guns");
        downloadWorkshop("900");
        View list = review();
        // Clicking 903's checkbox takes it out of the selection.
        for (WorkshopQueueActivity.Row row : rows(list)) if (row.entry.id == 903) row.box.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The label counts the two selected items and 13 bytes, which is the four-byte gm_cars.bsp
        // plus the nine-byte gm_flat.bsp.
        CustomButtonsTest.withText(list, "下载所选（2, 13 B)").performClick();
        idle();
        File root = Storage.content(app, GameContentProfile.GARRYSMOD);
        List<GmodAddons.Addon> installed = GmodAddons.list(root);
        assertEquals(2, installed.size());
        // Installed addons are grouped under the collection's title.
        assertEquals("Set", GmodAddons.groups(installed).get(0).name());
        assertFalse(new File(root, "garrysmod/addons/903").exists());
        until(() -> ModManagerScreenTest.textContains(list, "2 已安装，0 已是最新，0 失败，0 前往"));
    }

    @Test
    public void aFailedItemIsRetriedAndTheFinishedListCleared() throws Exception {
        collection();
        // Its content manifest is not there yet.
        item(903, "Guns", ",\"hcontent_file\":55");
        downloadWorkshop("900");
        View list = review();
        // All three items are queued, the label still reads 13 B, and item 903 then fails.
        CustomButtonsTest.withText(list, "下载全部，重新安装最新版本（3, 13 B)").performClick();
        idle();
        until(() -> ModManagerScreenTest.textContains(list, "失败：创意工坊项目没有可下载文件"));

        // Once 903's file exists, retrying the one failed item sends a new start intent for the
        // service.
        write("workshop/903/gm_guns.bsp", "guns");
        CustomButtonsTest.withText(list, "重试失败（1)").performClick();
        // The retry's intent may arrive after the click, so the test waits for it before running
        // the service.
        until(() -> shadowOf(app).peekNextStartedService() != null);
        runStartedService();
        idle();
        until(() -> ModManagerScreenTest.textContains(list, "3 已安装，0 已是最新，0 失败，0 前往"));
        assertTrue(new File(Storage.content(app, GameContentProfile.GARRYSMOD), "garrysmod/addons/903/maps/gm_guns.bsp").isFile());

        // Clearing finishes the review activity, deletes the saved queue file and empties the
        // service's preferences.
        CustomButtonsTest.withText(list, "清空此列表").performClick();
        until(((Activity) list.getContext())::isFinishing);
        assertFalse(SteamDownloadService.queueFile(app).exists());
        assertTrue(SteamDownloadService.prefs(app).getAll().isEmpty());
    }
}
