package com.calvinor.flat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the launcher under Robolectric, its host here: prints the texts on its screen and saves
 * it as target/launcher.png. The README's start command runs this; {@code -Dsteam.standin=<folder>}
 * points the Steam stand-in at a folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port")
public class LauncherStart {
    @Test
    public void start() throws Exception {
        // the device's shared storage, as a phone has it
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View root = launcher.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        for (TextView text : CustomButtonsTest.all(root, TextView.class))
            if (text.isShown() && text.getText().length() > 0) texts.append(text.getText()).append('\n');
        System.out.println(texts);
        // with no game files yet, the launcher says so and offers the ways to get them
        assertTrue(texts.toString(), texts.indexOf("未安装") >= 0 && texts.indexOf("导入游戏文件") >= 0);
        int width = root.getWidth(), height = root.getHeight();
        Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
