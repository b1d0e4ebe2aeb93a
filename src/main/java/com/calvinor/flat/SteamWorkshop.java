/*
 * Unpacks Steam Workshop content from one file or a directory tree into an output root, choosing a
 * route for each file by its first four bytes read little-endian. VPK directory files are parsed
 * and their entries copied, and ZIP archives are extracted to a temporary folder that is then
 * walked again. With the GARRYSMOD profile, GMA addons, compressed GMAs, saves and dupes are
 * handled. Any other file is kept only if its path maps to a known content folder. Every copied or
 * skipped byte passes through account, which applies the shared expansion budget, stops the work
 * on thread interruption and reports progress. Counters, written paths, checksums and the first
 * GMA header live on the instance, so they carry over between unpack calls.
 */
package com.calvinor.flat;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongConsumer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** 解包对头显有意义的创意工坊内容。 */
final class SteamWorkshop {
    /**
     * Free space, 512 MiB, that write leaves untouched on the target volume, both before it starts
     * and after each chunk.
     */
    private static final long RESERVE = 512L << 20;
    /**
     * Hard ceiling of 100 GiB; limit clamps any requested budget to it.
     */
    private static final long MAX_EXPANDED = 100L << 30;

    private final GameContentProfile profile;
    /**
     * Lower-cased relative paths already written, so that maps/A.bsp and Maps/a.bsp count as a
     * conflict and abort the unpack.
     */
    private final Set<String> written = new HashSet<>();
    private long limit = MAX_EXPANDED;
    /**
     * Counts every file given to write or checked in a kept GMA; the 200,000 cap is applied at
     * each increment.
     */
    private int entries;
    /**
     * Current depth of nested zip calls; it is raised on entry and lowered in finally.
     */
    private int archiveDepth;
    /**
     * Bytes counted by account across the whole run, compared against limit after each chunk.
     */
    private long expanded;
    private boolean addonsOnly;
    private boolean keepPacked;
    /**
     * Number of GMAs kept packed; it supplies N in content_N.gma.
     */
    private int packedArchives;
    private GmaArchive.Info gmaInfo;
    private final List<WorkshopIntegrity.Entry> checksums = new ArrayList<>();
    /**
     * Receives the byte count of each chunk; may be null.
     */
    private final LongConsumer progress;

    public SteamWorkshop() { this(null); }
    public SteamWorkshop(GameContentProfile profile) { this(profile, null); }
    public SteamWorkshop(GameContentProfile profile, LongConsumer progress) {
        this.profile = profile;
        this.progress = progress;
    }

    public SteamWorkshop limit(long maxExpandedBytes) {
        // Clamps to the range 0 to MAX_EXPANDED, so -5 becomes 0 and 200 GiB becomes 100 GiB; zip
        // chains this when it sets up a nested instance.
        limit = Math.max(0, Math.min(maxExpandedBytes, MAX_EXPANDED));
        return this;
    }
    /**
     * When set, unpackEntry sends every file to addon, bypassing the VPK, ZIP and loose-file
     * routes.
     */
    public SteamWorkshop addonsOnly() { addonsOnly = true; return this; }
    /** 将有效 gmod GMA 原样保留为 content_N.gma，而非展开。 */
    public SteamWorkshop keepPacked(boolean keep) { keepPacked = keep; return this; }
    /** 代表是否保留了打包归档而非游戏布局。 */
    public boolean packed() { return packedArchives > 0; }

    public void unpack(File src, File outRoot) throws Exception {
        SteamFiles.mkdir(outRoot);
        // Children are sorted by name so the walk order, and therefore which of two conflicting
        // paths wins, does not change between runs.
        if (src.isDirectory()) {
            File[] children = src.listFiles();
            if (children == null) throw new IOException("无法读取创意工坊内容");
            Arrays.sort(children);
            for (File child : children) unpackEntry(src, child, outRoot);
        } else {
            // A single file is made relative to its parent, so its rel is just its file name.
            unpackEntry(src.getParentFile(), src, outRoot);
        }
        // A run where every file was skipped or mapped to no content path ends here as a failure.
        if (entries == 0) throw new IOException("此创意工坊项目不包含受支持的游戏内容");
    }

