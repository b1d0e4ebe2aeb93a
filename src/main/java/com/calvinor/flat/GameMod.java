/*
 * Reads a mod folder's gameinfo.txt into a tree of key/value nodes, finds mods under a game root,
 * lists their maps, and builds a rewritten gameinfo text for launching. Parser turns the text into
 * Node lists, and read checks that a GameInfo / FileSystem / SearchPaths block exists before
 * wrapping it. discover scans several container folders and keys each mod by a hash of its
 * canonical path. runtimeGameInfo works on a copy of the tree, so the stored gameInfo is never
 * changed. It rebuilds SearchPaths in this order: the user write folder, the filtered declared
 * paths, the mod itself, then the engine depots.
 */
package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GameMod {
  /**
   * The GameInfo block as parsed. Nothing here mutates it after construction, because
   * runtimeGameInfo edits a copy.
   */
  private final Node gameInfo;
  final File directory;
  /**
   * Twelve bytes of the SHA-256 of the canonical path as 24 lowercase hex characters, so the same
   * folder reached by different spellings gets the same id.
   */
  final String id;
  final String title;

  private GameMod(File directory, Node gameInfo) throws IOException {
    this.directory = directory.getCanonicalFile();
    this.gameInfo = gameInfo;
    String declaredTitle = gameInfo.value("game");
    // value returns "" for a missing key or a block, and in either case the folder name becomes
    // the title.
    this.title = declaredTitle.isEmpty() ? directory.getName() : declaredTitle;
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(this.directory.getPath().getBytes(StandardCharsets.UTF_8));
      StringBuilder result = new StringBuilder();
      // Masking turns each signed byte into 0–255, giving two hex digits; for example -1 becomes
      // 255 and then "ff".
      for (int index = 0; index < 12; ++index) result.append(String.format(Locale.ROOT, "%02x", hash[index] & 0xff));
      this.id = result.toString();
    } catch (NoSuchAlgorithmException error) {
      throw new IOException(error);
    }
  }

  public static GameMod read(File directory) throws IOException {
    if (!directory.isDirectory()) throw new IOException("模组文件夹不可用：" + directory);
    File file = new File(directory, "gameinfo.txt");
    // false marks top level, so a stray closing brace fails; readText rejects files over 1 MiB.
    List<Node> root = new Parser(readText(file)).parse(false, 0);
    Node info = find(root, "GameInfo");
    // A null children list means GameInfo or SearchPaths was a plain value rather than a block.
    if (info == null || info.children == null || info.child("FileSystem") == null ||
        info.child("FileSystem").child("SearchPaths") == null ||
        info.child("FileSystem").child("SearchPaths").children == null)
      throw new IOException("模组 gameinfo.txt 必须包含 GameInfo / FileSystem / SearchPaths。");
    return new GameMod(directory, info);
  }

  public static List<GameMod> discover(File gameRoot, GameContentProfile profile) throws IOException {
    Map<String, GameMod> found = new LinkedHashMap<>();
    // Containers are scanned in this order. A mod seen twice keeps its first map position but its
    // later object, and the final title sort decides the order anyway.
    List<File> containers = Arrays.asList(gameRoot, new File(gameRoot, "mods"),
        new File(gameRoot, "custom"), new File(gameRoot, profile.gameDir + "/custom"));
    for (File container : containers) {
      File[] children = container.listFiles();
      // listFiles gives null when the container is missing or not a directory.
      if (children == null) continue;
      Arrays.sort(children, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
      for (File child : children) {
        // Depot folders are skipped only directly under the game root, where they hold engine
        // content rather than mods.
        if (!child.isDirectory() || child.getName().startsWith(".") ||
            (container.equals(gameRoot) && isDepot(child.getName(), profile)) ||
            !new File(child, "gameinfo.txt").isFile()) continue;
        try {
          GameMod mod = read(child);
          found.put(mod.id, mod);
        } catch (IOException ignored) {
          // 无法读取的模组直接跳过，不会出现在列表中。
        }
      }
    }
    List<GameMod> mods = new ArrayList<>(found.values());
    // The sort is stable, so mods with equal titles keep their discovery order.
    mods.sort(Comparator.comparing(mod -> mod.title, String.CASE_INSENSITIVE_ORDER));
    return mods;
  }

  private static boolean isDepot(String name, GameContentProfile profile) {
    if (name.equalsIgnoreCase("platform")) return true;
    for (ContentComponent component : profile.depots) if (name.equalsIgnoreCase(component.dirName)) return true;
    return false;
  }

  public File userDirectory(File androidFilesDir, GameContentProfile profile) {
    // Yields user/mods/<profile id>/<mod id>/<gameDir>, a separate folder per profile and mod
    // pair.
    return new File(androidFilesDir, "user/mods/" + profile.id + "/" + id + "/" + profile.gameDir);
  }

  public List<String> maps() throws IOException {
    // The TreeSet removes duplicates and sorts case-sensitively across maplist entries and map
    // file names.
    Set<String> result = new TreeSet<>();
    File maplist = new File(directory, "maplist.txt");
    if (maplist.isFile()) for (String line : readText(maplist).split("\\R")) {
      String map = line.trim();
      if (validMap(map)) result.add(map);
    }
    File[] files = new File(directory, "maps").listFiles();
    if (files != null) for (File file : files) {
      String name = file.getName();
      // The suffix check is case-sensitive. For example, maps/e1.bsp adds "e1", while E1.BSP is
      // ignored.
      if (file.isFile() && name.endsWith(".bsp") && validMap(name.substring(0, name.length() - 4)))
        result.add(name.substring(0, name.length() - 4));
    }
    return new ArrayList<>(result);
  }

  /**
   * Candidates are tried in order: startmap, two known map names, the first map command in
   * chapter1.cfg, and a lone map. If none applies, the result is "".
   */
  public String suggestedMap() throws IOException {
    String startMap = gameInfo.value("startmap");
    if (validMap(startMap)) return startMap;
    List<String> maps = maps();
    if (maps.contains("st_a1_tramride")) return "st_a1_tramride";
    if (maps.contains("sp_a1_tramride")) return "sp_a1_tramride";
    File chapter = new File(directory, "cfg/chapter1.cfg");
    if (chapter.isFile()) {
      // Captures the name after a line-leading map command, with an optional quote; map "sp_x"
      // yields sp_x.
      Matcher matcher = Pattern.compile("(?m)^\\s*map\\s+\"?([A-Za-z0-9_/-]+)").matcher(readText(chapter));
      if (matcher.find() && validMap(matcher.group(1))) return matcher.group(1);
    }
    return maps.size() == 1 ? maps.get(0) : "";
  }

  public static boolean validMap(String map) {
    // Requires one or more segments of letters, digits, _ or -, joined by single slashes. Null,
    // empty strings, dots and leading or trailing slashes fail.
    return map != null && map.matches("[A-Za-z0-9_-]+(?:/[A-Za-z0-9_-]+)*");
  }

  public String runtimeGameInfo(File gameRoot, File userModDirectory, GameContentProfile profile) throws IOException {
    Node merged = gameInfo.copy();
    Node fileSystem = merged.child("FileSystem");
    // set drops any SteamAppId entry regardless of case and appends the new one at the end of
    // FileSystem.
    fileSystem.set("SteamAppId", Integer.toString(profile.steamAppId));
    Node paths = fileSystem.child("SearchPaths");
    List<Node> newPaths = new ArrayList<>();
    // The user folder comes first and alone carries write flags.
    newPaths.add(new Node("Mod+Mod_Write+Default_Write_Path", userModDirectory.getAbsolutePath()));
    for (Node path : paths.children) {
      // A nested block inside SearchPaths cannot be turned into a path.
      if (path.children != null) throw new IOException("无效的 SearchPaths 块。");
      List<String> filtered = new ArrayList<>();
      for (String rawFlag : path.key.split("\\+")) {
        String flag = rawFlag.trim();
        String lower = flag.toLowerCase(Locale.ROOT);
        // Drops gamebin, executable_path and any flag containing write, ignoring case. For
        // example, game+mod+mod_write becomes game+mod, and an entry left with no flags is
        // skipped.
        if (lower.equals("gamebin") || lower.equals("executable_path") || lower.contains("write")) continue;
        filtered.add(flag);
      }
      if (filtered.isEmpty()) continue;
      String resolved = resolvePath(path.value, gameRoot, profile);
      String flags = String.join("+", filtered);
      // Game 路径若带有 pak01_dir.vpk，则在该路径前以明确路径插入 pak01.vpk。
      if (filtered.stream().anyMatch(flag -> flag.equalsIgnoreCase("game")))
        addArchive(newPaths, flags, new File(resolved), path.condition);
      Node replacement = new Node(flags, resolved);
      replacement.condition = path.condition;
      newPaths.add(replacement);
    }
    // The mod folder is always added after the declared paths, with its archive entry first.
    addArchive(newPaths, "Game+Mod", directory, "");
    newPaths.add(new Node("Game+Mod", directory.getPath()));
    // Portal 2 使用固定的 depot 顺序，其余游戏沿用配置中的 depot 列表。
    List<ContentComponent> engineDepots = profile == GameContentProfile.PORTAL2 ? Arrays.asList(
        ContentComponent.PORTAL2_UPDATE, ContentComponent.PORTAL2_DLC2, ContentComponent.PORTAL2_DLC1,
        ContentComponent.PORTAL2, ContentComponent.PORTAL2_PLATFORM) : profile.depots;
    for (ContentComponent component : engineDepots) {
      File depot = new File(gameRoot, component.dirName);
      // Falls back to the plain platform folder when portal2_platform is absent.
      if (component.dirName.equals("portal2_platform") && !depot.isDirectory()) depot = new File(gameRoot, "platform");
      addArchive(newPaths, "Game", depot, "");
      newPaths.add(new Node("Game", depot.getAbsolutePath()));
    }
    // Only the SearchPaths list is replaced; other FileSystem keys stay as copied.
    paths.children = newPaths;
    return merged.serialize(0);
  }

  private static void addArchive(List<Node> paths, String flags, File root, String condition) {
    // Adds an entry only when pak01_dir.vpk exists; it then points at pak01.vpk in the same
    // folder, with the given flags and condition.
    if (!new File(root, "pak01_dir.vpk").isFile()) return;
    Node archive = new Node(flags, new File(root, "pak01.vpk").getAbsolutePath());
    archive.condition = condition;
    paths.add(archive);
  }

  private String resolvePath(String declaredPath, File gameRoot, GameContentProfile profile) throws IOException {
    // Backslashes become slashes first, so the prefix and segment checks see one separator style.
    String path = declaredPath.replace('\\', '/');
    String lower = path.toLowerCase(Locale.ROOT);
    File base = gameRoot;
    // |gameinfo_path| is relative to the mod folder. A |all_source_engine_paths| prefix is
    // stripped and the rest is handled like a plain relative path.
    if (lower.startsWith("|gameinfo_path|")) {
      base = directory;
      path = path.substring("|gameinfo_path|".length());
    } else {
      if (lower.startsWith("|all_source_engine_paths|")) path = path.substring("|all_source_engine_paths|".length());
      if (path.contains("|") || path.matches("^[A-Za-z]:.*"))
        throw new IOException("gameinfo.txt 中不支持的搜索路径：" + declaredPath);
      // Absolute paths are returned as written, without canonicalizing.
      if (new File(path).isAbsolute()) return path;
      String first = path.split("/", 2)[0];
      if (first.equalsIgnoreCase(directory.getName())) {
        base = directory;
        // With mod folder mymod, "mymod/custom" becomes directory plus custom, and a bare "mymod"
        // becomes ".".
        path = path.length() == first.length() ? "." : path.substring(first.length() + 1);
      } else if (isDepot(first, profile)) {
        // A depot path stays relative to the game root, but "platform/x" becomes
        // "portal2_platform/x" when that folder exists.
        if (first.equalsIgnoreCase("platform") && new File(base, "portal2_platform").isDirectory())
          path = "portal2_platform" + path.substring(first.length());
      } else {
        // 其他相对路径以模组目录的上级为根。
        base = directory.getParentFile();
      }
    }
    // getCanonicalPath resolves "." and ".." segments, and an empty remainder maps to the base
    // folder itself.
    return new File(base, path.isEmpty() ? "." : path).getCanonicalPath();
  }

  private static String readText(File file) throws IOException {
    if (!file.isFile() || file.length() > 1024 * 1024)
      throw new IOException("缺失或过大的文件：" + file);
    // Removes every byte order mark character, not only a leading one.
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("\ufeff", "");
  }

  private static Node find(List<Node> nodes, String key) {
    // Matching ignores case and stops at the first hit, so later duplicate keys are never
    // returned.
    for (Node node : nodes) if (node.key.equalsIgnoreCase(key)) return node;
    return null;
  }

  /**
   * A leaf has a value and null children; a block has children and, after parsing, a null value.
   * condition keeps the bracketed text verbatim.
   */
  public static final class Node {
    String key;
    String value;
    List<Node> children;
    String condition = "";

    public Node(String key, String value) { this.key = key; this.value = value; }

    public Node child(String key) {
      return children == null ? null : find(children, key);
    }

    public String value(String key) {
      Node node = child(key);
      return node == null || node.value == null ? "" : node.value;
    }

    /**
     * Must be called on a block node; any existing entries with the key are removed and the new
     * one goes last.
     */
    public void set(String key, String value) {
      children.removeIf(node -> node.key.equalsIgnoreCase(key));
      children.add(new Node(key, value));
    }

    public Node copy() {
      Node result = new Node(key, value);
      result.condition = condition;
      if (children != null) {
        result.children = new ArrayList<>();
        for (Node child : children) result.children.add(child.copy());
      }
      return result;
    }

    public String serialize(int indent) throws IOException {
      // Indents one space per nesting level.
      String prefix = new String(new char[indent]).replace('\0', ' ');
      String text = prefix + quote(key);
      if (children == null) text += " " + quote(value);
      else {
        text += "\n" + prefix + "{\n";
        for (Node child : children) text += child.serialize(indent + 1);
        text += prefix + "}";
      }
      // The condition follows the leaf value or the closing brace on the same line.
      return text + (condition.isEmpty() ? "" : " " + condition) + "\n";
    }

    private static String quote(String value) throws IOException {
      // The output has no escaping, so quotes and control characters such as tabs or newlines are
      // refused rather than written.
      if (value.indexOf('"') >= 0 || value.chars().anyMatch(Character::isISOControl))
        throw new IOException("gameinfo.txt 中包含不支持的引号或控制字符。");
      return "\"" + value + "\"";
    }
  }

  public static final class Parser {
    final String source;
    /**
     * cursor is the scan position; pending holds one token read ahead and handed back by the next
     * call.
     */
    int cursor;
    String pending;

    public Parser(String source) { this.source = source; }

    public List<Node> parse(boolean nested, int depth) throws IOException {
      // Each entry is a key, then a value or a braced block, then an optional [condition]. A
      // non-condition token read there is pushed back as the next key.
      if (depth > 32) throw new IOException("gameinfo.txt 嵌套过深。");
      List<Node> nodes = new ArrayList<>();
      while (true) {
        String key = next();
        if (key == null) break;
        if (key.equals("}")) {
          if (!nested) throw new IOException("gameinfo.txt 中存在意外的 }。");
          return nodes;
        }
        if (key.startsWith("#")) throw new IOException("不支持的外部 gameinfo 指令：" + key);
        String value = next();
        // A key of "{" or a missing or "}" value means the entry is cut short.
        if (key.equals("{") || value == null || value.equals("}"))
          throw new IOException("gameinfo.txt 不完整。");
        Node node = new Node(key, value);
        if (value.equals("{")) {
          node.value = null;
          node.children = parse(true, depth + 1);
        }
        String conditionOrKey = next();
        if (conditionOrKey != null && conditionOrKey.startsWith("[")) node.condition = conditionOrKey;
        else pending = conditionOrKey;
        nodes.add(node);
      }
      if (nested) throw new IOException("gameinfo.txt 中存在未闭合的块。");
      return nodes;
    }

    /**
     * Skips whitespace and both comment styles. It returns a brace, quoted text without its quotes
     * (no escapes), bracket text with its brackets, or a bare word, and null at the end.
     */
    public String next() throws IOException {
      if (pending != null) {
        String result = pending;
        pending = null;
        return result;
      }
      while (cursor < source.length()) {
        if (Character.isWhitespace(source.charAt(cursor))) { ++cursor; continue; }
        if (source.startsWith("//", cursor)) {
          while (cursor < source.length() && source.charAt(cursor) != '\n') ++cursor;
          continue;
        }
        if (source.startsWith("/*", cursor)) {
          int end = source.indexOf("*/", cursor + 2);
          if (end < 0) throw new IOException("gameinfo.txt 中存在未闭合的注释。");
          cursor = end + 2;
          continue;
        }
        break;
      }
      if (cursor == source.length()) return null;
      char character = source.charAt(cursor++);
      if (character == '{' || character == '}') return Character.toString(character);
      if (character == '"' || character == '[') {
        int start = cursor;
        char end = character == '"' ? '"' : ']';
        while (cursor < source.length() && source.charAt(cursor) != end) ++cursor;
        if (cursor == source.length()) throw new IOException("gameinfo.txt 中存在未闭合的标记。");
        String token = source.substring(start, cursor++);
        // Keeping the brackets, as in "[$X]", lets parse recognise a condition by its leading [.
        return character == '[' ? "[" + token + "]" : token;
      }
      int start = cursor - 1;
      // A bare word ends only at whitespace or one of {}[], so a"b is read as one token.
      while (cursor < source.length() && !Character.isWhitespace(source.charAt(cursor)) &&
          "{}[]".indexOf(source.charAt(cursor)) < 0) ++cursor;
      return source.substring(start, cursor);
    }
  }
}
