/*
 * Exercises the launcher's Skin and its appearance editor inside a Robolectric activity, with
 * native graphics so views really render. One test moves the editor's palette and accent spinners
 * and checks that the preview changes at once. It also checks that save only stages values on a
 * SharedPreferences.Editor until commit, that a Skin built afterwards reads the new colours, and
 * that reset moves only the spinners. The other test builds a sample screen from Skin's widgets,
 * draws it into a bitmap and samples pixels to confirm the background, panel and title colours.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinTest {

    /**
     * Builds, starts and resumes a plain Activity. Each call gives a new instance, and the first
     * test uses one to show that a fresh Skin picks up committed settings.
     */
    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Returns the index-th view of the given type, counted from zero in depth-first pre-order, or
     * null when there are fewer matches. The one-element array lets every recursive call share the
     * running count.
     */
    private static <T extends View> T find(View view, Class<T> type, int index) {
        int[] seen = {0};
        return type.cast(walk(view, type, index, seen));
    }

    private static View walk(View view, Class<?> type, int index, int[] seen) {
        // The counter grows only for matching views, and the post-increment compares its old
        // value, so index 0 is the first match.
        if (type.isInstance(view) && seen[0]++ == index) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = walk(group.getChildAt(i), type, index, seen);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The background colour of the editor's live preview card. */
    private static int previewColour(LauncherAppearance.Editor editor) {
        FrameLayout preview = find(editor.view, FrameLayout.class, 0);
        // Reads the colour of the preview's first child, which must have a ColorDrawable
        // background or the cast throws.
        return ((ColorDrawable) preview.getChildAt(0).getBackground()).getColor();
    }

    @Test
    public void appearanceEditorSavesWhatTheNextScreenShows() {
        Activity activity = activity();
        SharedPreferences settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        Skin before = Skin.of(activity, null);
        // With no profile id and with the GARRYSMOD profile's id, Skin.of gives the same accent
        // under the default settings.
        assertEquals(before.accent, Skin.of(activity, GameContentProfile.GARRYSMOD.id).accent);
        LauncherAppearance.Editor editor = new LauncherAppearance.Editor(before, settings);
        // Attaches the editor to a Skin-built screen titled Settings before any spinner is
        // touched.
        before.screen("Settings", null).addView(editor.view);
        assertEquals(before.BG, previewColour(editor));

        Spinner palette = find(editor.view, Spinner.class, 0);
        Spinner accent = find(editor.view, Spinner.class, 1);
        palette.setSelection(LauncherAppearance.Palette.PLUM.ordinal());
        accent.setSelection(LauncherAppearance.Accent.MINT.ordinal());
        // Runs the queued main-looper work, including the spinners' selection callbacks, before
        // the preview is read again.
        ShadowLooper.idleMainLooper();
        int shown = previewColour(editor);
        assertNotEquals(before.BG, shown);

        SharedPreferences.Editor staged = settings.edit();
        // save only writes into the staged editor, so until commit a new Skin still reads the old
        // background.
        editor.save(staged);
        assertEquals(before.BG, Skin.of(activity, null).BG);
        staged.commit();
        // A new activity and a new Skin, built after commit, show the previewed background and a
        // different accent and surface.
        Skin after = Skin.of(activity(), null);
        assertEquals(shown, after.BG);
        assertNotEquals(before.accent, after.accent);
        assertNotEquals(before.SURFACE, after.SURFACE);

        // reset only moves the spinners back
        for (int i = 0; ; i++) {
            TextView text = find(editor.view, TextView.class, i);
            if ("重置外观".contentEquals(text.getText())) {
                text.performClick();
                break;
            }
        }
        ShadowLooper.idleMainLooper();
        // Both spinners go back to position 0 and the preview to the old background, yet the
        // committed settings stay, since a new Skin still reads after.BG.
        assertEquals(0, palette.getSelectedItemPosition());
        assertEquals(0, accent.getSelectedItemPosition());
        assertEquals(before.BG, previewColour(editor));
        assertEquals(after.BG, Skin.of(activity, null).BG);
    }

    @Test
    public void screenDrawsReadableTextInTheChosenColours() throws Exception {
        Activity activity = activity();
        // Stores the midnight palette before Skin.of reads the settings.
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("launcher_palette", "midnight").commit();
        Skin skin = Skin.of(activity, null);
        LinearLayout column = skin.screen("Skin", "每个屏幕都用所选的调色板绘制。");
        LinearLayout panel = skin.panel(skin.accent);
        panel.addView(skin.label("准备就绪", skin.accent));
        panel.addView(skin.text("Ready to play.", 14, 0xffe6eaed), skin.below(4));
        column.addView(panel, skin.below(12));
        column.addView(skin.row("Name", "unnamed", skin.toggle(true), () -> { }), skin.below(8));
        column.addView(skin.row("Avatar", null, skin.toggle(false), null));
        column.addView(skin.primary("开始", () -> { }), skin.below(12));
        column.addView(skin.secondary("主菜单", () -> { }), skin.below(8));

        View root = activity.findViewById(android.R.id.content);
        // Measures and lays out the content view at exactly 720 by 900 pixels, so bitmap and view
        // coordinates match one to one.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 900);
        Bitmap bitmap = Bitmap.createBitmap(720, 900, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Leaves the render as a PNG under target, but the assertions read the bitmap, not that
        // file.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/skin-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The bottom-right corner pixel must be the background colour BG.
        assertEquals(skin.BG, bitmap.getPixel(719, 899));
        int[] at = new int[2];
        panel.getLocationInWindow(at);
        // One pixel in from the panel's left edge, halfway down, must be the accent colour passed
        // to panel, while a point two pixels inside its top-right corner must be SURFACE.
        assertEquals(skin.accent, bitmap.getPixel(at[0] + 1, at[1] + panel.getHeight() / 2));
        assertEquals(skin.SURFACE, bitmap.getPixel(at[0] + panel.getWidth() - 2, at[1] + 2));
        // the title is drawn in a light colour over the dark background
        TextView title = (TextView) column.getChildAt(0);
        title.getLocationInWindow(at);
        // Keeps the highest low byte, the blue channel, over every pixel of the title. A value
        // above 0xc0, that is 192, means at least one title pixel is light.
        int brightest = 0;
        for (int x = at[0]; x < at[0] + title.getWidth(); x++)
            for (int y = at[1]; y < at[1] + title.getHeight(); y++)
                brightest = Math.max(brightest, bitmap.getPixel(x, y) & 0xff);
        assertTrue(brightest > 0xc0);
    }
}