    private void unpackEntry(File root, File entry, File output) throws Exception {
        // rel uses forward slashes so the suffix checks, the regex and contentPath behave the same
        // on every platform.
        String rel = root.toPath().relativize(entry.toPath()).toString().replace('\\', '/');
        SteamFiles.inside(root, rel);
        if (entry.isDirectory()) {
            File[] children = entry.listFiles();
            if (children == null) throw new IOException("无法读取创意工坊文件夹");
            Arrays.sort(children);
            for (File child : children) unpackEntry(root, child, output);
            return;
        }
        if (rel.endsWith(".part")) {
            // 跳过未完成下载的临时文件。
            return;
        }
        // For example pak01_000.vpk is skipped; its data is read while pak01_dir.vpk is parsed.
        if (rel.matches("(?i).*_[0-9]{3}\\.vpk")) {
            // 分割 VPK 的数据文件经由其 _dir.vpk 目录读取。
            return;
        }
        int magic = magic(entry);
        if (addonsOnly) {
            addon(entry, rel, output, magic);
        } else if (magic == ModManager.VPK_HEADER_MARKER) {
            vpk(entry, output);
        } else if (magic == 0x04034b50) {
            zip(entry, output);
        } else {
            String known = contentPath(rel, profile);
            // Under GARRYSMOD, a file counts as a compressed GMA if it has the Source LZMA magic,
            // or if its first byte is 0x5d and its path maps to no content folder, or if its name
            // ends in .gma.
            boolean archiveHint = profile == GameContentProfile.GARRYSMOD
                    && (magic == GmaArchive.SOURCE_LZMA_MAGIC || known == null && (magic & 0xff) == 0x5d
                    || rel.toLowerCase(Locale.ROOT).endsWith(".gma"));
            if (profile == GameContentProfile.GARRYSMOD) {
                // The uncompressed GMA, save and dupe checks run first; decompression is tried
                // only when none of them matched.
                if (gmodContent(entry, rel, output, magic)) return;
                if (archiveHint) {
                    compressedGmodContent(entry, output, magic == GmaArchive.SOURCE_LZMA_MAGIC);
                    return;
                }
            }
            if (magic == 0x50534256) { // VBSP 地图
                // A map outside maps/ gets a sanitized name, for example stuff/my map becomes
                // maps/my_map.bsp.
                String name = entry.getName().replaceAll("[^a-zA-Z0-9_.-]", "_");
                if (!rel.startsWith("maps/")) {
                    rel = "maps/" + (name.endsWith(".bsp") ? name : name + ".bsp");
                }
            }
            // Recomputed because rel may have been rewritten above; null means the file is not
            // game content and is silently dropped.
            String installPath = contentPath(rel, profile);
            if (installPath == null) return;
            try (InputStream in = new FileInputStream(entry)) {
                write(output, installPath, in, entry.length(), null);
            }
        }
    }

    public static String contentPath(String rel) throws IOException { return contentPath(rel, null); }

    public static String contentPath(String rel, GameContentProfile profile) throws IOException {
        // Finds the first directory component that matches a known content folder and keeps the
        // path from there, so addon/Models/x.mdl becomes Models/x.mdl, or models/x.mdl under
        // GARRYSMOD, which lower-cases the result.
        rel = SteamFiles.relative(rel);
        String[] parts = rel.split("/");
        Set<String> known = new HashSet<>(Arrays.asList("maps", "models", "materials", "sound",
                "scripts", "resource", "particles", "scenes", "media", "expressions", "shaders",
                "gfx", "fonts"));
        if (profile == GameContentProfile.GARRYSMOD) {
            Collections.addAll(known, "lua", "gamemodes", "data_static", "saves", "dupes");
        }
        // The last component is never tested, so a file that is itself named maps does not count
        // as a folder.
        for (int i = 0; i < parts.length - 1; i++) {
            if (known.contains(parts[i].toLowerCase(Locale.ROOT))) {
                String relative = String.join("/", Arrays.copyOfRange(parts, i, parts.length));
                String lowerContent = relative.toLowerCase(Locale.ROOT);
                // Native binaries throw instead of returning null, which aborts the whole unpack
                // rather than skipping one file.
                if (GmaArchive.nativeBinary(lowerContent))
                    throw new IOException("创意工坊项目需要原生代码，此头显无法加载");
                if (profile == GameContentProfile.GARRYSMOD
                        && GmaArchive.isArchiveName(lowerContent)) {
                    return null;
                }
                return profile == GameContentProfile.GARRYSMOD
                        ? lowerContent : relative;
            }
        }
        // Only a bare top-level .bsp is placed under maps/; a path like foo/bar.bsp with no known
        // folder returns null.
        if (parts.length == 1 && rel.toLowerCase(Locale.ROOT).endsWith(".bsp")) return "maps/" + rel;
        return null;
    }

