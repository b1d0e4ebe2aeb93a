package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Garry's Mod maps: the maps of the game, of the player's folder and of the other games it mounts,
 * grouped into categories by name prefix, and which mounted games each category needs.
 */
final class GmodMaps {
  static final String OTHER = "Other";

  /** Games whose content Garry's Mod can mount: folder (the id) and name. */
  private static final String[][] GAMES = {
      {"hl2", "半衰期 2"}, {"episodic", "半衰期 2：第一章"}, {"ep2", "半衰期 2：第二章"},
      {"cstrike", "反恐精英：起源"}, {"hl2mp", "半衰期 2：死亡竞赛"}, {"portal", "Portal"},
      {"tf", "军团要塞 2"}};

  /** Category name, the game it needs (or null) and its map prefixes, in picker order. */
  private static final String[][] CATEGORIES = {
      {"Sandbox", null, "gm_"},
      {"Half-Life 2", "hl2", "d1_", "d2_", "d3_"},
      {"Episode 1", "episodic", "ep1_"},
      {"Episode 2", "ep2", "ep2_"},
      {"Counter-Strike", "cstrike", "cs_", "de_"},
      {"Deathmatch", "hl2mp", "dm_"},
      {"Portal", "portal", "testchmb_", "escape_"},
      {"Team Fortress 2", "tf", "ctf_", "cp_", "pl_", "koth_"}};

  private GmodMaps() {
  }

  public static final class Entry {
    final String map;
    final String category;
    final String gameId;

    public Entry(String map, String category, String gameId) {
      this.map = map;
      this.category = category;
      this.gameId = gameId;
    }
  }

  public static final class Category {
    final String name;
    final List<Entry> maps = new ArrayList<>();

    public Category(String name) { this.name = name; }
  }

  /**
   * Maps of garrysmod/ and of the player's folder, then those of each mounted game. A name seen
   * twice keeps its first place.
   */
  public static List<Entry> scan(File content, File user) throws IOException {
    Map<String, Entry> found = new LinkedHashMap<>();
    maps(new File(content, "garrysmod/maps"), "garrysmod", found);
    maps(new File(user, "maps"), "garrysmod", found);
    for (Map.Entry<String, File> game : mounted(content, user).entrySet())
      maps(new File(game.getValue(), "maps"), game.getKey(), found);
    return new ArrayList<>(found.values());
  }

  private static void maps(File folder, String gameId, Map<String, Entry> found) {
    String[] names = folder.list();
    if (names == null) return;
    for (String name : names) {
      if (!name.toLowerCase(Locale.ROOT).endsWith(".bsp")) continue;
      String map = name.substring(0, name.length() - 4);
      if (GameMod.validMap(map) && !found.containsKey(map))
        found.put(map, new Entry(map, category(map, gameId), gameId));
    }
  }

  /** Categories in picker order, "Other" last, each with its maps sorted by name. */
  public static List<Category> group(List<Entry> entries) {
    Map<String, Category> groups = new LinkedHashMap<>();
    for (String[] category : CATEGORIES) groups.put(category[0], new Category(category[0]));
    groups.put(OTHER, new Category(OTHER));
    for (Entry entry : entries) groups.get(entry.category).maps.add(entry);
    List<Category> result = new ArrayList<>();
    for (Category category : groups.values()) {
      if (category.maps.isEmpty()) continue;
      category.maps.sort((a, b) -> a.map.compareToIgnoreCase(b.map));
      result.add(category);
    }
    return result;
  }

  /**
   * Games whose folder sits beside garrysmod/, and those that mount.cfg (in the game's or the
   * player's cfg/) names with a folder that exists.
   */
  public static Set<String> mountedGameIds(File content, File user) throws IOException {
    return new TreeSet<>(mounted(content, user).keySet());
  }

  private static Map<String, File> mounted(File content, File user) throws IOException {
    Map<String, File> games = new LinkedHashMap<>();
    for (String[] game : GAMES) {
      File folder = new File(content, game[0]);
      if (folder.isDirectory()) games.put(game[0], folder);
    }
    for (File config : Arrays.asList(new File(content, "garrysmod/cfg/mount.cfg"),
        new File(user, "cfg/mount.cfg"))) {
      if (!config.isFile()) continue;
      List<GameMod.Node> root = new GameMod.Parser(new String(Files.readAllBytes(config.toPath()),
          StandardCharsets.UTF_8)).parse(false, 0);
      for (GameMod.Node block : root) {
        if (block.children == null) continue;
        for (GameMod.Node mount : block.children) {
          if (mount.value == null) continue;
          File folder = new File(mount.value);
          if (!folder.isAbsolute()) folder = new File(content, mount.value);
          if (folder.isDirectory()) games.putIfAbsent(mount.key.toLowerCase(Locale.ROOT), folder);
        }
      }
    }
    return games;
  }

  /**
   * The category of a map by its prefix; a map of another game without a known prefix falls in
   * that game's category, and anything else in "Other".
   */
  public static String category(String map, String gameId) {
    String lower = map.toLowerCase(Locale.ROOT);
    for (String[] category : CATEGORIES)
      for (int i = 2; i < category.length; i++) if (lower.startsWith(category[i])) return category[0];
    for (String[] category : CATEGORIES) if (category[1] != null && category[1].equals(gameId)) return category[0];
    return OTHER;
  }

  /** The ids of the games whose content the category's maps need. */
  public static List<String> requiredGames(String category) {
    for (String[] known : CATEGORIES)
      if (known[0].equals(category) && known[1] != null) return Collections.singletonList(known[1]);
    return Collections.emptyList();
  }

  /** "需要 <games>" for the required games that are not mounted, or null. */
  public static String missingContentNote(String category, Set<String> mounted) {
    List<String> missing = new ArrayList<>();
    for (String game : requiredGames(category)) if (!mounted.contains(game)) missing.add(name(game));
    return missing.isEmpty() ? null : "需要 " + String.join("、", missing);
  }

  public static String missingContentWarning(String map, String category, Set<String> mounted) {
    String missing = missingContentNote(category, mounted);
    if (missing == null) return null;
    return map + " " + missing + " 的内容，但该游戏未挂载。缺少的材质和模型会显示为错误图案。"
        + "将该游戏的文件夹放在 garrysmod 旁边，或在 cfg/mount.cfg 中挂载它。";
  }

  private static String name(String gameId) {
    for (String[] game : GAMES) if (game[0].equals(gameId)) return game[1];
    return gameId;
  }
}
