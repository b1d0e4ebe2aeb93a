/*
 * Robolectric test, with native graphics so that pixels are real, of AddonIcons. An add-on folder
 * under garrysmod/addons with a red PNG below materials/entities first shows a tile, then the
 * picture once a background load posts it to the main looper. Forgetting the pending loads leaves
 * a view on its tile.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddonIconsTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * This assumes the view holds a BitmapDrawable; otherwise the cast fails.
     */
    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void aFolderAddonShowsItsPictureAfterTheTile() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AddonIcons icons = new AddonIcons(activity, Skin.of(activity, null));
        File content = temp.newFolder("content");
        File picture = new File(content, "garrysmod/addons/cars/materials/entities/car.png");
        picture.getParentFile().mkdirs();
        Bitmap red = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffff0000);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // listLocal finds the one cars add-on made above, so index 0 is that add-on.
        List<GmodAddons.Addon> local = GmodAddons.listLocal(content);
        ImageView view = icons.addon(local.get(0));
        Bitmap tile = shown(view);
        // Polls for up to ten seconds, idling the main looper each time so that posted results
        // reach the view, until the bitmap shown is no longer the tile.
        long end = System.currentTimeMillis() + 10_000;
        while (shown(view) == tile) {
            if (System.currentTimeMillis() > end) fail("no picture");
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Red, 0xffff0000, at pixel (5, 5) shows that the picture replaced the tile.
        assertEquals(0xffff0000, shown(view).getPixel(5, 5));

        // a forgotten load leaves the view as it is
        ImageView stale = icons.addon(local.get(0));
        Bitmap staleTile = shown(stale);
        // forget is called before this second load can land, so after the wait the view must still
        // hold the same tile bitmap.
        icons.forget();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(staleTile, shown(stale));
        // The same label gives different tiles for the two flag values, compared at pixel (1, 22).
        assertNotEquals(shown(icons.tile("DIR", false)).getPixel(1, 22), shown(icons.tile("DIR", true)).getPixel(1, 22));
        icons.close();
    }
}
