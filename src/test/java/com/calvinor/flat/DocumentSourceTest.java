/*
 * Registers a small DocumentsProvider over a temporary folder, then checks that DocumentSource
 * reads a tree URI from it and that CopyImporter copies the picked game tree into a target that
 * passes GameFolder.check. FolderProvider uses absolute file paths as document ids. A child's id
 * is therefore its parent's id plus "/" and a name, which is exactly what isChildDocument tests by
 * prefix.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentSourceTest {
    private static final String AUTHORITY = "test.documents";
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /** Serves a local folder; a document's id is its path. */
    public static class FolderProvider extends DocumentsProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * No roots are offered; the test builds its tree URI directly from a document id.
         */
        @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(projection); }
        @Override public boolean isChildDocument(String parent, String child) { return child.startsWith(parent + "/"); }

        @Override public Cursor queryDocument(String id, String[] projection) {
            return rows(projection, new File(id));
        }

        @Override public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) {
            return rows(projection, new File(parent).listFiles());
        }

        /**
         * Builds one row per file. Directories get the directory MIME type and a null size, and
         * MatrixCursor ignores any column the caller did not ask for.
         */
        private static Cursor rows(String[] projection, File... files) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File file : files)
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, file.getPath())
                    .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_SIZE, file.isDirectory() ? null : file.length())
                    .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
            return cursor;
        }

        @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            // Every open is read-only, whatever mode is requested.
            return ParcelFileDescriptor.open(new File(id), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Test
    public void copyImporterCopiesAPickedTree() throws IOException {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = info.grantUriPermissions = true;
        // DocumentsProvider refuses to attach unless the provider is exported, grants URI
        // permissions and is guarded by MANAGE_DOCUMENTS on both reads and writes.
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        // The packs sit under "sourceengine", and the copy must keep that layout for check to
        // pass.
        File picked = GameFolderTest.garrysMod(temp.newFolder("GarrysMod"), "sourceengine");
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, picked.getPath());
        DocumentSource source = new DocumentSource(RuntimeEnvironment.getApplication().getContentResolver(), tree);

        // root() is the tree's document id, which here is the folder path.
        assertEquals(picked.getPath(), source.root());
        File target = new File(temp.newFolder("srceng"), "game");
        // The progress callback is ignored. The copy must still leave identical file bytes, a
        // folder that check accepts, and no staging folder.
        new CopyImporter(source, (label, percent) -> { }).copy(target);
        assertArrayEquals(Files.readAllBytes(new File(picked, "garrysmod/gameinfo.txt").toPath()),
            Files.readAllBytes(new File(target, "garrysmod/gameinfo.txt").toPath()));
        GameFolder.check(target);
        assertFalse(CopyImporter.staging(target).exists());
    }
}
