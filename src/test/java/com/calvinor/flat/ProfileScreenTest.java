/*
 * Drives ProfileActivity for an account signed in through SteamSession against a local accounts
 * folder. After each edit it checks both the screen's text and PlayerProfile.compute. signedIn
 * logs in, saves the refresh token with SteamCredentialStore, remembers the Steam ID, then opens
 * the activity. It waits for the signed-in line, since a linked profile that was never fetched
 * refreshes on open. Row taps open dialogs, and save types into a dialog's first field and reports
 * whether the dialog closed.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The profile screen's edits and its refresh from the stand-in Steam, as a user makes them. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreenTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private Application app;
    private File steam;
    /**
     * Rebuilt in the last test after the credentials are cleared.
     */
    private ProfileActivity activity;

    @Before
    public void signedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        steam = temp.newFolder("steam");
        SteamDownloadsTest.write(steam, "accounts/alice", SteamDownloadsTest.bytes("secret"));
        // The account starts with this name and country DE, which the first test checks.
        profile("name=Alice\ncountry=DE\n");
        System.setProperty("steam.standin", steam.getPath());
        try (SteamSession session = new SteamSession()) {
            var result = session.login("alice", "secret", null, true, null, status -> {});
            // The stored token lets later refreshes log in without a password; clearing it unlinks
            // the profile.
            new SteamCredentialStore(app).save(result.getAccountName(), result.getRefreshToken());
            PlayerProfile.rememberSteamId(app, "alice", session.client.getSteamID().convertToUInt64());
        }
        // Linked but never fetched: opening the screen refreshes from Steam.
        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        SteamDownloadScreenTest.until(() -> shows("已登录：Alice"));
    }

    @After
    public void tearDown() {
        System.clearProperty("steam.standin");
    }

    private void profile(String lines) throws Exception {
        // Rewriting this file changes what the next refresh from Steam reads.
        SteamDownloadsTest.write(steam, "accounts/alice.profile", SteamDownloadsTest.bytes(lines));
    }

    /** The screen is rebuilt on each change, so it is looked up anew. */
    private boolean shows(String text) {
        return ModManagerScreenTest.textContains(activity.findViewById(android.R.id.content), text);
    }

    private AlertDialog openRow(String title) {
        ((View) CustomButtonsTest.withText(activity.findViewById(android.R.id.content), title).getParent().getParent()).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the dialog's field and saves; false when the dialog stays open with an error. */
    private static boolean save(AlertDialog dialog, String text) {
        // The dialog's first EditText is the field being edited.
        EditText input = CustomButtonsTest.all(dialog.getWindow().getDecorView(), EditText.class).get(0);
        input.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A dialog left open must show a field error, so a silent failure to save fails the test.
        if (dialog.isShowing()) assertNotNull(input.getError());
        return !dialog.isShowing();
    }

    @Test
    public void nameCountryLanguageAndAvatarAreEditedAndBadValuesRefused() {
        assertEquals("DE", PlayerProfile.compute(app).country);
        AlertDialog name = openRow("Name");
        // A name with a double quote is refused; surrounding spaces are trimmed on save.
        assertFalse(save(name, "Bad\"Name"));
        assertTrue(save(name, " Gordon "));
        assertEquals("Gordon", PlayerProfile.compute(app).name);
        assertTrue(shows("Custom"));

        AlertDialog country = openRow("Country");
        // An unknown code is refused, and a lowercase one is saved upper-cased.
        assertFalse(save(country, "XX"));
        assertTrue(save(country, "br"));
        assertEquals("BR", PlayerProfile.compute(app).country);

        // Picks list item 7, which the assertions tie to language de.
        shadowOf(openRow("Language")).clickOnItem(7);
        ShadowLooper.idleMainLooper();
        assertEquals("de", PlayerProfile.compute(app).language);
        assertTrue(shows("Deutsch"));

        // Turning off the avatar switch sets avatarEnabled to false.
        ModManagerScreenTest.toggle(activity.findViewById(android.R.id.content), "启用账户头像").performClick();
        assertFalse(PlayerProfile.compute(app).avatarEnabled);
    }

    @Test
    public void refreshTakesSteamsNewDetailsAndKeepsThemWhenTheLoginIsRefused() throws Exception {
        // New Steam details, which the refresh must take for both name and country.
        profile("name=Alicia\ncountry=FR\n");
        openRow("从 Steam 刷新");
        SteamDownloadScreenTest.until(() -> shows("已从 Steam 更新。"));
        assertTrue(shows("已登录：Alicia"));
        assertEquals("FR", PlayerProfile.compute(app).country);

        // Steam no longer takes the saved login.
        assertTrue(new File(steam, "accounts/alice.tokens").delete());
        profile("name=Mallory\n");
        openRow("从 Steam 刷新");
        SteamDownloadScreenTest.until(() -> shows("已保存的 Steam 登录已失效。请输入密码重新登录。 你保存的个人资料未更改。"));
        assertEquals("Alicia", PlayerProfile.compute(app).steamName);
    }

    @Test
    public void aPickedPictureBecomesTheAvatarAndAnUnlinkedPlayerGetsANewLocalId() throws Exception {
        // A 400 by 300 red PNG is written for the picker to return.
        File picture = temp.newFile("me.png");
        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffff0000);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            red.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        CustomButtonsTest.withText(activity.findViewById(android.R.id.content), "选择图片…").performClick();
        // The button starts an ACTION_OPEN_DOCUMENT picker, and the result hands back the PNG's
        // file Uri.
        android.content.Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(picture)));
        // Polls until the custom avatar file exists and the saved-picture text shows; the stored
        // image must be square.
        SteamDownloadScreenTest.until(() -> PlayerProfile.customAvatar(app).isFile() && shows("图片已保存"));
        android.graphics.Bitmap avatar = android.graphics.BitmapFactory.decodeFile(PlayerProfile.customAvatar(app).getPath());
        assertEquals(avatar.getWidth(), avatar.getHeight());
        assertEquals("custom", PlayerProfile.compute(app).avatarSource);

        // Clearing the credentials and reopening shows the unlinked screen, where a confirmed new
        // local ID must differ from the one before.
        new SteamCredentialStore(app).clear();
        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        long before = PlayerProfile.compute(app).steamId64;
        AlertDialog confirm = openButton("新建本地 ID");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(PlayerProfile.compute(app).linked);
        assertFalse(before == PlayerProfile.compute(app).steamId64);
    }

    private AlertDialog openButton(String text) {
        CustomButtonsTest.withText(activity.findViewById(android.R.id.content), text).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }
}