    /** 返回第一次 GMA 解包得到的包头元数据。 */
    public GmaArchive.Info gmaInfo() { return gmaInfo; }

    /** 返回已写入内容的校验值；非 gmod 配置不记录。 */
    public List<WorkshopIntegrity.Entry> checksums() { return new ArrayList<>(checksums); }

    private void addon(File src, String rel, File output, int magic) throws Exception {
        // A GMA is extracted directly; a compressed one is decoded into a uniquely named temp
        // folder beside the source, bounded by the remaining budget, and extracted only if the
        // result starts with the GMA magic. Other files are ignored.
        if (magic == GmaArchive.MAGIC) {
            gma(src, output);
            return;
        }
        if (magic == GmaArchive.SOURCE_LZMA_MAGIC || (magic & 0xff) == 0x5d) {
            File temp = SteamFiles.inside(src.getParentFile(), ".steam-gma-" + UUID.randomUUID());
            SteamFiles.mkdir(temp);
            try {
                File archive = new File(temp, "content.bin");
                GmaArchive.decompress(src, magic == GmaArchive.SOURCE_LZMA_MAGIC, archive, progress,
                        limit - expanded);
                if (magic(archive) == GmaArchive.MAGIC) gma(archive, output);
            } finally { SteamFiles.deleteTree(temp); }
        }
    }

    private void gma(File src, File output) throws Exception {
        // Packing is used only for archives whose size fits in an int.
        if (keepPacked && src.length() <= Integer.MAX_VALUE) {
            packedGma(src, output);
            return;
        }
        // Files that the policy keeps go through write; skipped ones are drained, so their bytes
        // still count against the budget.
        GmaArchive.Info info = GmaArchive.extract(src, GmaArchive::gmodPolicy,
                new GmaArchive.Writer() {
                    @Override public void write(String name, InputStream in, long size,
                                                 Long crc) throws Exception {
                        SteamWorkshop.this.write(output, name, in, size, crc);
                    }
                    @Override public void skip(InputStream in, long size) throws Exception {
                        drain(in);
                    }
                }, progress);
        // Only the first GMA's header is kept.
        if (gmaInfo == null) gmaInfo = info;
    }

    private void packedGma(File src, File output) throws Exception {
        // Checks every entry by streaming it, counting its bytes and comparing its CRC without
        // writing anything, then moves the archive whole into the output. The budget ends at
        // before + archiveSize, so with 10 MB spent before, 300 MB of entries read and a 120 MB
        // archive, expanded finishes at 130 MB.
        long before = expanded;
        long archiveSize = src.length();
        // Rejects the archive before reading if its own size would not fit the remaining budget.
        if (archiveSize > limit - before) throw new IOException("创意工坊归档过大");
        GmaArchive.Info info = GmaArchive.extract(src, GmaArchive::gmodPolicy,
                new GmaArchive.Writer() {
            private final byte[] buffer = new byte[64 << 10];
            private final CRC32 crc = new CRC32();

            @Override public void write(String path, InputStream in, long size,
                                         Long expected) throws Exception {
                // Uses the same cap and duplicate check as write, so packed entries and loose
                // files share one namespace.
                if (++entries > 200_000
                        || !written.add(path.toLowerCase(Locale.ROOT)))
                    throw new IOException("创意工坊归档文件过多或存在冲突");
                // The writer object is reused for every entry, so the CRC must start fresh each
                // time.
                crc.reset();
                long copied = 0;
                for (int read; (read = in.read(buffer)) != -1; ) {
                    account(read);
                    copied += read;
                    crc.update(buffer, 0, read);
                }
                // A null expected CRC checks the size only.
                if (copied != size || expected != null && crc.getValue() != expected)
                    throw new IOException("创意工坊归档完整性校验失败");
            }

            @Override public void skip(InputStream in, long size) throws Exception {
                for (int read; (read = in.read(buffer)) != -1; ) account(read);
            }
        }, progress);
        // An archive with no kept files is left unmoved and no content_N name is used.
        if (info.keptFiles() == 0) return;
        String name = "content_" + (++packedArchives) + ".gma";
        File target = SteamFiles.inside(output, name);
        // The source itself is moved, which may be a temp content.bin from decompression;
        // Files.move fails if the target already exists.
        Files.move(src.toPath(), target.toPath());
        // Records the size of the whole archive together with the CRC value from its header info.
        checksums.add(new WorkshopIntegrity.Entry(name, archiveSize, info.fileCrc));
        expanded = before + archiveSize;
        if (gmaInfo == null) gmaInfo = info;
    }

