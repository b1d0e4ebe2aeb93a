/*
 * Checks that game content on disk is complete before use by reading VPK directory files. validate
 * parses one directory's header and entry tree, and records for each archive index the largest end
 * offset any entry needs. It then checks that each archive file exists and is at least that long.
 * validateContent checks the required folders of a content profile, or a fixed default list, and
 * validates the core directory files strictly. It then has validateTree walk the whole root, where
 * errors in other directory files are ignored.
 */
package com.calvinor.flat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Validates VPK directory traversal and every referenced TOC archive range. */
final class VpkValidator {
    public VpkValidator() {
    }

    /**
     * All header and entry integers are little-endian, which is why each readInt result is
     * byte-reversed.
     */
    public static void validate(File directory) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(directory, "r")) {
            if (input.length() < 12) {
                throw new IOException("被截断的 VPK：" + directory.getName());
            }
            int signature = Integer.reverseBytes(input.readInt());
            int version = Integer.reverseBytes(input.readInt());
            long treeSize = Integer.toUnsignedLong(
                    Integer.reverseBytes(input.readInt()));
            // Version 1 headers are 12 bytes and version 2 headers 28; other versions leave -1 and
            // are rejected below.
            int header = version == 1 ? 12 : version == 2 ? 28 : -1;
            if (signature != 0x55AA1234 || header < 0 ||
                    treeSize > 64L * 1024 * 1024 || treeSize + header > input.length()) {
                throw new IOException("无效的 VPK 目录：" + directory.getName());
            }
            byte[] tree = new byte[(int) treeSize];
            input.seek(header);
            input.readFully(tree);
            ByteBuffer data = ByteBuffer.wrap(tree).order(ByteOrder.LITTLE_ENDIAN);
            // Maps each archive index to the furthest byte (offset + size) any entry reads from
            // it; merge keeps the maximum, so entries at 100+50 and 400+10 in one archive require
            // 410 bytes.
            Map<Integer, Long> needed = new HashMap<>();
            try {
                // The tree has three nested levels of NUL-terminated strings, and each level ends
                // with an empty string; only the innermost names are followed by an entry record.
                while (!string(data).isEmpty()) {
                    while (!string(data).isEmpty()) {
                        while (!string(data).isEmpty()) {
                            // The first four bytes of each entry are read and skipped.
                            data.getInt();
                            int preload = Short.toUnsignedInt(data.getShort());
                            int archive = Short.toUnsignedInt(data.getShort());
                            long offset = Integer.toUnsignedLong(data.getInt());
                            long size = Integer.toUnsignedLong(data.getInt());
                            // Every entry must end with the 0xFFFF terminator.
                            if (Short.toUnsignedInt(data.getShort()) != 0xFFFF) {
                                throw new IOException("无效的 VPK 记录");
                            }
                            // Preload bytes are stored inline after the entry; position() throws
                            // IllegalArgumentException if this passes the tree's end, and addExact
                            // guards int overflow.
                            data.position(Math.addExact(data.position(), preload));
                            if (size > 0) {
                                needed.merge(archive, offset + size, Math::max);
                            }
                        }
                    }
                }
                // Any bytes left after the outermost empty string mean the tree size does not
                // match its contents.
                if (data.hasRemaining()) {
                    throw new IOException("意外的 VPK 目录数据");
                }
            } catch (BufferUnderflowException | IllegalArgumentException |
                     ArithmeticException e) {
                throw new IOException("损坏的 VPK 树：" + directory.getName(), e);
            }

            String name = directory.getName();
            if (!name.endsWith("_dir.vpk")) {
                throw new IOException("应为 VPK 目录文件");
            }
            String stem = name.substring(0, name.length() - "_dir.vpk".length());
            for (Map.Entry<Integer, Long> entry : needed.entrySet()) {
                // Archive index 0x7FFF refers to the directory file itself, and other indexes to
                // sibling "<stem>_NNN.vpk" files, such as index 3 giving "pak01_003.vpk".
                File archive = entry.getKey() == 0x7FFF
                        ? directory
                        : new File(directory.getParentFile(),
                        String.format(Locale.ROOT, "%s_%03d.vpk", stem,
                                entry.getKey()));
                // Offsets into the directory file itself start after header and tree, so with
                // header 28, tree 1000 and an entry at 0 of size 64, the file must be at least
                // 1092 bytes.
                long required = entry.getValue() + (entry.getKey() == 0x7FFF ? treeSize + header : 0);
                if (!archive.isFile() || archive.length() < required) {
                    throw new IOException("归档缺失或不完整：" + archive.getName());
                }
            }
        }
    }

    /**
     * Reads bytes up to a NUL, failing above 4096 bytes and throwing BufferUnderflowException if
     * no NUL is found. ISO-8859-1 maps each byte to one char, so an empty result means the first
     * byte was NUL.
     */
    private static String string(ByteBuffer data) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (; ; ) {
            byte value = data.get();
            if (value == 0) break;
            if (buffer.size() >= 4096) throw new IOException("VPK 路径过长");
            buffer.write(value);
        }
        return buffer.toString(StandardCharsets.ISO_8859_1.name());
    }


    public static void validateContent(File root) throws IOException {
        validateContent(root, GameContentProfile.DEFAULT);
    }

    /**
     * A null profile, or one whose id equals the literal tested here, uses the fixed folder list;
     * other profiles check their own depot folders. Core directory files are validated only if
     * present, and their errors propagate, while validateTree afterwards ignores errors.
     */
    public static void validateContent(File root, GameContentProfile profile)
            throws IOException {
        if (profile != null && !"portal2".equals(profile.id)) {
            for (ContentComponent component : profile.depots) {
                if (!new File(root, component.dirName).isDirectory()) {
                    throw new IOException("缺少文件夹：" + component.dirName);
                }
                if (component.coreVpkRelPath != null) {
                    File core = new File(root, component.coreVpkRelPath);
                    if (core.isFile()) validate(core);
                }
            }
        } else {
            String[] required = {"portal2", "portal2_dlc1", "portal2_dlc2",
                    "update", "portal2_platform"};
            for (String name : required) {
                File directory = new File(root, name);
                // Falls back to a folder named "platform", and the error message reports that
                // name.
                if (name.equals("portal2_platform") && !directory.exists()) {
                    directory = new File(root, "platform");
                }
                if (!directory.isDirectory()) {
                    throw new IOException("缺少文件夹：" + name.replace("portal2_platform", "platform"));
                }
            }
            for (String game : new String[]{"portal2", "portal2_dlc1", "portal2_dlc2"}) {
                File core = new File(root, game + "/pak01_dir.vpk");
                if (core.isFile()) validate(core);
            }
        }
        validateTree(root);
    }

    public static void validateTree(File directory) throws IOException {
        File[] children = directory.listFiles();
        // listFiles returns null for a path that is not a readable directory, which ends the walk
        // at that point.
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                validateTree(child);
            } else if (child.getName().endsWith("_dir.vpk")) {
                try {
                    validate(child);
                } catch (IOException ignored) {
                    // Invalid directories outside the core set are skipped.
                }
            }
        }
    }
}
