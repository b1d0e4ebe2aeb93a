package com.calvinor.flat;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Small game-output helper: scans screenshots into the gallery and hides
 * game content folders from media indexing.
 */
final class GameMedia {
    private GameMedia() {
    }

    /** Requests MediaStore indexing for one screenshot. */
    public static void scanScreenshot(
            Context context,
            String path,
            MediaScannerConnection.OnScanCompletedListener listener) {
        // The application context is used because the callback can arrive after the calling
        // component has gone. The MIME type is always image/jpeg, whatever the file extension.
        MediaScannerConnection.scanFile(
            context.getApplicationContext(),
            new String[]{path},
            new String[]{"image/jpeg"},
            (scannedPath, uri) -> {
                // A null uri means the file was not indexed. The listener is called in both cases.
                if (uri == null) {
                    Log.w("GDroid", "无法在相册中索引截图：" + scannedPath);
                } else {
                    Log.i("GDroid", "已在相册中索引截图：" + scannedPath + " (" + uri + ")");
                }
                if (listener != null) listener.onScanCompleted(scannedPath, uri);
            });
    }

    /** Creates Android's per-directory media-indexing boundary, idempotently. */
    public static void hide(File directory) throws IOException {
        Storage.mkdir(directory);
        File marker = new File(directory, ".nomedia");
        if (marker.isFile()) return;
        // createNewFile returns false when the file already exists. The second isFile check
        // accepts a marker created meanwhile by another caller, and throws only when no marker
        // file is present.
        if (!marker.createNewFile() && !marker.isFile()) {
            throw new IOException("无法在其中隐藏游戏媒体 " + directory);
        }
    }

    /**
     * Hides a user-selected library from Gallery/MediaStore indexing by
     * marking each known content folder. Failures are non-fatal.
     */
    public static File protectExistingContent(File library) {
        if (!library.isDirectory()) return library;
        try {
            // A marker in a srceng library covers its whole subtree, so the children are not
            // marked one by one.
            if (library.getCanonicalFile().getName().equals("srceng")) {
                hide(library);
                return library;
            }
        } catch (IOException | SecurityException ignored) {
            // Continue below; a permission boundary must not block selection.
        }
        File[] children = library.listFiles();
        if (children == null) return library;
        for (File child : children) {
            // Linked folders are skipped so no marker is written outside the selected library.
            if (!child.isDirectory() || Files.isSymbolicLink(child.toPath())) continue;
            String name = child.getName();
            // These extra names are not recognised by GameFolder.destination but are still hidden.
            if (GameFolder.destination(name) == null
                    && !Arrays.asList("cstrike", "hl1", "hl1mp", "hl2mp", "dod").contains(name)) {
                continue;
            }
            try {
                hide(child);
            } catch (IOException | SecurityException ignored) {
                // A user-selected library must remain usable even if one
                // directory rejects a marker file.
            }
        }
        return library;
    }
}
