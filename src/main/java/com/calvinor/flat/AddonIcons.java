/*
 * Builds the icons for the add-on manager. Each icon starts as a drawn text tile, and one
 * background thread later swaps in the add-on's own picture. Workshop add-ons use their preview
 * URL, which is downloaded once and then read from the cache folder. Folder add-ons use a PNG,
 * JPEG or VTF file found in their entity picture folders. Results are posted to the main thread
 * and applied only if forget() has not run since the load began; close() also stops the loader.
 */
package com.calvinor.flat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 模组管理器的图标：先显示文字图块，再在后台载入附加内容的图片（创意工坊预览图，或附加内容文件夹中的
 * PNG/JPEG/VTF 图标）。
 */
final class AddonIcons {
    /** Where a folder add-on keeps the pictures that the game shows for it. */
    private static final String[] PICTURES = {"materials/entities", "materials/vgui/entities"};
    /**
     * Cap on both downloaded previews and folder pictures; anything larger is skipped and the tile
     * stays.
     */
    private static final int MAX_BYTES = 4 * 1024 * 1024;

    private final Context context;
    private final Skin skin;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so loads run one at a time in the order they were queued.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GDroid-addon-icons");
        t.setDaemon(true);
        return t;
    });
    OkHttpClient http = new OkHttpClient();
    /** Loads started before the last forget() no longer reach their views. */
    private volatile int generation;

    AddonIcons(Context context, Skin skin) {
        this.context = context;
        this.skin = skin;
    }

    /** A square with a short mark, such as DIR or VPK; dimmed for something switched off. */
    ImageView tile(String mark, boolean dimmed) {
        int side = skin.dp(44);
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(dimmed ? skin.SURFACE : skin.LINE);
        canvas.drawRoundRect(new RectF(0, 0, side, side), skin.dp(6), skin.dp(6), paint);
        paint.setColor(dimmed ? 0xff5b666f : 0xffe6eaed);
        paint.setTextSize(skin.dp(12));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mark, side / 2f, side / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        ImageView view = new ImageView(context);
        view.setImageBitmap(bitmap);
        return view;
    }

    ImageView addon(GmodAddons.Addon addon) {
        ImageView view = tile(addon.kind == GmodAddons.Kind.WORKSHOP ? "WS"
                : addon.kind == GmodAddons.Kind.LOCAL_GMA ? "GMA" : "DIR", !addon.enabled);
        // Snapshot of the generation; a later forget() makes this load's result be dropped.
        int started = generation;
        loader.execute(() -> {
            Bitmap picture = picture(addon);
            // Views may only be changed on the main thread; a null picture leaves the text tile in
            // place.
            if (picture != null) main.post(() -> {
                if (started == generation) view.setImageBitmap(picture);
            });
        });
        return view;
    }

    /** A collection shows its first add-on's picture. */
    ImageView collection(GmodAddons.Group group) {
        return group.addons.isEmpty() ? tile("COL", false) : addon(group.addons.get(0));
    }

    void forget() {
        generation++;
    }

    void close() {
        forget();
        // forget() first, so results already posted are ignored; shutdownNow then drops queued
        // loads and interrupts the running one.
        loader.shutdownNow();
    }

    private Bitmap picture(GmodAddons.Addon addon) {
        try {
            byte[] bytes = addon.kind == GmodAddons.Kind.WORKSHOP ? preview(addon) : folderPicture(addon.file);
            if (bytes == null) return null;
            // The VTF signature is checked by hand because BitmapFactory cannot read that format.
            if (bytes.length > 4 && bytes[0] == 'V' && bytes[1] == 'T' && bytes[2] == 'F') {
                VtfPreview vtf = VtfPreview.decode(bytes);
                return Bitmap.createBitmap(vtf.pixels, vtf.width, vtf.height, Bitmap.Config.ARGB_8888);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // A bounds-only decode fills outWidth and outHeight without allocating pixels; for
            // unreadable bytes they stay negative, the loop below does not run, and the real
            // decode returns null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // Decoded near the tile's size, never at a preview's full size.
            options.inSampleSize = 1;
            // Example: with a 132 px tile and a 1024×512 image, 512/2=256≥132 gives 2, then
            // 512/4=128<132 stops, so the bitmap is 512×256.
            while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= skin.dp(44))
                options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    /** The Workshop preview, fetched once and kept in the cache folder. */
    private byte[] preview(GmodAddons.Addon addon) throws IOException {
        String url = addon.meta.optString("preview", "");
        if (!AddonIconSource.allowedImage(url)) return null;
        // The cache file is keyed by add-on id; when it exists, it is returned without a new
        // download.
        File cached = new File(context.getCacheDir(), "addon-icons/" + addon.id);
        if (cached.isFile()) return Files.readAllBytes(cached.toPath());
        try (Response response = http.newCall(new Request.Builder().url(url).build()).execute()) {
            // contentLength is -1 when unknown, so the size is checked again after reading.
            if (!response.isSuccessful() || response.body() == null || response.body().contentLength() > MAX_BYTES)
                return null;
            byte[] bytes = response.body().bytes();
            if (bytes.length > MAX_BYTES) return null;
            Storage.atomicBytes(cached, bytes);
            return bytes;
        }
    }

    private static byte[] folderPicture(File folder) throws IOException {
        if (folder == null || !folder.isDirectory()) return null;
        for (String path : PICTURES) {
            File[] files = new File(folder, path).listFiles((dir, name) -> name.matches("(?i).+\\.(png|jpe?g|vtf)"));
            // Only the first listed match is tried; if it is too large, the next picture folder is
            // searched.
            if (files != null && files.length > 0 && files[0].length() <= MAX_BYTES)
                return Files.readAllBytes(files[0].toPath());
        }
        return null;
    }
}
