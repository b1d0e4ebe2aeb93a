package com.calvinor.flat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.CRC32;

/** 创意工坊项目解包时记下的每个文件的大小与 CRC-32，安装前据此核对暂存副本。 */
final class WorkshopIntegrity {
    private WorkshopIntegrity() {}

    /**
     * Every recorded file must be present under folder with its size and CRC-32; files that were
     * not recorded are not looked at. A null list checks nothing.
     */
    static void verify(File folder, List<Entry> entries) throws Exception {
        if (entries == null) return;
        byte[] buffer = new byte[64 * 1024];
        for (Entry entry : entries) {
            File file = SteamFiles.inside(folder, entry.path);
            // The size is compared first, so a missing or truncated file is caught without reading
            // it.
            if (!file.isFile() || file.length() != entry.size)
                throw new IOException("创意工坊文件不完整：" + entry.path);
            CRC32 crc = new CRC32();
            try (InputStream input = new FileInputStream(file)) {
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    crc.update(buffer, 0, read);
                }
            }
            if (crc.getValue() != entry.crc32)
                throw new IOException("创意工坊文件校验失败：" + entry.path);
        }
    }

    /** path is relative to the item's folder, as SteamWorkshop wrote it. */
    static final class Entry {
        final String path;
        final long size;
        final long crc32;

        Entry(String path, long size, long crc32) {
            this.path = path;
            this.size = size;
            this.crc32 = crc32;
        }
    }
}