    /** 识别此游戏的复制品和存档。 */
    private boolean gmodContent(File src, String rel, File output, int magic)
            throws Exception {
        // One magic marks a save and the other a dupe; any other value returns false so the caller
        // can try other routes.
        if (magic == GmaArchive.MAGIC) { gma(src, output); return true; }
        boolean save = magic == 0x33534d47;
        if (!save && magic != 0x33505544) return false;
        String extension = save ? ".gms" : ".dupe";
        // The file name is lower-cased, sanitized and given the right extension; for a save, My
        // Save.txt becomes my_save.txt and then my_save.gms.
        String safe = new File(rel).getName().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_.-]", "_");
        if (!safe.endsWith(extension))
            safe = safe.replaceAll("\\.[^.]*$", "") + extension;
        try (InputStream in = new FileInputStream(src)) {
            write(output, (save ? "saves/" : "dupes/") + safe, in, src.length(), null);
        }
        return true;
    }

    private void compressedGmodContent(File src, File output, boolean sourceLzma)
            throws Exception {
        // rel is passed as the compressed file's name, so a save or dupe found inside is named
        // after that source.
        File temp = SteamFiles.inside(src.getParentFile(), ".steam-gma-" + UUID.randomUUID());
        SteamFiles.mkdir(temp);
        try {
            File content = new File(temp, "content.bin");
            long decoded = GmaArchive.decompress(src, sourceLzma, content, progress,
                    limit - expanded);
            // When keepPacked is set, the decoded bytes are not added here, because packedGma
            // accounts for the archive size itself.
            if (!keepPacked) expanded += decoded;
            if (expanded > limit) throw new IOException("创意工坊归档过大");
            if (!gmodContent(content, src.getName(), output, magic(content)))
                throw new IOException("创意工坊 内容不是 GMA 附加内容、存档或复制品");
        } finally { SteamFiles.deleteTree(temp); }
    }

    private void zip(File src, File output) throws Exception {
        // Four nested ZIPs throw at the fourth level; the finally block lowers the depth again on
        // any exit.
        if (++archiveDepth > 3) throw new IOException("创意工坊归档嵌套过深");
        File temp = new File(src.getParentFile(), ".steam-zip-" + UUID.randomUUID());
        SteamFiles.mkdir(temp);
        try {
            // Raw entries are first written to temp through a separate instance with no profile,
            // bounded by what is left of this budget. Its bytes are added to this budget afterwards.
            SteamWorkshop nested = new SteamWorkshop(null, progress).limit(limit - expanded);
            try (ZipInputStream in = new ZipInputStream(
                    new BufferedInputStream(new FileInputStream(src)))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    String name = entry.getName();
                    if (entry.isDirectory()) {
                        // Directory entries write nothing, but their names still pass
                        // SteamFiles.relative so a bad path aborts the unpack.
                        SteamFiles.relative(name.replaceAll("/+$", ""));
                        continue;
                    }
                    // getSize returns -1 when the size is unknown, and write then skips its
                    // declared-size checks.
                    nested.write(temp, SteamFiles.relative(name), in,
                            entry.getSize(), null);
                    in.closeEntry();
                }
            }
            // The nested instance has its own written set and entry counter; files later copied
            // out of temp are counted again by account.
            expanded += nested.expanded;
            if (expanded > limit) throw new IOException("创意工坊归档过大");
            File[] children = temp.listFiles();
            if (children == null) throw new IOException("无法读取已解压的创意工坊归档");
            Arrays.sort(children);
            // Extracted files go back through unpackEntry, so VPKs, GMAs and inner ZIPs inside the
            // archive are routed normally.
            for (File child : children) unpackEntry(temp, child, output);
        } finally { archiveDepth--; SteamFiles.deleteTree(temp); }
    }

    private void drain(InputStream in) throws Exception {
        byte[] buffer = new byte[64 * 1024];
        // Skipped data is still read to the end so the budget and progress see it.
        for (int read; (read = in.read(buffer)) != -1; ) account(read);
    }

    private void write(File root, String rel, InputStream in, long declared, Long crc)
            throws Exception {
        // Checks run in this order: count and duplicate, path containment, declared size against
        // the remaining budget, then free space, all before the file is opened.
        if (++entries > 200_000 || !written.add(rel.toLowerCase(Locale.ROOT))) {
            throw new IOException("创意工坊归档文件过多或存在冲突");
        }
        File out = SteamFiles.inside(root, rel);
        SteamFiles.mkdir(out.getParentFile());
        // A declared value of -1 passes this check, leaving account as the only bound.
        if (declared > limit - expanded) throw new IOException("创意工坊归档过大");
        // For example, a 1 GiB entry needs 1.5 GiB usable on the target volume.
        if (declared > 0 && out.getParentFile().getUsableSpace() < declared + RESERVE) {
            throw new IOException("解压创意工坊项目空间不足");
        }
        long copied = 0;
        CRC32 checksum = new CRC32();
        try (FileOutputStream file = new FileOutputStream(out)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = in.read(buffer)) != -1; ) {
                account(read);
                copied += read;
                // Stops as soon as the stream runs past its declared size, rather than after
                // copying all of it.
                if (declared >= 0 && copied > declared) {
                    throw new IOException("创意工坊归档大小不匹配");
                }
                if (out.getParentFile().getUsableSpace() < RESERVE)
                    throw new IOException("创意工坊内容空间不足");
                file.write(buffer, 0, read);
                checksum.update(buffer, 0, read);
            }
            // The file is synced to disk before the size and CRC checks and before its checksum is
            // recorded.
            file.getFD().sync();
        }
        // A short stream fails here, and so does a CRC that does not match the expected value when
        // one was given.
        if ((declared >= 0 && copied != declared) || (crc != null && checksum.getValue() != crc))
            throw new IOException("创意工坊归档完整性校验失败");
        if (profile == GameContentProfile.GARRYSMOD)
            checksums.add(new WorkshopIntegrity.Entry(rel, copied, checksum.getValue()));
    }

    private void account(int count) throws Exception {
        // The interruption check runs first, so cancelling the thread stops the work between
        // chunks with an InterruptedException.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        expanded += count;
        if (expanded > limit) throw new IOException("创意工坊归档过大");
        if (progress != null) progress.accept(count);
    }

    /** 以小端读取文件前四个字节作为魔数；不足四字节时返回 0。 */
    public static int magic(File src) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(src, "r")) {
            // Little-endian means the bytes P K 3 4 read as 0x04034b50; a file shorter than four
            // bytes gives 0, which matches no route and falls through to path handling.
            return src.length() < 4 ? 0 : Integer.reverseBytes(in.readInt());
        }
    }

    private void vpk(File vpkFile, File output) throws Exception {
        // Parses a little-endian VPK directory. Each entry holds a CRC, a preload count, an
        // archive index, an offset, a length and a 0xffff terminator, followed by its preload
        // bytes.
        try (RandomAccessFile vpk = new RandomAccessFile(vpkFile, "r")) {
            if (u32(vpk) != ModManager.VPK_HEADER_MARKER) throw new IOException("无效的 VPK");
            long version = u32(vpk), treeSize = u32(vpk);
            // The directory tree is limited to 64 MiB and must lie inside the file.
            if ((version != 1 && version != 2) || treeSize > 64 << 20)
                throw new IOException("不支持的 VPK 头部");
            // A version 2 header is 28 bytes; the seek skips the fields after the three values
            // read.
            long headerSize = version == 1 ? 12 : 28;
            long treeEnd = headerSize + treeSize;
            if (treeEnd > vpk.length()) throw new IOException("被截断的 VPK 目录");
            vpk.seek(headerSize);
            // 目录树按 扩展名 → 路径 → 文件名 分层，每层以空字符串结束。
            for (String extension; !(extension = string(vpk, treeEnd)).isEmpty(); ) {
                for (String directory; !(directory = string(vpk, treeEnd)).isEmpty(); ) {
                    for (String name; !(name = string(vpk, treeEnd)).isEmpty(); ) {
                        long crc = u32(vpk);
                        int preloadBytes = u16(vpk), archive = u16(vpk);
                        long offset = u32(vpk), length = u32(vpk), suffix = u16(vpk);
                        // The terminator must be 0xffff and the preload bytes must fit before the
                        // end of the tree.
                        if (suffix != 0xffff || vpk.getFilePointer() + preloadBytes > treeEnd)
                            throw new IOException("无效的 VPK 条目");
                        byte[] preload = new byte[preloadBytes];
                        vpk.readFully(preload);
                        // A single space stands for an empty part: directory " ", name readme and
                        // extension txt give readme.txt.
                        String rel = (directory.equals(" ") ? "" : directory + "/") + name
                                + (extension.equals(" ") ? "" : "." + extension);
                        String installPath = contentPath(rel, profile);
                        // The preload was already read, so skipping here still leaves the file
                        // pointer on the next entry.
                        if (installPath == null) continue;
                        long dataOffset = treeEnd + offset;
                        File dataFile = vpkFile;
                        // Index 0x7fff means the data follows the tree in this file, at an offset
                        // counted from treeEnd; any other index names a sibling archive, so
                        // pak01_dir.vpk with index 3 reads pak01_003.vpk.
                        if (archive != 0x7fff) {
                            String sourceName = vpkFile.getName();
                            if (!sourceName.endsWith("_dir.vpk"))
                                throw new IOException("分割 VPK 缺少其目录文件名");
                            // Removes the 8 characters of _dir.vpk to get the base name.
                            String base = sourceName.substring(0, sourceName.length() - 8);
                            dataFile = SteamFiles.inside(vpkFile.getParentFile(),
                                    base + String.format(Locale.ROOT, "_%03d.vpk", archive));
                        } else {
                            offset = dataOffset;
                        }
                        try (RandomAccessFile data = new RandomAccessFile(dataFile, "r")) {
                            // Written as a subtraction so that offset + length cannot overflow.
                            if (offset > data.length() || length > data.length() - offset)
                                throw new IOException("VPK 数据已被截断");
                            data.seek(offset);
                            // The body is the preload followed by the data slice, so the declared
                            // size and the CRC cover both.
                            InputStream body = new SequenceInputStream(
                                    new ByteArrayInputStream(preload), slice(data, length));
                            write(output, installPath, body, preload.length + length, crc);
                        }
                    }
                }
            }
            // After the final empty extension, the pointer must sit exactly at treeEnd.
            if (vpk.getFilePointer() != treeEnd) throw new IOException("无效的 VPK 树边界");
        }
    }

    private static long u32(RandomAccessFile in) throws IOException {
        // Reads an unsigned little-endian 32-bit value into a long, so values above 2^31 stay
        // positive.
        return Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
    }

    private static int u16(RandomAccessFile in) throws IOException {
        // Reads an unsigned little-endian 16-bit value.
        return Short.toUnsignedInt(Short.reverseBytes(in.readShort()));
    }

    private static String string(RandomAccessFile in, long end) throws IOException {
        return string(in, end, 4096);
    }

    /**
     * Reads a NUL-terminated UTF-8 string; running into end or reaching max bytes without a NUL
     * throws, so an empty result comes only from an immediate NUL.
     */
    private static String string(RandomAccessFile in, long end, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (in.getFilePointer() < end && out.size() < max) {
            int value = in.readUnsignedByte();
            if (value == 0) return out.toString(StandardCharsets.UTF_8.name());
            out.write(value);
        }
        throw new IOException("创意工坊归档字符串无效");
    }

    private static InputStream slice(RandomAccessFile in, long length) {
        // Reads at most length bytes from the current position of the shared file; an early end of
        // file throws EOFException, so truncated data fails instead of yielding a short file.
        return new InputStream() {
            long remaining = length;

            @Override public int read() throws IOException {
                if (remaining == 0) return -1;
                int value = in.read();
                if (value < 0) throw new EOFException();
                remaining--;
                return value;
            }

            @Override public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) return 0;
                if (remaining == 0) return -1;
                // The cast is sound because the minimum never exceeds len, which is an int.
                int read = in.read(b, off, (int) Math.min(len, remaining));
                if (read < 0) throw new EOFException();
                remaining -= read;
                return read;
            }
        };
    }
}
