/*
 * Tests the touch layout: dragging a button in TouchLayoutActivity's preview and saving it,
 * exporting a layout with custom buttons and reading it back, round trips of quoted cfg values,
 * and the More menu with grid snapping. Layouts are parsed from cfg text with an aspect ratio,
 * edited through TouchLayout, and written back with cfg(), whose header must appear exactly once
 * however often a layout is saved. Positions are fractions of the screen from 0 to 1.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TouchLayoutTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private String defaults() throws IOException {
        return TouchLayoutActivity.defaultLayout(app);
    }

    /**
     * Two custom buttons: id 3 sends the key KEY_G, and id 5 runs the console command noclip.
     */
    private static final List<CustomButtons.Entry> ENTRIES = Arrays.asList(
            new CustomButtons.Entry(3, 0, "KEY_G", null, "G", CustomButtons.Shape.CIRCLE, CustomButtons.Mode.HOLD),
            CustomButtons.Entry.ofCommand(5, 1, "noclip", "NC", CustomButtons.Shape.SQUARE, CustomButtons.Mode.HOLD));

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Times use uptimeMillis, the clock MotionEvent works with; the event is recycled after
        // dispatch because obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void editorMovesAButtonAndSavesOneHeader() throws Exception {
        File cfg = new File(Storage.user(app, GameContentProfile.GARRYSMOD), "cfg/touch.cfg");
        // The default layout is written into the game's touch.cfg before the activity starts, so
        // the editor opens on a known layout.
        Storage.atomicText(cfg, TouchLayout.parse(defaults(), 1.5f).cfg("touch.cfg"));
        // The custom buttons are saved first, so the editor includes custom_3 and custom_5 in the
        // layout it saves.
        CustomButtons.save(CustomButtons.file(app), ENTRIES);
        TouchLayoutActivity activity = Robolectric.buildActivity(TouchLayoutActivity.class,
                new Intent(app, TouchLayoutActivity.class).putExtra("profile", "garrysmod")).setup().get();
        View screen = activity.findViewById(android.R.id.content);
        View preview = null;
        // The preview is found by simple class name because its class is not reachable from here;
        // if it is renamed, preview stays null and the assertNotNull fails.
        for (View view : CustomButtonsTest.all(screen, View.class))
            if (view.getClass().getSimpleName().equals("Preview")) preview = view;
        assertNotNull(preview);
        // Runs the pending layout pass so the preview has a size.
        ShadowLooper.idleMainLooper();
        float w = preview.getWidth(), h = preview.getHeight();
        assertTrue(w > 0 && h > 0);
        // Parsed with the preview's own aspect ratio, so fractions times w and h give the pixel
        // positions the preview draws.
        TouchLayout before = TouchLayout.parse(defaults(), w / h);
        TouchLayout.Button attack = before.find("attack");
        // The centre of the attack button in pixels: the mean of its edges times the preview size.
        float x = (attack.x1 + attack.x2) / 2 * w, y = (attack.y1 + attack.y2) / 2 * h;
        touch(preview, MotionEvent.ACTION_DOWN, x, y);
        // A drag of 0.2 of the width to the left, which moves the button's x1 by 0.2 in layout
        // units.
        touch(preview, MotionEvent.ACTION_MOVE, x - .2f * w, y);
        touch(preview, MotionEvent.ACTION_UP, x - .2f * w, y);
        CustomButtonsTest.withText(screen, "保存").performClick();

        String saved = LaunchSettings.read(cfg);
        // With limit -1, split keeps empty pieces, so n headers give n + 1 pieces; subtracting one
        // counts the headers.
        assertEquals(1, saved.split("由启动器控制布局编辑器保存", -1).length - 1);
        TouchLayout after = TouchLayout.parse(saved, w / h);
        // A tolerance of .01 allows for pixel rounding in the drag.
        assertEquals(attack.x1 - .2f, after.find("attack").x1, .01f);
        // The drag was horizontal, so y1 must stay the same.
        assertEquals(attack.y1, after.find("attack").y1, .01f);
        // Saving turns custom buttons into entries named custom_ plus their id, run with
        // +gmod_touch_custom and that id.
        assertEquals("+gmod_touch_custom 3", after.find("custom_3").command);
        assertEquals("vgui/touch/custom_5", after.find("custom_5").texture);
    }

    @Test
    public void exportedLayoutReadsBackWithItsCustomButtons() throws Exception {
        TouchLayout layout = TouchLayout.parse(defaults(), 1.5f);
        layout.mergeCustom(ENTRIES, CustomButtons.textures(ENTRIES));
        // The colour is set so the test can show that colours survive export and import.
        layout.find("jump").color(0xff4aa3ff);
        String json = TouchLayoutTransfer.export(layout, ENTRIES);
        TouchLayoutTransfer.Imported imported = TouchLayoutTransfer.read(
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), 1.5f);
        // Both custom button definitions travel in the exported JSON.
        assertEquals(2, imported.custom.size());
        assertEquals("noclip", imported.commandButtons().get(0).consoleCommand);
        assertEquals(0xff4aa3ff, imported.layout.find("jump").color());
        assertNotNull(imported.layout.find("custom_3"));
        // 1e-5 allows for float rounding when positions go through JSON.
        assertEquals(layout.find("custom_5").x1, imported.layout.find("custom_5").x1, 1e-5f);

        // a custom button in the layout without its definition is refused
        String missing = json.replace("\"id\": 3", "\"id\": 4");
        try {
            TouchLayoutTransfer.read(new ByteArrayInputStream(missing.getBytes(StandardCharsets.UTF_8)), 1.5f);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("custom_3"));
        }
        // a bare cfg carries no custom buttons, and other commands are refused
        assertEquals(null, TouchLayoutTransfer.read(new ByteArrayInputStream(
                defaults().getBytes(StandardCharsets.UTF_8)), 1.5f).custom);
        try {
            // Only touch layout commands are accepted; a bind in the file makes read throw.
            TouchLayoutTransfer.read(new ByteArrayInputStream("bind w kill\n".getBytes(StandardCharsets.UTF_8)), 1.5f);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void quotedValuesReadBackAndHeadersStayOne() throws Exception {
        // As Java text this holds the cfg line touch_addbutton "odd" "dir\\" "say \"hi\"", so the
        // texture is dir followed by one backslash and the command has quotes inside.
        String cfg = "touch_addbutton \"odd\" \"dir\\\\\" \"say \\\"hi\\\"\" 0.1 0.1 0.2 0.2\n";
        TouchLayout layout = TouchLayout.parse(cfg, 1.5f);
        assertEquals("dir\\", layout.find("odd").texture);
        assertEquals("say \"hi\"", layout.find("odd").command);
        String saved = layout.cfg("touch.cfg");
        // Three more parse and save rounds: a header written by one save must not be kept as a
        // second header by the next.
        for (int i = 0; i < 3; i++) saved = TouchLayout.parse(saved, 1.5f).cfg("touch.cfg");
        assertEquals(1, saved.split("由启动器控制布局编辑器保存", -1).length - 1);
        TouchLayout back = TouchLayout.parse(saved, 1.5f);
        assertEquals("dir\\", back.find("odd").texture);
        assertEquals("say \"hi\"", back.find("odd").command);
        // The saved cfg read through TouchLayoutTransfer must unescape the texture the same way
        // TouchLayout.parse does.
        String imported = TouchLayoutTransfer.read(new ByteArrayInputStream(
                saved.getBytes(StandardCharsets.UTF_8)), 1.5f).layout.find("odd").texture;
        assertEquals("dir\\", imported);
    }

    @Test
    public void moreMenuTakesDroppedButtonsAndGridSnaps() throws Exception {
        TouchLayout layout = TouchLayout.parse(defaults(), 1.5f);
        TouchLayout.Button more = layout.moreAnchor(), jump = layout.find("jump");
        // The defaults put four buttons in the More menu.
        assertEquals(4, layout.arrangeMore().size());
        // Dropping a button on the centre of the More anchor puts it in the menu.
        assertTrue(layout.dropMore(jump, (more.x1 + more.x2) / 2, (more.y1 + more.y2) / 2, true));
        assertTrue(jump.inMore());
        assertEquals(5, layout.arrangeMore().size());
        // Dropping it at the centre of the screen, away from the anchor, takes it out again.
        assertTrue(layout.dropMore(jump, .5f, .5f, true));
        assertFalse(jump.inMore());
        // The move button cannot be put in the More menu, so setInMore reports false.
        assertFalse(layout.setInMore(layout.find("move"), true));

        layout.snap = true;
        layout.rect(jump, .333f, .5f, .08f, .12f);
        // With snap on, an x of .333 is stored as .34.
        assertEquals(.34f, jump.x1, 1e-5f);
        layout.rect(jump, 2f, 2f, .08f, .12f);
        // A position far off the screen still leaves the button inside the unit square.
        assertTrue(jump.x2 <= 1f && jump.y2 <= 1f);
        try {
            // x1 of 0.5 is greater than x2 of 0.2, so parse refuses the line.
            TouchLayout.parse("touch_addbutton \"a\" \"t\" \"c\" 0.5 0.1 0.2 0.2\n", 1.5f);
            fail("inverted bounds");
        } catch (IOException expected) {
        }
    }
}
