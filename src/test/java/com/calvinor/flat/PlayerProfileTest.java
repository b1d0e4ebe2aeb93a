/*
 * Tests PlayerProfile.compute, which builds a Snapshot of name, country, language, ID and avatar,
 * each tagged with where it came from. Its sources are saved choices, a remembered Steam profile
 * and the device locale. Country validation, avatar cropping and hash formatting are also checked
 * on their own. Tests change the default locale and the steam.standin property, so tearDown
 * restores both.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerProfileTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private Application app;
    /**
     * The default locale from before the test, put back in tearDown.
     */
    private Locale locale;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        System.clearProperty("steam.standin");
    }

    /**
     * The "settings" file holds PlayerName.KEY, apart from PlayerProfile.prefs.
     */
    private SharedPreferences settings() {
        return app.getSharedPreferences("settings", 0);
    }

    @Test
    public void computeReportsTheSteamProfileAndChoicesThatWereSaved() throws Exception {
        // The folder holds a password file and a profile file for the account, and steam.standin
        // names it for the session.
        File steam = temp.newFolder("steam");
        new File(steam, "accounts").mkdir();
        Files.write(new File(steam, "accounts/alice").toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(steam, "accounts/alice.profile").toPath(),
                "name=Alice\ncountry=de\navatar=00ff00ff00ff00ff00ff00ff00ff00ff00ff00ff\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("steam.standin", steam.getPath());
        PlayerProfile.SteamInfo info;
        try (SteamSession session = new SteamSession()) {
            session.login("alice", "secret", null, true, null, status -> {});
            info = session.ownProfile(10);
        }
        String hash = PlayerProfile.avatarHex(info.avatarHash);
        assertEquals("00ff00ff00ff00ff00ff00ff00ff00ff00ff00ff", hash);
        // The account is mapped to its Steam ID, and hasSteamAvatar stays false until saveSteam
        // stores a picture.
        PlayerProfile.rememberSteamId(app, "alice", info.steamId);
        assertFalse(PlayerProfile.hasSteamAvatar(app, info.steamId, hash));
        // A 300 by 200 picture is saved; the stored avatar is asserted to be 184 by 184.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        PlayerProfile.saveSteam(app, info, hash, picture);
        assertTrue(PlayerProfile.hasSteamAvatar(app, info.steamId, hash));
        PlayerProfile.prefs(app).edit().putString("language", "de").commit();

        PlayerProfile.Snapshot profile = PlayerProfile.compute(app);
        assertTrue(profile.linked);
        assertEquals("Alice", profile.name);
        assertEquals("steam", profile.nameSource);
        assertEquals(info.steamId, profile.steamId64);
        assertEquals("de", profile.language);
        // The lowercase country in the profile file comes back upper-cased.
        assertEquals("DE", profile.country);
        assertEquals("steam", profile.countrySource);
        assertEquals("steam", profile.avatarSource);
        Bitmap saved = BitmapFactory.decodeFile(profile.avatarPath);
        assertEquals(184, saved.getWidth());
        assertEquals(184, saved.getHeight());

        // Forgetting the saved sign-in unlinks the profile: a local ID, no Steam avatar.
        new SteamCredentialStore(app).clear();
        profile = PlayerProfile.compute(app);
        assertFalse(profile.linked);
        assertEquals(PlayerProfile.localSteamId(app, false), profile.steamId64);
        assertNull(profile.avatarPath);
    }

    @Test
    public void nameIsTheCustomOneThenSteamsThenTheDefault() throws Exception {
        PlayerProfile.rememberSteamId(app, "alice", 76561197960287930L);
        // The saved Steam name has double quotes, and execName drops them: Al "the" ice gives Al
        // the ice.
        PlayerProfile.saveSteam(app, new PlayerProfile.SteamInfo(76561197960287930L, "Al \"the\" ice", "", null), null, null);
        assertEquals("steam", PlayerProfile.compute(app).nameSource);
        assertEquals("Al the ice", PlayerProfile.compute(app).execName);
        // A custom name wins over the Steam name; setting it to PlayerName.DEFAULT reports the
        // default source even though a Steam name is saved.
        settings().edit().putString(PlayerName.KEY, "Builder").commit();
        assertEquals("Builder", PlayerProfile.compute(app).name);
        settings().edit().putString(PlayerName.KEY, PlayerName.DEFAULT).commit();
        PlayerProfile.Snapshot profile = PlayerProfile.compute(app);
        assertEquals(PlayerName.DEFAULT, profile.name);
        assertEquals("default", profile.nameSource);
    }

    @Test
    public void countryIsValidatedAndTheOwnChoiceComesFirst() {
        // Input is trimmed and upper-cased. Empty, an unknown pair, three letters and a digit are
        // all refused with the same message.
        assertEquals("BR", PlayerProfile.country(" br "));
        for (String bad : new String[]{"", "ZZ", "USA", "1A"}) {
            try {
                PlayerProfile.country(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                assertEquals("输入两位国家/地区代码，例如 US、DE 或 BR。", expected.getMessage());
            }
        }
        // With no saved choice the country comes from the device locale, JP; a saved FR then takes
        // over as custom.
        Locale.setDefault(Locale.JAPAN);
        assertEquals("JP", PlayerProfile.compute(app).country);
        assertEquals("device", PlayerProfile.compute(app).countrySource);
        PlayerProfile.prefs(app).edit().putString("country", "FR").commit();
        assertEquals("FR", PlayerProfile.compute(app).country);
        assertEquals("custom", PlayerProfile.compute(app).countrySource);
    }

    @Test
    public void avatarIsTheCentreSquareAndAllZeroHashMeansNone() throws IOException {
        // A 300 by 100 blue bitmap has green in columns 100 to 199, so the centre square is all
        // green and stays so once scaled to 184.
        Bitmap wide = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLUE);
        for (int y = 0; y < 100; y++) for (int x = 100; x < 200; x++) wide.setPixel(x, y, Color.GREEN);
        Bitmap square = PlayerProfile.squareAvatar(wide);
        assertEquals(184, square.getWidth());
        assertEquals(Color.GREEN, square.getPixel(0, 0));
        assertEquals(Color.GREEN, square.getPixel(183, 183));
        File file = new File(temp.getRoot(), "a/b.png");
        PlayerProfile.savePng(square, file);
        assertEquals(184, BitmapFactory.decodeFile(file.getPath()).getHeight());
        // A 20-byte array of zeros and null both give null.
        assertNull(PlayerProfile.avatarHex(new byte[20]));
        assertNull(PlayerProfile.avatarHex(null));
    }
}
