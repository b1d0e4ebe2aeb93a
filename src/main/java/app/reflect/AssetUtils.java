/*
 * Helpers that move app assets onto the file system: making a folder under external storage,
 * testing whether an asset opens, extracting a zip asset entry by entry, copying each listed asset
 * into a folder, and deleting a tree. unzipAsset and copyAssets read through the Context's
 * AssetManager and write with plain file streams, and copyAssets does its byte copying through
 * copyStream. Paths, log tags and messages come from EncodedStringReader. The methods are static
 * and keep no state between calls.
 */
package app.reflect;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File and asset helpers.
 */
public class AssetUtils {

    /**
     * Builds the path from the external storage root plus a subfolder name. It creates the folder,
     * parents included, when absent, and returns the path string in either case.
     */
    public static String getOrCreateExternalDir() {
        String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + EncodedStringReader.read(-1947540092455L);
        File dir = new File(rootDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return rootDir;
    }

    /**
     * Opening the asset is the test. Any IOException, including one for a missing name, gives
     * false, and try-with-resources closes the stream when it does open.
     */
    public static boolean assetExists(Context context, String assetName) {
        AssetManager assetManager = context.getAssets();
        try (InputStream is = assetManager.open(assetName)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Extracts every entry of a zip asset under outputDirectory, creating folders as needed. Any
     * IOException is logged and rethrown as a RuntimeException, so the call either returns with
     * all entries written or throws. Entries written before a failure stay on disk.
     */
    public static void unzipAsset(Context context, String zipFileName, String outputDirectory) {
        InputStream assetInputStream = null;
        ZipInputStream zipInputStream = null;
        // close failures are logged differently after a complete extraction
        boolean extracted = false;

        try {
            File outDir = new File(outputDirectory);
            if (!outDir.exists() && !outDir.mkdirs()) {
                throw new IOException(EncodedStringReader.read(-2140813620775L) + outputDirectory);
            }

            try {
                AssetManager assetManager = context.getAssets();
                assetInputStream = assetManager.open(zipFileName);
            } catch (IOException e) {
                throw new IOException(EncodedStringReader.read(-2265367672359L) + zipFileName, e);
            }

            // prepare has an empty body, so this call has no effect on the extraction.
            ReservedMike.prepare();
            zipInputStream = ZipStreamFactory.newZipInputStream(new BufferedInputStream(assetInputStream), Charset.forName(EncodedStringReader.read(-2385626756647L)));

            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String entryName = zipEntry.getName();
                // Each entry name is resolved against outDir, so a name like a/b.txt lands at
                // outDir/a/b.txt.
                File targetFile = new File(outDir, entryName);

                if (zipEntry.isDirectory()) {
                    if (!targetFile.exists() && !targetFile.mkdirs()) {
                        Log.w(EncodedStringReader.read(-2402806625831L), EncodedStringReader.read(-2450051266087L) + targetFile.getPath());
                    }
                } else {
                    File parentDir = targetFile.getParentFile();
                    // Parent folders are made here because a zip can list a file before its folder
                    // entry, or hold no folder entries at all.
                    if (parentDir != null && !parentDir.exists()) {
                        if (!parentDir.mkdirs()) {
                            Log.w(EncodedStringReader.read(-2574605317671L), EncodedStringReader.read(-2621849957927L) + parentDir.getPath());
                        }
                    }

                    BufferedOutputStream bufferedOutputStream = null;
                    // close failures are logged differently after a complete copy
                    boolean copied = false;
                    try {
                        bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(targetFile));
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = zipInputStream.read(buffer)) > 0) {
                            bufferedOutputStream.write(buffer, 0, len);
                        }
                        copied = true;
                    } catch (IOException e) {
                        // A partly written file is deleted before the error is rethrown with the
                        // entry name. A failed delete is only logged.
                        if (targetFile.exists() && !targetFile.delete()) {
                            Log.w(EncodedStringReader.read(-2969742308903L), EncodedStringReader.read(-3016986949159L) + targetFile.getPath());
                        }
                        throw new IOException(EncodedStringReader.read(-3163015837223L) + entryName, e);
                    } finally {
                        if (bufferedOutputStream != null) {
                            try {
                                // A close error is logged and never thrown. It neither stops the
                                // entry loop nor replaces an exception already leaving the catch
                                // block.
                                bufferedOutputStream.close();
                            } catch (IOException e) {
                                if (copied) {
                                    Log.e(EncodedStringReader.read(-2776468780583L), EncodedStringReader.read(-2823713420839L) + entryName, e);
                                } else {
                                    Log.e(EncodedStringReader.read(-3270390019623L), EncodedStringReader.read(-3317634659879L) + entryName, e);
                                }
                            }
                        }
                    }
                }
            }
            extracted = true;

        } catch (IOException e) {
            // Every IOException from the steps above ends here. It is logged with the asset name
            // and turned into an unchecked RuntimeException for the caller.
            Log.e(EncodedStringReader.read(-3807260931623L), EncodedStringReader.read(-3854505571879L) + zipFileName, e);
            throw new RuntimeException(EncodedStringReader.read(-4009124394535L), e);
        } finally {
            // The zip stream is closed before the raw asset stream. Close errors are only logged,
            // so they never hide the exception from the catch above.
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    if (extracted) {
                        Log.e(EncodedStringReader.read(-3463663547943L), EncodedStringReader.read(-3510908188199L), e);
                    } else {
                        Log.e(EncodedStringReader.read(-4125088511527L), EncodedStringReader.read(-4172333151783L), e);
                    }
                }
            }
            if (assetInputStream != null) {
                try {
                    assetInputStream.close();
                } catch (IOException e) {
                    if (extracted) {
                        Log.e(EncodedStringReader.read(-3644052174375L), EncodedStringReader.read(-3691296814631L), e);
                    } else {
                        Log.e(EncodedStringReader.read(-4305477137959L), EncodedStringReader.read(-4352721778215L), e);
                    }
                }
            }
        }
    }

    /**
     * Deletes everything under path, and path itself only when fileOnly is true; children are
     * always removed because the recursion passes true. Example: for a/b/c.txt with fileOnly
     * false, c.txt and then the now empty b are deleted while a stays. A null or empty path does
     * nothing, and any exception is printed and ends the walk.
     */
    public static void deleteRecursively(String path, boolean fileOnly) {
        if (!TextUtils.isEmpty(path)) {
            try {
                File root = new File(path);
                if (root.exists()) {
                    if (root.isDirectory()) {
                        File[] files = root.listFiles();
                        for (int i = 0; i < files.length; i++) {
                            deleteRecursively(files[i].getAbsolutePath(), true);
                        }
                    }
                    if (fileOnly) {
                        // A directory is deleted only once it is empty, so one whose child could
                        // not be deleted is kept.
                        if (!root.isDirectory() || root.listFiles().length == 0) {
                            root.delete();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies each name listed under the asset path from EncodedStringReader into destinationDir,
     * opening each asset by the listed name alone. An asset that fails to open or copy is skipped,
     * and the loop goes on with the rest.
     */
    public static void copyAssets(Context context, File destinationDir) {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list(EncodedStringReader.read(-1969014928935L));
        } catch (IOException e) {
            Log.e(EncodedStringReader.read(-1973309896231L), EncodedStringReader.read(-2007669634599L), e);
        }
        for (String filename : files) {
            // Both streams are closed whether or not the copy succeeds.
            try (InputStream in = assetManager.open(filename)) {
                File outFile = new File(destinationDir, filename);
                // On API 34 and later an existing file is deleted first, so the copy writes a new
                // file instead of truncating the old one in place.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && outFile.exists()) {
                    outFile.delete();
                }
                try (OutputStream out = new FileOutputStream(outFile)) {
                    copyStream(in, out);
                    out.flush();
                }
            } catch (IOException e) {
                // files that cannot be copied are skipped
            }
        }
    }

    /**
     * Copies source to target in 1024-byte blocks until read returns -1. Neither stream is flushed
     * or closed here because the caller owns both, and an IOException from either side propagates.
     */
    public static void copyStream(InputStream source, OutputStream target) throws IOException {
        byte[] buf = new byte[1024];
        int read;
        while ((read = source.read(buf)) != -1) {
            target.write(buf, 0, read);
        }
    }
}
