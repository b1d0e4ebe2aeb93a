/*
 * Builds small GMA addon archives and loose map files in a temporary game tree, then checks which
 * title and map pairs WorkshopMaps.scan reports. The gma helper writes just enough of the archive
 * format for the scanner to read a title and a file table. The expectation is that only top-level
 * .bsp files under maps/ of enabled addons count, whether the addon is an archive or a folder.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkshopMapsTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /** A version 3 GMA holding one byte for each path. */
    static void gma(File file, String title, String... paths) throws IOException {
        // The fixed 4096-byte buffer limits one call to a short title and a few paths; more would
        // overflow the buffer and throw.
        ByteBuffer out = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        // After the GMAD magic and version byte 3 come two 64-bit header fields, both left at
        // zero.
        out.put("GMAD".getBytes(StandardCharsets.US_ASCII)).put((byte) 3).putLong(0).putLong(0);
        // A lone zero byte ends an empty list of required content.
        out.put((byte) 0);
        // Title, description and author follow, each ended by a NUL byte.
        for (String text : new String[] {title, "{}", "author"}) out.put(text.getBytes(StandardCharsets.UTF_8)).put((byte) 0);
        out.putInt(1);
        // Each file entry is a 1-based number, the NUL-terminated path, a 64-bit size of 1 and a
        // CRC of 0.
        for (int i = 0; i < paths.length; i++)
            out.putInt(i + 1).put(paths[i].getBytes(StandardCharsets.UTF_8)).put((byte) 0).putLong(1).putInt(0);
        // A file number of zero ends the table.
        out.putInt(0);
        // One data byte per path matches the size of 1 declared for each entry.
        for (String ignored : paths) out.put((byte) 7);
        file.getParentFile().mkdirs();
        // Only the written prefix of the buffer is saved, not all 4096 bytes.
        Files.write(file.toPath(), java.util.Arrays.copyOf(out.array(), out.position()));
    }

    @Test
    public void listsTheMapsOfEnabledAddonsOnly() throws IOException {
        File content = temp.newFolder("content"), user = temp.newFolder("user");
        File addons = new File(content, "garrysmod/addons");
        gma(new File(addons, "city.gma"), "Big City", "maps/gm_bigcity.bsp", "materials/a.vmt");
        gma(new File(addons, "12345/content_1.gma"), "Islands", "maps/gm_islands.bsp", "maps/sub/deep.bsp",
            "maps/gm_islands.nav");
        // A loose folder under addons is expected to count as an addon titled by its folder name,
        // as is the folder under the user addons tree.
        GameFolderTest.write(new File(addons, "extracted/maps/gm_extracted.bsp"));
        // broken.gma, the nested deep.bsp, the .nav file and the addon in addons_disabled must all
        // stay out of the result, and broken.gma must not stop the scan.
        GameFolderTest.write(new File(addons, "broken.gma"));
        gma(new File(content, "garrysmod/addons_disabled/off.gma"), "Off", "maps/gm_off.bsp");
        GameFolderTest.write(new File(user, "addons/mine/maps/gm_mine.bsp"));

        List<String> found = new ArrayList<>();
        for (WorkshopMaps.Entry entry : WorkshopMaps.scan(content, user, GameContentProfile.GARRYSMOD))
            found.add(entry.title + ":" + entry.map);
        assertEquals("[Big City:gm_bigcity, extracted:gm_extracted, Islands:gm_islands, mine:gm_mine]",
            found.toString());
    }
}
