/*
 * Converts touch control layouts to and from a JSON export and saves edited layouts. export passes
 * the layout's touch.cfg text through importConfig so only whitelisted commands survive, then
 * wraps it with the custom button list. read accepts either that JSON or a bare config,
 * cross-checks each parsed custom button against its raw JSON, and requires every custom_ layout
 * button to have a definition. importConfig is the one filter for both directions, rebuilding each
 * accepted line as quoted or normalized text behind a leading touch_removeall. save refuses to
 * write when either file differs from the text the editor loaded, and restores the custom buttons
 * file if the layout write then fails.
 */
package com.calvinor.flat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TouchLayoutTransfer {
  /**
   * Caps both the UTF-8 size of exported JSON and the number of bytes read copies from an input
   * stream.
   */
  static final int MAX_BYTES = 256 * 1024;
  private static final String FORMAT = "calvinor-control-layout";
  /**
   * Settings that take exactly one numeric argument; importConfig further requires
   * touch_grid_count and touch_grid_enable to be integers.
   */
  private static final Set<String> NUMERIC_SETTINGS = ImmutableSets.of(new String[] {
      "touch_enable", "touch_draw", "touch_opacity", "touch_filter",
      "touch_forwardzone", "touch_sidezone", "touch_pitch", "touch_yaw",
      "touch_grid_count", "touch_grid_enable", "touch_precise_amount",
      "touch_button_info"
  });

  private TouchLayoutTransfer() {}

  public static String export(TouchLayout layout, List<CustomButtons.Entry> entries)
      throws IOException {
    try {
      // Round-trip through the import filter so only accepted commands are exported.
      String canonical = importConfig(layout.cfg("touch.cfg"), layout.screenAspect).cfg("touch.cfg");
      JSONObject document = new JSONObject()
          .put("format", FORMAT)
          .put("version", 1)
          .put("layout", canonical)
          .put("customButtons", new JSONObject(CustomButtons.toJson(entries)));

      // Indented by two spaces, with a trailing newline that counts toward the size limit.
      String json = document.toString(2) + "\n";
      // Measured in UTF-8 bytes rather than characters, matching the limit read applies to
      // incoming files.
      if (json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
        throw new IOException("控制布局过大，无法导出。");
      }
      return json;
    } catch (JSONException error) {
      throw new IOException("无法导出控制布局。", error);
    }
  }

  public static Imported read(InputStream source, float screenAspect) throws IOException {
    if (source == null) throw new IOException("无法打开所选布局。");

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The copy is bounded by MAX_BYTES before any decoding happens.
    Storage.copy(source, bytes, MAX_BYTES);
    // REPORT makes invalid UTF-8 throw CharacterCodingException, an IOException, instead of being
    // silently replaced.
    String text = StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes.toByteArray()))
        .toString();
    // A leading byte order mark would otherwise hide the opening brace and break the format check.
    if (text.startsWith("\uFEFF")) text = text.substring(1);
    // Anything not starting with a brace is taken as a plain config with no custom buttons, so
    // Imported.custom is null.
    if (!text.trim().startsWith("{")) return new Imported(importConfig(text, screenAspect), null);

    try {
      JSONObject document = new JSONObject(text);
      // Missing fields throw JSONException, reported as a corrupt file; comparing as double
      // accepts 1 and 1.0 alike.
      if (!FORMAT.equals(document.getString("format")) ||
          document.getDouble("version") != 1) {
        throw new IOException("此文件不是受支持的控制布局导出。");
      }

      JSONObject custom = document.getJSONObject("customButtons");
      double version = custom.getDouble("version");
      // Custom button data may be version 1 or 2, but command buttons are only accepted from
      // version 2.
      if (version != 1 && version != 2) {
        throw new IOException("此文件使用了不支持的自定义按钮格式。");
      }
      JSONArray rawButtons = custom.getJSONArray("buttons");
      List<CustomButtons.Entry> entries = CustomButtons.fromJson(custom.toString());
      // A count mismatch means fromJson did not produce an entry for every raw button, and equal
      // counts let the loop pair raw[i] with entries[i].
      if (entries.size() != rawButtons.length()) {
        throw new IOException("文件包含无效或重复的自定义按钮。");
      }
      for (int i = 0; i < rawButtons.length(); i++) {
        JSONObject raw = rawButtons.getJSONObject(i);
        CustomButtons.Entry entry = entries.get(i);
        // Comparing the raw id as a double rejects values such as 3.5 that would be truncated to 3
        // in the parsed entry.
        if (raw.getDouble("id") != entry.id || entry.id == Integer.MAX_VALUE ||
            raw.getDouble("slot") != entry.slot) {
          throw new IOException("文件包含无效的自定义按钮标识符或槽位。");
        }
        if (!entry.shape.id.equals(raw.getString("shape")) ||
            !entry.mode.id.equals(raw.getString("mode"))) {
          throw new IOException("文件包含不支持的自定义按钮形状或模式。");
        }
        // The command text must survive parsing unchanged, so any rewriting by fromJson is treated
        // as invalid.
        if (entry.isCommand() &&
            (version < 2 || !entry.consoleCommand.equals(raw.getString("command")))) {
          throw new IOException("此文件包含无效的自定义按钮命令。");
        }
      }

      // The embedded layout goes through the same filter as a bare config file.
      TouchLayout layout = importConfig(document.getString("layout"), screenAspect);
      for (TouchLayout.Button button : layout.buttons) {
        // Each custom_ button in the layout must match the buttonName of some imported entry.
        if (button.name.startsWith("custom_") &&
            entries.stream().noneMatch(entry -> entry.buttonName().equals(button.name))) {
          throw new IOException("文件缺少定义：" + button.name + ".");
        }
      }
      return new Imported(layout, entries);
    } catch (JSONException error) {
      throw new IOException("所选控制布局文件已损坏或不完整。", error);
    }
  }

  /**
   * Rebuilds the config from recognized commands only; any other command aborts the whole import.
   */
  private static TouchLayout importConfig(String cfg, float screenAspect) throws IOException {
    // Starting with touch_removeall means the parsed layout contains only the buttons listed
    // below.
    StringBuilder safe = new StringBuilder("touch_removeall\n");
    // \R splits on any line break, so files with CRLF or LF endings both work.
    for (String line : cfg.split("\\R")) {
      List<String> tokens = TouchLayout.tokens(line);
      if (tokens.isEmpty()) continue;
      String name = tokens.get(0);

      // touch_config_file and touch_removeall are validated but not copied into the rebuilt
      // config.
      if (name.equals("touch_config_file")) {
        require(tokens.size() == 2);
      } else if (name.equals("touch_removeall")) {
        require(tokens.size() == 1);
      } else if (name.equals("touch_addbutton")) {
        // These counts include the command name, so 7, 11, 12 or 13 arguments are accepted.
        require(tokens.size() == 8 || tokens.size() == 12 || tokens.size() == 13
            || tokens.size() == 14);
        safe.append(name);
        for (int i = 1; i < tokens.size(); i++) {
          String value = tokens.get(i);
          // Control characters, including tabs and line breaks, are rejected in every argument.
          for (int c = 0; c < value.length(); c++) {
            require(!Character.isISOControl(value.charAt(c)));
          }
          // The first argument may be at most 31 UTF-8 bytes and the second and third at most 255;
          // a 32-byte first argument fails.
          if (i <= 3) {
            require(value.getBytes(StandardCharsets.UTF_8).length <= (i == 1 ? 31 : 255));
          }
          // Each argument is rewritten in double quotes, with embedded backslashes and quotes
          // escaped as \\ and \".
          safe.append(' ').append('"').append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        safe.append('\n');
      } else if (NUMERIC_SETTINGS.contains(name)) {
        require(tokens.size() == 2);
        String value;
        try {
          // NaN and Infinity parse successfully, so isFinite rejects them separately.
          float parsed = Float.parseFloat(tokens.get(1));
          require(Float.isFinite(parsed));
          // These two must also parse as int, so "2.0" passes parseFloat but fails here and
          // becomes an IOException.
          if (name.equals("touch_grid_count") || name.equals("touch_grid_enable")) {
            int integer = Integer.parseInt(tokens.get(1));
            if (name.equals("touch_grid_count")) require(integer >= 2 && integer <= 1000);
            value = Integer.toString(integer);
          } else {
            // Float.toString normalizes the text, for example "0.50" becomes "0.5" and "1" becomes
            // "1.0".
            value = Float.toString(parsed);
          }
        } catch (NumberFormatException error) {
          throw new IOException("无效的控制设置：" + name, error);
        }
        safe.append(name).append(' ').append(value).append('\n');
      } else if (name.equals("touch_setgridcolor")) {
        // Four integer components, each 0 to 255, for example "touch_setgridcolor 255 0 0 128".
        require(tokens.size() == 5);
        safe.append(name);
        for (int i = 1; i < 5; i++) {
          try {
            int component = Integer.parseInt(tokens.get(i));
            require(component >= 0 && component <= 255);
            safe.append(' ').append(component);
          } catch (NumberFormatException error) {
            throw new IOException("无效的控制网格颜色。", error);
          }
        }
        safe.append('\n');
      } else {
        throw new IOException("此文件包含在控制布局之外的命令：" +
            name);
      }
    }
    return TouchLayout.parse(safe.toString(), screenAspect);
  }

  /**
   * Every rule failure shares one generic message; the caller learns only that some setting was
   * invalid.
   */
  private static void require(boolean condition) throws IOException {
    if (!condition) throw new IOException("所选控制布局包含无效设置。");
  }

  public static void save(File layoutFile, String expectedLayout, String nextLayout, File customFile,
      String expectedCustom, List<CustomButtons.Entry> nextCustom) throws IOException {
    // A missing file reads as "", so an empty expectedLayout means the file must still be absent.
    if (!text(layoutFile).equals(expectedLayout)) {
      throw new IOException("布局在此编辑器打开时已变更。重新打开以加载最新控件。");
    }

    // With no custom buttons to write, only the layout is replaced and the custom file is left
    // untouched.
    if (nextCustom == null) {
      Storage.atomicText(layoutFile, nextLayout);
      return;
    }

    if (!text(customFile).equals(expectedCustom)) {
      throw new IOException("你的自定义按钮在此编辑器打开时已变更。导入前请重新打开。");
    }

    // Recorded before saving so a rollback knows whether to restore the old text or delete a newly
    // created file.
    boolean hadCustom = customFile.isFile();
    CustomButtons.save(customFile, nextCustom);
    try {
      Storage.atomicText(layoutFile, nextLayout);
    } catch (IOException layoutError) {
      // Roll the custom buttons back so both files stay consistent.
      try {
        // Restores the custom file to what the editor loaded, or removes it if it did not exist
        // before.
        if (hadCustom) Storage.atomicText(customFile, expectedCustom);
        else Files.deleteIfExists(customFile.toPath());
      } catch (IOException rollbackError) {
        // A rollback failure is attached to the layout error instead of replacing it.
        layoutError.addSuppressed(rollbackError);
      }
      throw layoutError;
    }
  }

  private static String text(File file) throws IOException {
    // Returns "" when the path is not a regular file, which save treats as the expected text of an
    // absent file.
    return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
  }

  public static final class Imported {
    final TouchLayout layout;
    final List<CustomButtons.Entry> custom;

    public Imported(TouchLayout layout, List<CustomButtons.Entry> custom) {
      this.layout = layout;
      this.custom = custom;
    }

    /**
     * Always returns a new list, empty when the import had no custom buttons.
     */
    public List<CustomButtons.Entry> commandButtons() {
      List<CustomButtons.Entry> commands = new ArrayList<>();
      if (custom != null) {
        for (CustomButtons.Entry entry : custom) if (entry.isCommand()) commands.add(entry);
      }
      return commands;
    }
  }
}
