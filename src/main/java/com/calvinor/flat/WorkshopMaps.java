package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The maps inside the enabled Workshop add-ons: those in addons/ of the game folder and of the
 * player's folder. Disabled add-ons sit in addons_disabled/ and are not looked at.
 */
final class WorkshopMaps {
  private WorkshopMaps() {
  }

  public static final class Entry {
    final String map;
    final String title;

    Entry(String map, String title) {
      this.map = map;
      this.title = title;
    }
  }

  /**
   * An add-on is a .gma file or a folder holding maps/ or packed .gma files; a folder's title is
   * its name. An archive that can't be read is left out. Sorted by title, then map.
   */
  public static List<Entry> scan(File content, File user, GameContentProfile profile)
      throws IOException {
    List<Entry> result = new ArrayList<>();
    for (File addons : Arrays.asList(new File(content, profile.gameDir + "/addons"),
        new File(user, "addons"))) {
      File[] items = addons.listFiles();
      if (items == null) continue;
      for (File item : items) {
        if (item.isFile() && item.getName().toLowerCase(Locale.ROOT).endsWith(".gma")) {
          archive(item, null, result);
        } else if (item.isDirectory()) {
          String[] names = new File(item, "maps").list();
          if (names != null) for (String name : names) add(name, item.getName(), result);
          File[] files = item.listFiles();
          if (files != null) for (File file : files)
            if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".gma"))
              archive(file, item.getName(), result);
        }
      }
    }
    result.sort((a, b) -> a.title.equalsIgnoreCase(b.title)
        ? a.map.compareToIgnoreCase(b.map) : a.title.compareToIgnoreCase(b.title));
    return result;
  }

  /** The archive's maps, titled by the archive, or by the add-on folder when it has no title. */
  private static void archive(File file, String folder, List<Entry> result) {
    GmaArchive.Info info;
    try {
      info = GmaArchive.readIndex(file);
    } catch (IOException unreadable) {
      return;
    }
    String title = info.title.trim().isEmpty()
        ? (folder != null ? folder : GmaArchive.archiveStem(file.getName())) : info.title.trim();
    for (GmaArchive.Entry entry : info.entries) {
      String path = entry.path.toLowerCase(Locale.ROOT);
      if (path.startsWith("maps/")) add(path.substring(5), title, result);
    }
  }

  /** Adds maps/NAME.bsp; deeper paths and names the engine can't load are skipped. */
  private static void add(String name, String title, List<Entry> result) {
    if (!name.toLowerCase(Locale.ROOT).endsWith(".bsp")) return;
    String map = name.substring(0, name.length() - 4);
    if (GameMod.validMap(map) && !map.contains("/")) result.add(new Entry(map, title));
  }
}
