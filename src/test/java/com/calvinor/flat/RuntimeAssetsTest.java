/*
 * Checks, under Robolectric, that one RuntimeAssets.prepare call turns saved app state into the
 * files the engine reads. Settings and the player name go into cfg files, and the mod's
 * gameinfo.txt is copied into the mod's user directory with its path filled in. A custom button
 * becomes both a touch.cfg entry and a texture inside the runtime VPK. A second prepare, run after
 * the buttons are cleared, shows that the layout and the VPK are rebuilt from current state.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuntimeAssetsTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    /**
     * The same application context goes to every preference write and to prepare, so the values
     * stored here are the ones prepare receives.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void savedSettingsNameModAndButtonsBecomeTheEnginesFiles() throws Exception {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("fps", 90)
                .putBoolean("invert", true).putBoolean("touch", false)
                .putString(PlayerName.KEY, "Gordon").commit();
        // the game in the app's own folder, where no file access is needed
        app.getSharedPreferences("storage", Context.MODE_PRIVATE).edit().putBoolean("shared_content", false).commit();
        List<CustomButtons.Entry> entries = Arrays.asList(
                new CustomButtons.Entry(7, 0, "KEY_G", null, "G", CustomButtons.Shape.SQUARE, CustomButtons.Mode.HOLD));
        // Persists one button with id 7, and the assertions below expect both its layout entry and
        // its texture to be named after that id, custom_7.
        CustomButtons.save(CustomButtons.file(app), entries);
        File modDir = temp.newFolder("mymod");
        // The |gameinfo_path| token in SearchPaths is left for prepare to replace, and the copied
        // file is then expected to contain the game directory's absolute path.
        Files.write(new File(modDir, "gameinfo.txt").toPath(), ("\"GameInfo\"\n{\n game \"My Mod\"\n FileSystem\n {\n"
                + "  SteamAppId 4000\n  SearchPaths\n  {\n   Game |gameinfo_path|.\n   Game garrysmod\n  }\n }\n}\n")
                .getBytes(StandardCharsets.UTF_8));
        GameMod mod = GameMod.read(modDir);

        RuntimeAssets.prepare(app, GameContentProfile.GARRYSMOD, mod);

        File game = mod.userDirectory(Storage.root(app), GameContentProfile.GARRYSMOD);
        // The fps value 90 from settings must come out as fps_max 90 in the launcher config.
        assertTrue(read(new File(game, "cfg/android_launcher.cfg")).contains("fps_max 90"));
        String config = read(new File(game, "cfg/config.cfg"));
        // invert=true must show up as a negative touch_pitch and touch=false as touch_enable 0;
        // the config text serves as the failure message.
        assertTrue(config, config.contains("touch_pitch \"-90.0\"") && config.contains("touch_enable \"0\""));
        assertEquals("name \"Gordon\"\n", read(new File(game, "cfg/" + PlayerName.CONFIG)));
        String gameInfo = read(new File(game, "gameinfo.txt"));
        assertTrue(gameInfo, gameInfo.contains(game.getAbsolutePath()) && gameInfo.contains("My Mod"));
        TouchLayout layout = TouchLayout.parse(read(new File(game, "cfg/touch.cfg")), 1.5f);
        assertEquals("vgui/touch/custom_7", layout.find("custom_7").texture);

        // the runtime VPK holds the button's icon as the texture that the layout names
        File vpk = RuntimeAssets.runtime(app);
        VpkValidator.validate(vpk);
        byte[] all = Files.readAllBytes(vpk.toPath());
        // ISO-8859-1 maps each byte to exactly one char, so an index into text is also a byte
        // offset into all.
        String text = new String(all, StandardCharsets.ISO_8859_1);
        // VPK directory trees list the extension, then the path, then the file name, each
        // null-terminated, so this looks for materials/vgui/touch/custom_7.vtf.
        assertTrue(text.contains("vtf\0materials/vgui/touch\0custom_7\0"));
        int vtfAt = text.indexOf("VTF\0");
        // Decodes the texture starting at its VTF signature, passing every later byte of the
        // archive.
        VtfPreview icon = VtfPreview.decode(Arrays.copyOfRange(all, vtfAt, all.length));
        assertEquals(CustomButtonIcons.SIZE, icon.width);
        byte[] rgba = new CustomButtonIcons(app).rgba(entries.get(0));
        // Picks the pixel in row SIZE/2, column 4. The source buffer holds four bytes per pixel,
        // so its alpha is at middle*4+3, while the decoded int pixel keeps alpha in its top byte.
        int middle = (CustomButtonIcons.SIZE / 2) * CustomButtonIcons.SIZE + 4;
        assertEquals(rgba[middle * 4 + 3] & 0xff, icon.pixels[middle] >>> 24);

        // a second start with the button removed takes it out of the layout
        CustomButtons.save(CustomButtons.file(app), List.of());
        RuntimeAssets.prepare(app, GameContentProfile.GARRYSMOD, mod);
        assertEquals(null, TouchLayout.parse(read(new File(game, "cfg/touch.cfg")), 1.5f).find("custom_7"));
        // The same runtime VPK path now holds a file of only 13 bytes.
        try (RandomAccessFile file = new RandomAccessFile(vpk, "r")) {
            assertEquals(13, file.length());
        }
    }
}
