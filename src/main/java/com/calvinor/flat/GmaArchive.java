/*
 * Reads GMA addon archives stored raw or wrapped in one of two LZMA framings, and unpacks their
 * files. format sniffs the leading bytes. openArchive and openLzma yield a decoded stream, and
 * decompress writes that stream to a file so that parse can read the header and file table with
 * random access. extract checks the archive CRC, then walks the entries in table order over
 * consecutive slices of one shared file pointer and hands each to a Writer. The Writer writes the
 * paths a PathPolicy kept and drains the ones it mapped to null. readHeader and readIndex read the
 * same layout sequentially through IndexInput, which caps how far they may read.
 */
package com.calvinor.flat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongConsumer;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tukaani.xz.LZMAInputStream;

final class GmaArchive {
  /**
   * Both magics are compared with the first four bytes read little-endian, via
   * Integer.reverseBytes.
   */
  static final int MAGIC = 0x44414d47;
  static final int SOURCE_LZMA_MAGIC = 0x414d5a4c;
  /**
   * LZMAInputStream.getMemoryUsage reports KiB, so this caps decoder memory at 128 MiB.
   */
  static final int MAX_DICTIONARY_KIB = 128 * 1024;
  /**
   * 100 GiB. Caps both the running total of entry sizes and any decoded size.
   */
  static final long MAX_TOTAL = 100L << 30;
  /**
   * Caps the entries in one file table and the files one directoryWriter accepts.
   */
  static final int MAX_FILES = 200_000;
  /**
   * Bytes IndexInput lets readHeader consume, so a header string missing its terminator fails
   * after 256 KiB.
   */
  static final int HEADER_READ_LIMIT = 256 * 1024;
  /**
   * Free space (512 MiB) that must remain beyond the bytes about to be written.
   */
  private static final long RESERVE = 512L << 20;
  private static final String[] WHITELIST = {
      "lua/*.lua", "scenes/*.vcd", "particles/*.pcf", "resource/fonts/*.ttf",
      "scripts/vehicles/*.txt", "resource/localization/*/*.properties", "maps/*.bsp",
      "maps/*.lmp", "maps/*.nav", "maps/*.ain", "maps/thumb/*.png",
      "sound/*.wav", "sound/*.mp3", "sound/*.ogg", "materials/*.vmt", "materials/*.vtf",
      "materials/*.png", "materials/*.jpg", "materials/*.jpeg", "materials/colorcorrection/*.raw",
      "models/*.mdl", "models/*.phy", "models/*.ani", "models/*.vvd", "models/*.vtx",
      "!models/*.sw.vtx", "!models/*.360.vtx", "!models/*.xbox.vtx",
      "gamemodes/*/*.txt", "!gamemodes/*/*/*.txt", "gamemodes/*/*.fgd", "!gamemodes/*/*/*.fgd",
      "gamemodes/*/logo.png", "gamemodes/*/icon24.png", "gamemodes/*/gamemode/*.lua",
      "gamemodes/*/entities/effects/*.lua", "gamemodes/*/entities/weapons/*.lua",
      "gamemodes/*/entities/entities/*.lua", "gamemodes/*/backgrounds/*.png",
      "gamemodes/*/backgrounds/*.jpg", "gamemodes/*/backgrounds/*.jpeg",
      "gamemodes/*/content/models/*.mdl", "gamemodes/*/content/models/*.phy",
      "gamemodes/*/content/models/*.ani", "gamemodes/*/content/models/*.vvd",
      "gamemodes/*/content/models/*.vtx", "!gamemodes/*/content/models/*.sw.vtx",
      "!gamemodes/*/content/models/*.360.vtx", "!gamemodes/*/content/models/*.xbox.vtx",
      "gamemodes/*/content/materials/*.vmt", "gamemodes/*/content/materials/*.vtf",
      "gamemodes/*/content/materials/*.png", "gamemodes/*/content/materials/*.jpg",
      "gamemodes/*/content/materials/*.jpeg", "gamemodes/*/content/materials/colorcorrection/*.raw",
      "gamemodes/*/content/scenes/*.vcd", "gamemodes/*/content/particles/*.pcf",
      "gamemodes/*/content/resource/fonts/*.ttf", "gamemodes/*/content/scripts/vehicles/*.txt",
      "gamemodes/*/content/resource/localization/*/*.properties", "gamemodes/*/content/maps/*.bsp",
      "gamemodes/*/content/maps/*.nav", "gamemodes/*/content/maps/*.ain",
      "gamemodes/*/content/maps/thumb/*.png", "gamemodes/*/content/sound/*.wav",
      "gamemodes/*/content/sound/*.mp3", "gamemodes/*/content/sound/*.ogg",
      "data_static/*.txt", "data_static/*.dat", "data_static/*.json", "data_static/*.xml",
      "data_static/*.csv", "shaders/fxc/*.vcs"
  };

