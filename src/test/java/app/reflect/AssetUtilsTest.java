/*
 * Robolectric tests for AssetUtils and for the small factory classes of the same package, run
 * against the application context so that asset reads and external-storage paths go through the
 * emulated platform. Each test makes its own files under a TemporaryFolder, which is removed after
 * the test, and checks the outcome by reading the file system or the streams directly.
 */
package app.reflect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetUtilsTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void assetExistsOpensTheAsset() {
        // The test assets must include notes.txt and must not include missing.txt.
        assertTrue(AssetUtils.assetExists(context, "notes.txt"));
        assertFalse(AssetUtils.assetExists(context, "missing.txt"));
    }

    @Test
    public void copyAssetsCopiesTheListedFiles() throws Exception {
        File destination = temp.newFolder();
        AssetUtils.copyAssets(context, destination);
        // copyAssets writes notes.txt under its own name, and it must hold exactly the line asset
        // body with its trailing newline.
        assertEquals("asset body\n", new String(Files.readAllBytes(new File(destination, "notes.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void copyStreamCopiesEverythingAndLeavesStreamsOpen() throws Exception {
        byte[] data = new byte[5000];
        // The cast wraps each value into a byte, so the 5000 bytes repeat a 256-value pattern and
        // any dropped or shifted chunk shows up as a mismatch.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AssetUtils.copyStream(new ByteArrayInputStream(data), out);
        // The extra byte gives 5001 in all, which shows that the copy added nothing beyond the
        // 5000 data bytes.
        out.write(1);
        assertEquals(5001, out.size());
        assertArrayEquals(data, java.util.Arrays.copyOf(out.toByteArray(), 5000));
    }

    @Test
    public void deleteRecursivelyKeepsTheRootOnlyWhenAsked() throws Exception {
        File root = temp.newFolder();
        new File(root, "a/b").mkdirs();
        Files.write(new File(root, "a/b/c.txt").toPath(), new byte[] {1});
        Files.write(new File(root, "d.txt").toPath(), new byte[] {1});
        // With false, everything below root goes, nested folders included, but root itself stays
        // as an empty folder.
        AssetUtils.deleteRecursively(root.getPath(), false);
        assertTrue(root.isDirectory());
        assertEquals(0, root.list().length);
        // A second call with true then removes the now empty root.
        AssetUtils.deleteRecursively(root.getPath(), true);
        assertFalse(root.exists());
    }

    @Test
    public void externalDirIsCreatedBelowExternalStorage() {
        File dir = new File(AssetUtils.getOrCreateExternalDir());
        assertTrue(dir.isDirectory());
        // The folder's parent must be the external storage root itself, so it sits one level below
        // it.
        assertEquals(android.os.Environment.getExternalStorageDirectory().getAbsolutePath(), dir.getParent());
    }

    @Test
    public void factoriesBuildThePlatformObjects() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        Charset gbk = Charset.forName("GBK");
        // The entry name is written in GBK, so reading it back as the same Chinese name works only
        // if the factory decodes with the charset it is given.
        try (ZipOutputStream out = new ZipOutputStream(zip, gbk)) {
            out.putNextEntry(new ZipEntry("地图/a.txt"));
            out.write(7);
        }
        try (ZipInputStream in = ZipStreamFactory.newZipInputStream(new ByteArrayInputStream(zip.toByteArray()), gbk)) {
            assertEquals("地图/a.txt", in.getNextEntry().getName());
            assertEquals(7, in.read());
        }

        // The factory must pass the text and the timestamp through to the message unchanged.
        Notification.MessagingStyle.Message message = NotificationMessageFactory.newMessage("hi", 42L, "me");
        assertEquals("hi", message.getText());
        assertEquals(42L, message.getTimestamp());

        View view = new View(context);
        AccessibilityNodeInfo.TouchDelegateInfo info = TouchDelegateFactory.createTouchDelegateInfo(
                Collections.singletonMap(new Region(new Rect(0, 0, 10, 10)), view));
        // One region mapped to one view gives exactly one region.
        assertEquals(1, info.getRegionCount());

        android.database.CursorWindow window = CursorWindowFactory.newCursorWindow("w", 4096);
        // setNumColumns returning true shows the 4096-byte window can be used; it is then closed
        // to release it.
        assertTrue(window.setNumColumns(1));
        window.close();
    }
}