  private GmaArchive() {
  }

  public static boolean isArchiveName(String name) {
    String lower = name.toLowerCase(Locale.ROOT);
    // Case-insensitive suffix test.
    return lower.endsWith(".gma") || lower.endsWith(".gm") || lower.endsWith(".bin");
  }

  /**
   * Drops only a recognised extension, so "Pack.GMA" gives "Pack" while "pack.zip" is returned
   * unchanged.
   */
  public static String archiveStem(String name) {
    if (!isArchiveName(name)) return name;
    return name.substring(0, name.lastIndexOf('.'));
  }

  /**
   * Anything that is not a regular file of at least four bytes is UNKNOWN.
   */
  public static Format format(File file) throws IOException {
    if (!file.isFile() || file.length() < 4) return Format.UNKNOWN;
    try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
      // After the byte swap, the low byte of magic is the file's first byte.
      int magic = Integer.reverseBytes(input.readInt());
      switch (magic) {
        case MAGIC:
          return Format.RAW;
        case SOURCE_LZMA_MAGIC:
          return Format.SOURCE_LZMA;
        default:
          // A bare LZMA stream starts with its properties byte, usually 0x5d.
          return ((magic & 0xff) == 0x5d && file.length() >= 17)
              ? Format.LZMA_ALONE : Format.UNKNOWN;
      }
    }
  }

  /**
   * Reads from the current file pointer, so the caller must be at offset 0. The layout is: magic,
   * version byte, 8-byte id, 8-byte timestamp, for version 2 and up a list of NUL-terminated
   * required items ended by an empty one, title, description, author, a 4-byte addon version, then
   * (number, name, 8-byte size, crc) records ended by number 0, the data, and an optional 4-byte
   * CRC.
   */
  public static Info parse(RandomAccessFile input, PathPolicy policy) throws IOException {
    long size = input.length();
    // The size checks here and the end bound passed to string keep the string reads inside the
    // file.
    if (size < 5 || u32(input) != MAGIC) throw new IOException("无效的 GMA 插件");
    Info info = new Info();
    info.version = input.readUnsignedByte();
    if (info.version < 1 || info.version > 3) throw new IOException("不支持的 GMA 版本");
    info.steamId = Long.reverseBytes(input.readLong());
    info.timestamp = Long.reverseBytes(input.readLong());
    // count is bumped after each add, so the 1025th item is the first rejected.
    if (info.version > 1) for (int count = 0; ; ) {
      String item = string(input, size, 4096);
      if (item.isEmpty()) break;
      info.required.add(item);
      if (++count > 1024) throw new IOException("GMA 必需内容列表无效");
    }
    info.title = string(input, size, 64 * 1024);
    info.rawDescription = string(input, size, 64 * 1024);
    info.author = string(input, size, 64 * 1024);
    info.addonVersion = Integer.reverseBytes(input.readInt());
    parseDescription(info);
    // Running sum of entry sizes, so each entry's data starts at dataStart plus its offset.
    long offset = 0;
    for (;;) {
      long number = u32(input);
      if (number == 0) break;
      // Also fails once the table reaches past 64 MiB into the file.
      if (info.entries.size() >= MAX_FILES || input.getFilePointer() > 64L * 1024 * 1024)
        throw new IOException("GMA 文件表过大");
      String raw = string(input, size, 4096);
      // A null mapping marks the entry to be skipped. An exception from the policy aborts the
      // whole parse; gmodPolicy does this for native binaries.
      String mapped = policy.map(raw);
      long entrySize = Long.reverseBytes(input.readLong());
      long crc = u32(input);
      // Comparing against MAX_TOTAL - offset avoids overflow. With 99 GiB already counted, a 2 GiB
      // entry exceeds the remaining 1 GiB and is rejected.
      if (entrySize < 0 || entrySize > MAX_TOTAL - offset) throw new IOException("GMA 文件大小无效");
      Entry entry = new Entry((int) number, raw, mapped, entrySize, crc);
      entry.offset = offset;
      offset += entrySize;
      info.entries.add(entry);
    }
    info.dataStart = input.getFilePointer();
    info.dataLength = offset;
    // Written as a subtraction so a huge offset cannot overflow.
    if (offset > size - info.dataStart) throw new IOException("GMA 数据已被截断");
    long remaining = size - info.dataStart - offset;
    // Only an optional 4-byte CRC may follow the data. For example, size 1000, dataStart 200 and
    // offset 796 leave 4, so a CRC is read at 996.
    if (remaining != 0 && remaining != 4) throw new IOException("GMA 数据边界无效");
    if (remaining == 4) {
      input.seek(info.dataStart + offset);
      // storedCrc keeps its -1 default when no CRC trails the data.
      info.storedCrc = u32(input);
    }
    return info;
  }

  /**
   * The description stays raw unless it is a JSON object. In that case description, a lowercased
   * type and tags are taken from it. Tags are trimmed, lowercased, stripped of empties and
   * duplicates, and read from the first 32 array slots only. Unparsable JSON keeps the raw text.
   */
  private static void parseDescription(Info info) {
    info.description = info.rawDescription;
    String trimmed = info.rawDescription.trim();
    if (!trimmed.startsWith("{")) return;
    try {
      JSONObject object = new JSONObject(trimmed);
      info.description = object.optString("description", "");
      info.type = object.optString("type", "").toLowerCase(Locale.ROOT);
      JSONArray tags = object.optJSONArray("tags");
      if (tags != null) for (int i = 0; i < tags.length() && i < 32; i++) {
        String tag = tags.optString(i, "").trim().toLowerCase(Locale.ROOT);
        if (!tag.isEmpty() && !info.tags.contains(tag)) info.tags.add(tag);
      }
    } catch (JSONException ignored) {
      info.description = info.rawDescription;
    }
  }

  public static void verifyArchiveCrc(RandomAccessFile input, Info info) throws IOException, InterruptedException {
    verifyArchiveCrc(input, info, null);
  }

  /**
   * The CRC covers everything from offset 0 to the end of the data (computedCrc) and then also the
   * 0 or 4 tail bytes (fileCrc). A stored CRC of zero or none skips the check. On a mismatch it
   * fails only if some non-empty entry has no per-entry CRC; otherwise it returns with crcVerified
   * false and leaves checking to the Writer. The file pointer ends at the end of the file.
   */
  public static void verifyArchiveCrc(RandomAccessFile input, Info info, LongConsumer progress) throws IOException, InterruptedException {
    CRC32 crc = new CRC32();
    input.seek(0);
    InputStream data = slice(input, info.dataStart + info.dataLength);
    byte[] buffer = new byte[64 * 1024];
    int count;
    while ((count = data.read(buffer)) != -1) {
      // Polled once per 64 KiB chunk, which lets a long check be cancelled.
      if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
      crc.update(buffer, 0, count);
      if (progress != null) progress.accept(count);
    }
    info.computedCrc = crc.getValue();
    // parse restricted this length to 0 or 4.
    byte[] tail = new byte[(int) (input.length() - info.dataStart - info.dataLength)];
    input.readFully(tail);
    crc.update(tail);
    info.fileCrc = crc.getValue();
    if (info.storedCrc <= 0) return;
    if (info.computedCrc == info.storedCrc) {
      info.crcVerified = true;
      return;
    }
    for (Entry entry : info.entries) if (entry.size > 0 && entry.crc == 0) {
      throw new IOException("GMA 归档完整性校验失败");
    }
  }

  public static Info readInfo(File file) throws IOException {
    try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
      // Mapped paths are whatever SteamFiles.relative returns; nothing is filtered.
      return parse(input, SteamFiles::relative);
    }
  }

  /**
   * Reads just the header fields of a raw archive; the file table is left unread.
   */
  public static Info readHeader(File file) throws IOException {
    try (IndexInput input = new IndexInput(new BufferedInputStream(new FileInputStream(file)))) {
      return readHeader(input);
    }
  }

  /**
   * Decodes any supported format but stops after the header, and closes the decoder.
   */
  public static Info readHeaderAny(File file) throws IOException {
    try (DecodedArchive decoded = openArchive(file)) {
      return readHeader(new IndexInput(decoded.input));
    }
  }

  /**
   * Sequential twin of parse's header section. It fills no entries and leaves dataStart at zero.
   * The stream must be positioned at the archive start.
   */
  private static Info readHeader(IndexInput index) throws IOException {
    index.limit = HEADER_READ_LIMIT;
    DataInputStream input = new DataInputStream(index);
    if (Integer.reverseBytes(input.readInt()) != MAGIC) throw new IOException("不是 GMA 插件");
    Info info = new Info();
    info.version = input.readUnsignedByte();
    if (info.version < 1 || info.version > 3) throw new IOException("不支持的 GMA 版本");
    info.steamId = Long.reverseBytes(input.readLong());
    info.timestamp = Long.reverseBytes(input.readLong());
    if (info.version > 1) for (;;) {
      String item = indexString(input, 4096);
      if (item.isEmpty()) break;
      info.required.add(item);
      if (info.required.size() > 1024) throw new IOException("GMA 必需内容列表无效");
    }
    info.title = indexString(input, 64 * 1024);
    info.rawDescription = indexString(input, 64 * 1024);
    info.author = indexString(input, 64 * 1024);
    info.addonVersion = Integer.reverseBytes(input.readInt());
    parseDescription(info);
    return info;
  }

  /**
   * Raw files take the random-access parse. Others are decoded and read only to the end of the
   * file table; the table's entries keep SteamFiles.relative names as both archivePath and path,
   * so no policy filters them.
   */
  public static Info readIndex(File file) throws IOException {
    if (format(file) == Format.RAW) return readInfo(file);
    try (DecodedArchive decoded = openArchive(file)) {
      IndexInput index = new IndexInput(decoded.input);
      Info info = readHeader(index);
      // IndexInput.position carries over from the header read, so 64 MiB counts from the stream
      // start.
      index.limit = 64L * 1024 * 1024;
      DataInputStream input = new DataInputStream(index);
      long offset = 0;
      for (;;) {
        long number = Integer.toUnsignedLong(Integer.reverseBytes(input.readInt()));
        if (number == 0) break;
        if (info.entries.size() >= MAX_FILES) throw new IOException("GMA 文件表过大");
        String raw = SteamFiles.relative(indexString(input, 4096));
        long entrySize = Long.reverseBytes(input.readLong());
        long entryCrc = Integer.toUnsignedLong(Integer.reverseBytes(input.readInt()));
        if (entrySize < 0 || entrySize > MAX_TOTAL - offset) throw new IOException("GMA 文件大小无效");
        Entry entry = new Entry((int) number, raw, raw, entrySize, entryCrc);
        entry.offset = offset;
        offset += entrySize;
        info.entries.add(entry);
      }
      // An offset in the decoded stream, not in the compressed file.
      info.dataStart = index.position;
      info.dataLength = offset;
      // A bare LZMA stream may declare size -1, which makes the trailing-byte check impossible.
      if (decoded.size >= 0) {
        long trailing = decoded.size - info.dataStart - offset;
        if (trailing < 0) throw new IOException("GMA 数据已被截断");
        if (trailing != 0 && trailing != 4) throw new IOException("GMA 数据边界无效");
      }
      return info;
    }
  }

  private static String indexString(DataInputStream input, int limit) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // Loops limit + 1 times, so a string may hold limit bytes before its NUL. Running out of
    // stream raises EOFException.
    for (int i = 0; i <= limit; i++) {
      int value = input.readUnsignedByte();
      if (value == 0) return output.toString(StandardCharsets.UTF_8.name());
      output.write(value);
    }
    throw new IOException("创意工坊归档字符串无效");
  }

  /**
   * A non-raw archive is decoded into a randomly named temp file, parsed, and then deleted in
   * finally, even on failure. dataStart in the result refers to the decoded layout.
   */
  public static Info readInfoAny(File file, File tempDir) throws Exception {
    Format format = format(file);
    if (format == Format.RAW) return readInfo(file);
    if (format == Format.UNKNOWN) throw new IOException("不是 GMA 插件");
    File temp = SteamFiles.inside(tempDir, ".gma-info-" + UUID.randomUUID());
    try {
      decompress(file, format == Format.SOURCE_LZMA, temp);
      return readInfo(temp);
    } finally {
      Files.deleteQuietly(temp);
    }
  }

  public static Info extract(File file, PathPolicy policy, Writer writer) throws Exception {
    return extract(file, policy, writer, null);
  }

  /**
   * The slices share the file's pointer, so the Writer must drain each stream to its end or the
   * next entry starts mid-data. A per-entry CRC of 0 is passed as null, which turns that entry's
   * check off.
   */
  public static Info extract(File file, PathPolicy policy, Writer writer, LongConsumer progress) throws Exception {
    try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
      Info info = parse(input, policy);
      verifyArchiveCrc(input, info, progress);
      input.seek(info.dataStart);
      for (Entry entry : info.entries) {
        InputStream stream = slice(input, entry.size);
        if (entry.path == null) writer.skip(stream, entry.size);
        else writer.write(entry.path, stream, entry.size, entry.crc == 0 ? null : entry.crc);
      }
      return info;
    }
  }

  /**
   * Non-raw input is decoded to a temp file next to the source, or inside target when the source
   * has no parent, and is deleted afterwards.
   */
  public static Info extract(File file, File target, PathPolicy policy) throws Exception {
    Format format = format(file);
    if (format == Format.UNKNOWN) throw new IOException("不是 GMA 插件");
    SteamFiles.mkdir(target);
    if (format == Format.RAW) return extract(file, policy, directoryWriter(target));
    File raw = SteamFiles.inside(file.getParentFile() == null ? target : file.getParentFile(),
        ".steam-gma-" + UUID.randomUUID());
    try {
      decompress(file, format == Format.SOURCE_LZMA, raw);
      return extract(raw, policy, directoryWriter(target));
    } finally {
      Files.deleteQuietly(raw);
    }
  }

  public static boolean whitelisted(String path) {
    boolean allowed = false;
    for (String rule : WHITELIST) {
      if (rule.startsWith("!")) {
        if (wildcard(rule, 1, path)) return false;
      } else if (!allowed && wildcard(rule, 0, path)) {
        allowed = true;
      }
    }
    return allowed;
  }

  // Glob match supporting '*' and '?', reading the rule from rulePos on.
  private static boolean wildcard(String rule, int rulePos, String path) {
    int textPos = 0;
    int star = -1;
    int restart = 0;
    // The path must be consumed entirely. Leftover rule characters are settled after the loop.
    while (textPos < path.length()) {
      if (rulePos < rule.length() && rule.charAt(rulePos) == '*') {
        star = rulePos;
        restart = textPos;
        rulePos++;
      } else if (rulePos < rule.length() && (rule.charAt(rulePos) == '?' || rule.charAt(rulePos) == path.charAt(textPos))) {
        rulePos++;
        textPos++;
      } else if (star >= 0) {
        rulePos = star + 1;
        restart++;
        textPos = restart;
      } else {
        return false;
      }
    }
    while (rulePos < rule.length() && rule.charAt(rulePos) == '*') rulePos++;
    return rulePos == rule.length();
  }

  public static boolean nativeBinary(String path) {
    // Case-sensitive suffix test; gmodPolicy lowercases first.
    return path.endsWith(".dll") || path.endsWith(".exe") || path.endsWith(".so") || path.endsWith(".dylib");
  }

  /**
   * Any native binary rejects the whole archive. Otherwise the lowercased relative path is kept
   * when whitelisted, and null tells extract to skip it.
   */
  public static String gmodPolicy(String raw) throws IOException {
    String path = SteamFiles.relative(raw).toLowerCase(Locale.ROOT);
    if (nativeBinary(path)) {
      throw new IOException("创意工坊项目需要原生代码，此头显无法加载");
    }
    return whitelisted(path) ? path : null;
  }

  public static Info extractAddon(File file, File target) throws Exception {
    return extract(file, target, GmaArchive::gmodPolicy);
  }

  /**
   * Holds per-extraction state, so use one writer per target. Lowercased names are tracked, so two
   * entries differing only in case collide and abort the extraction.
   */
  public static Writer directoryWriter(File target) {
    return new Writer() {
      private final Set<String> written = new HashSet<>();

      @Override
      public void write(String path, InputStream input, long size, Long expectedCrc) throws Exception {
        if (written.size() >= MAX_FILES || !written.add(path.toLowerCase(Locale.ROOT))) {
          throw new IOException("GMA 插件文件过多或存在冲突");
        }
        File output = SteamFiles.inside(target, path);
        SteamFiles.mkdir(output.getParentFile());
        // An entry needs RESERVE plus its size free; a 1 GiB entry needs 1.5 GiB.
        if (size > 0 && output.getParentFile().getUsableSpace() < RESERVE + size) {
          throw new IOException("解压插件空间不足");
        }
        CRC32 crc = new CRC32();
        // copy refuses extra bytes and the slice throws on a truncated file, so the count check
        // catches short data and the CRC catches altered data.
        if (GmaArchive.copy(input, output, crc, size) != size || (expectedCrc != null && crc.getValue() != expectedCrc)) {
          throw new IOException("GMA 条目完整性校验失败：" + path);
        }
      }

      @Override
      public void skip(InputStream input, long size) throws Exception {
        byte[] buffer = new byte[64 * 1024];
        while (input.read(buffer) != -1) if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedException();
        }
      }
    };
  }

  private static long copy(InputStream input, File output, CRC32 crc, long maxBytes) throws Exception {
    return copy(input, output, crc, maxBytes, null);
  }

  private static long copy(InputStream input, File output, CRC32 crc, long maxBytes, LongConsumer progress)
      throws Exception {
    return copy(input, output, crc, maxBytes, progress, "GMA 条目大小不匹配");
  }

  /**
   * Creates or truncates output and streams input into it. A negative maxBytes means unbounded;
   * otherwise it throws with oversizeMessage before writing the chunk that crosses the limit. It
   * fsyncs before returning the count, which callers compare with the size they expect.
   */
  private static long copy(InputStream input, File output, CRC32 crc, long maxBytes,
                           LongConsumer progress, String oversizeMessage) throws Exception {
    try (FileOutputStream out = new FileOutputStream(output)) {
      byte[] buffer = new byte[64 * 1024];
      long copied = 0;
      int count;
      while ((count = input.read(buffer)) != -1) {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        copied += count;
        if (maxBytes >= 0 && copied > maxBytes) throw new IOException(oversizeMessage);
        out.write(buffer, 0, count);
        if (crc != null) crc.update(buffer, 0, count);
        if (progress != null) progress.accept(count);
      }
      out.getFD().sync();
      return copied;
    }
  }

  /**
   * The caller owns and must close the result. For a raw archive the size is the file length.
   */
  private static DecodedArchive openArchive(File file) throws IOException {
    Format format = format(file);
    if (format == Format.RAW) {
      return new DecodedArchive(new BufferedInputStream(new FileInputStream(file)), file.length());
    }
    if (format == Format.UNKNOWN) throw new IOException("不是 GMA 插件");
    return openLzma(file, format == Format.SOURCE_LZMA);
  }

  /**
   * The source framing is a 17-byte header: magic, decoded size, compressed size (which must equal
   * the payload length), props byte and dictionary size. The bare framing is a 13-byte header:
   * props, dictionary and an 8-byte decoded size where -1 means unknown.
   */
  private static DecodedArchive openLzma(File file, boolean source) throws IOException {
    final long size;
    final int props;
    final long dictionary;
    long expected;
    int headerLength;
    try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
      if (source) {
        if (file.length() < 17) throw new EOFException();
        input.seek(4);
        expected = u32(input);
        size = u32(input);
        props = input.readByte();
        dictionary = u32(input);
        if (size != file.length() - 17) throw new IOException("不支持的压缩 GMA 头部");
        headerLength = 17;
      } else {
        if (file.length() < 13) throw new EOFException();
        props = input.readByte();
        dictionary = u32(input);
        expected = Long.reverseBytes(input.readLong());
        if (expected < -1 || expected > MAX_TOTAL) throw new IOException("无效的压缩 GMA 大小");
        headerLength = 13;
      }
    }
    // A props byte of 225 or above is not a valid LZMA lc/lp/pb encoding. The dictionary must also
    // fit an int, and decoder memory must stay under MAX_DICTIONARY_KIB.
    if ((props & 0xff) >= 225 || dictionary > Integer.MAX_VALUE
        || LZMAInputStream.getMemoryUsage((int) dictionary, (byte) props) > MAX_DICTIONARY_KIB) {
      throw new IOException("不支持的压缩 GMA 头部");
    }
    // With a known size the dictionary is shrunk to it, but never below 4096: an 8 MiB dictionary
    // with 100 KiB expected gives 100 KiB, and 1 KiB expected gives 4096. An unknown size uses the
    // full dictionary.
    int bufferSize = expected >= 0
        ? (int) Math.max(4096, Math.min(dictionary, expected))
        : (int) dictionary;
    BufferedInputStream raw = new BufferedInputStream(new FileInputStream(file));
    try {
      // skip may advance less than asked, so it loops; no progress is treated as end of file.
      for (long skipped = 0; skipped < headerLength; ) {
        long step = raw.skip(headerLength - skipped);
        if (step <= 0) throw new EOFException();
        skipped += step;
      }
      LZMAInputStream decoder = new LZMAInputStream(raw, expected, (byte) props, bufferSize);
      decoder.enableRelaxedEndCondition();
      return new DecodedArchive(new BufferedInputStream(decoder), expected);
    } catch (IOException | RuntimeException error) {
      // Closes the file on failure; on success DecodedArchive takes ownership.
      raw.close();
      throw error;
    }
  }

  public static long decompress(File source, boolean oldFormat, File target) throws Exception {
    return decompress(source, oldFormat, target, null);
  }

  public static long decompress(File source, boolean oldFormat, File target, LongConsumer progress) throws Exception {
    return decompress(source, oldFormat, target, progress, MAX_TOTAL);
  }

  public static long decompress(File source, boolean oldFormat, File target, LongConsumer progress,
                                long declaredLimit) throws Exception {
    // Clamped to the range 0 to MAX_TOTAL.
    long limit = Math.max(0, Math.min(declaredLimit, MAX_TOTAL));
    try (DecodedArchive decoded = openLzma(source, oldFormat)) {
      if (decoded.size > limit) throw new IOException("创意工坊归档过大");
      SteamFiles.mkdir(target.getParentFile());
      File parent = target.getParentFile();
      // An unknown size (-1) counts as 0 here; the callback below keeps checking space during the
      // write.
      if (parent.getUsableSpace() < Math.max(0, decoded.size) + RESERVE) {
        throw new IOException("解压插件空间不足");
      }
      // A one-slot array so the lambda can update the count.
      long[] unchecked = new long[]{0};
      long copied;
      try {
        // Without a declared size, re-check free space every 64 MiB written.
        LongConsumer accounted = decoded.size >= 0 ? progress : n -> {
          unchecked[0] += n;
          if (unchecked[0] >= (64 << 20)) {
            unchecked[0] = 0;
            if (parent.getUsableSpace() < RESERVE) {
              throw new UncheckedIOException(new IOException("解压插件空间不足"));
            }
          }
          if (progress != null) progress.accept(n);
        };
        // A known size caps the copy at that size; otherwise the clamped limit applies. Each case
        // has its own message.
        copied = copy(decoded.input, target, null, decoded.size >= 0 ? decoded.size : limit,
            accounted, decoded.size >= 0 ? "压缩的 GMA 超过其头部长度" : "创意工坊归档过大");
      } catch (UncheckedIOException error) {
        // Unwraps the space failure thrown from inside the LongConsumer.
        throw error.getCause();
      }
      // Short output is an error only when the header declared a size.
      if (decoded.size >= 0 && copied != decoded.size) {
        throw new IOException("压缩的 GMA 已被截断");
      }
      return copied;
    }
  }

  /**
   * Reads four bytes little-endian as unsigned: 01 00 00 80 gives 2147483649.
   */
  public static long u32(RandomAccessFile input) throws IOException {
    return Integer.toUnsignedLong(Integer.reverseBytes(input.readInt()));
  }

  /**
   * Fails on reaching end without a NUL, or on reaching max bytes; a string may hold at most max -
   * 1 bytes before its terminator.
   */
  public static String string(RandomAccessFile input, long end, int max) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    while (input.getFilePointer() < end && bytes.size() < max) {
      int value = input.readUnsignedByte();
      if (value == 0) return bytes.toString(StandardCharsets.UTF_8.name());
      bytes.write(value);
    }
    throw new IOException("创意工坊归档字符串无效");
  }

  /**
   * Reads the next length bytes at the file's current pointer and advances it. A premature end of
   * file raises EOFException instead of returning -1, so truncated data cannot pass as a short
   * entry.
   */
  public static InputStream slice(RandomAccessFile input, long length) {
    return new InputStream() {
      private long left = length;

      @Override
      public int read() throws IOException {
        if (left == 0) return -1;
        int value = input.read();
        if (value < 0) throw new EOFException();
        left--;
        return value;
      }

      @Override
      public int read(byte[] buffer, int from, int amount) throws IOException {
        if (amount == 0) return 0;
        if (left == 0) return -1;
        // Never asks for more than left, so reads stop at the slice end.
        int count = input.read(buffer, from, (int) Math.min(amount, left));
        if (count < 0) throw new EOFException();
        left -= count;
        return count;
      }
    };
  }

  /**
   * SOURCE_LZMA is the 17-byte framing openLzma parses; LZMA_ALONE is the bare 13-byte one.
   */
  public enum Format {RAW, LZMA_ALONE, SOURCE_LZMA, UNKNOWN}

  /**
   * Returning null skips an entry; throwing aborts the parse.
   */
  public interface PathPolicy {
    String map(String raw) throws IOException;
  }

  /**
   * Both methods must read their stream to its end, since entries are consecutive slices.
   */
  public interface Writer {
    void write(String path, InputStream input, long size, Long expectedCrc) throws Exception;
    void skip(InputStream input, long size) throws Exception;
  }

  // Input stream that counts bytes read and refuses to go past a limit.
  public static final class IndexInput extends FilterInputStream {
    /**
     * Never reset, so limit is measured from the start of the stream.
     */
    long position;
    long limit = HEADER_READ_LIMIT;

    public IndexInput(InputStream input) {
      super(input);
    }

    @Override
    public int read() throws IOException {
      // Throws instead of returning -1, so an oversized header fails rather than looking like end
      // of stream.
      if (position >= limit) throw new IOException("GMA 头部或文件表过大");
      int value = in.read();
      if (value != -1) position++;
      return value;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
      if (length == 0) return 0;
      if (position >= limit) throw new IOException("GMA 头部或文件表过大");
      // Clamps the request so position never passes limit.
      int count = in.read(buffer, offset, (int) Math.min(length, limit - position));
      if (count > 0) position += count;
      return count;
    }
  }

  public static final class Info {
    int version;
    long steamId;
    long timestamp;
    final List<String> required = new ArrayList<>();
    String title = "";
    String rawDescription = "";
    String author = "";
    String description = "";
    String type = "";
    final List<String> tags = new ArrayList<>();
    int addonVersion;
    final List<Entry> entries = new ArrayList<>();
    long dataStart;
    long dataLength;
    /**
     * -1 means no trailing CRC was found.
     */
    long storedCrc = -1;
    /**
     * CRC of the bytes through the data end; fileCrc also covers the tail. Both stay -1 until
     * verifyArchiveCrc runs.
     */
    long computedCrc = -1;
    long fileCrc = -1;
    boolean crcVerified;

    public long crc() {
      // Prefers a positive stored CRC, falls back to the computed one, and gives 0 if neither
      // exists.
      return storedCrc > 0 ? storedCrc : Math.max(0, computedCrc);
    }

    public long keptBytes() {
      long total = 0;
      // Only entries whose policy mapping is non-null count.
      for (Entry entry : entries) if (entry.path != null) total += entry.size;
      return total;
    }

    public int keptFiles() {
      int count = 0;
      for (Entry entry : entries) if (entry.path != null) count++;
      return count;
    }
  }

  public static final class Entry {
    /**
     * The number from the file table.
     */
    final int index;
    final String archivePath;
    /**
     * Mapped path, or null when skipped.
     */
    final String path;
    final long size;
    final long crc;
    /**
     * Relative to Info.dataStart.
     */
    long offset;

    public Entry(int index, String archivePath, String path, long size, long crc) {
      this.index = index;
      this.archivePath = archivePath;
      this.path = path;
      this.size = size;
      this.crc = crc;
    }
  }

  public static final class DecodedArchive implements Closeable {
    final InputStream input;
    /**
     * -1 when the decoded length is unknown.
     */
    final long size;

    public DecodedArchive(InputStream input, long size) {
      this.input = input;
      this.size = size;
    }

    @Override
    public void close() throws IOException {
      // Closes the whole stream chain, including the underlying file.
      input.close();
    }
  }

  /**
   * Its name shadows java.nio.file.Files, hence the fully qualified call inside.
   */
  public static final class Files {
    private Files() {
    }

    public static void deleteQuietly(File file) {
      try {
        // A file that does not exist is fine, and any IOException is swallowed.
        java.nio.file.Files.deleteIfExists(file.toPath());
      } catch (IOException ignored) {
      }
    }
  }
}
