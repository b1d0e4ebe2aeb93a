package com.calvinor.flat;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户的自定义屏幕按钮：按下一个按键、一个组合键，或运行控制台命令。
 *
 * Each button is the touch button {@code custom_<id>}; it runs {@code +gmod_touch_custom <id>}, and
 * the game looks the button up in this file, so a key, chord or command can be held or toggled.
 */
final class CustomButtons {
    static final int MAX_LABEL = 4;
    static final int MAX_COMMAND = 255;
    private static final String TOUCH_COMMAND = "+gmod_touch_custom ";
    /** Slots per column before the stack starts another column. */
    private static final int SLOTS_PER_COLUMN = 6;

    private CustomButtons() {}

    enum Shape {
        CIRCLE("circle", "圆形"), SQUARE("square", "方形"), SHARP("sharp", "尖角");

        final String id;
        final String title;

        Shape(String id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    enum Mode {
        HOLD("hold", "按住"), TOGGLE("toggle", "切换");

        final String id;
        final String title;

        Mode(String id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    /** Draws a button's icon as SIZE×SIZE straight RGBA. */
    interface IconSource {
        byte[] rgba(Entry entry);
    }

    static final class Entry {
        final int id;
        final int slot;
        /** Key tokens (CustomButtonKeys); null for a command. */
        final String key, with;
        final String label;
        final Shape shape;
        final Mode mode;
        /** Null for a key button. */
        final String consoleCommand;

        Entry(int id, int slot, String key, String with, String label, Shape shape, Mode mode) {
            this(id, slot, key, with, label, shape, mode, null);
        }

        private Entry(int id, int slot, String key, String with, String label, Shape shape, Mode mode,
                      String consoleCommand) {
            this.id = id;
            this.slot = slot;
            this.key = key;
            this.with = with;
            this.label = label;
            this.shape = shape;
            this.mode = mode;
            this.consoleCommand = consoleCommand;
        }

        static Entry ofCommand(int id, int slot, String command, String label, Shape shape, Mode mode) {
            return new Entry(id, slot, null, null, label, shape, mode, command);
        }

        boolean isCommand() {
            return consoleCommand != null;
        }

        /** A command toggles only when it can; everything else keeps its mode. */
        Mode effectiveMode() {
            return isCommand() && !canToggle(consoleCommand) ? Mode.HOLD : mode;
        }

        boolean hasWheel() {
            return isWheel(key) || isWheel(with);
        }

        String keySpec() {
            return with == null ? key : with + " + " + key;
        }

        String buttonName() {
            return "custom_" + id;
        }

        String command() {
            return TOUCH_COMMAND + id;
        }
    }

    private static boolean isWheel(String token) {
        CustomButtonKeys.Key key = CustomButtonKeys.get(token);
        return key != null && key.isWheel();
    }

    static File file(Context context) {
        return new File(context.getFilesDir(), "custom_buttons.json");
    }

    /** A missing file holds no buttons. */
    static List<Entry> load(File file) throws IOException {
        if (!file.isFile()) return new ArrayList<>();
        try {
            return fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("自定义按钮文件已损坏：" + e.getMessage(), e);
        }
    }

    static void save(File file, List<Entry> entries) throws IOException {
        Storage.atomicText(file, toJson(entries));
    }

    static String toJson(List<Entry> entries) {
        try {
            JSONArray buttons = new JSONArray();
            boolean commands = false;
            for (Entry entry : entries) {
                JSONObject button = new JSONObject().put("id", entry.id).put("slot", entry.slot)
                        .put("label", entry.label).put("shape", entry.shape.id).put("mode", entry.mode.id);
                if (entry.isCommand()) {
                    button.put("command", entry.consoleCommand);
                    commands = true;
                } else {
                    button.put("key", entry.key);
                    if (entry.with != null) button.put("with", entry.with);
                }
                buttons.put(button);
            }
            // Version 2 marks files with command buttons, which older readers must not take.
            return new JSONObject().put("version", commands ? 2 : 1).put("buttons", buttons).toString(2) + "\n";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The buttons in file order; an invalid or repeated button fails the whole file. */
    static List<Entry> fromJson(String json) throws JSONException {
        JSONArray buttons = new JSONObject(json).getJSONArray("buttons");
        List<Entry> out = new ArrayList<>();
        Set<Integer> ids = new HashSet<>(), slots = new HashSet<>();
        for (int i = 0; i < buttons.length(); i++) {
            JSONObject button = buttons.getJSONObject(i);
            Shape shape = null;
            Mode mode = null;
            for (Shape s : Shape.values()) if (s.id.equals(button.getString("shape"))) shape = s;
            for (Mode m : Mode.values()) if (m.id.equals(button.getString("mode"))) mode = m;
            Entry entry = button.has("command")
                    ? Entry.ofCommand(button.getInt("id"), button.getInt("slot"), button.getString("command"),
                            button.getString("label"), shape, mode)
                    : new Entry(button.getInt("id"), button.getInt("slot"), button.getString("key"),
                            button.has("with") ? button.getString("with") : null, button.getString("label"), shape, mode);
            try {
                validate(entry);
            } catch (IllegalArgumentException bad) {
                throw new JSONException("button " + (i + 1) + ": " + bad.getMessage());
            }
            if (!ids.add(entry.id) || !slots.add(entry.slot))
                throw new JSONException("button " + (i + 1) + ": 重复的按钮");
            out.add(entry);
        }
        return out;
    }

    static List<String> commandParts(String command) {
        List<String> parts = new ArrayList<>();
        for (String part : command.split(";")) if (!part.trim().isEmpty()) parts.add(part.trim());
        return parts;
    }

    /** Some part is a + command, which stays held while the button is. */
    static boolean holdsCommands(String command) {
        for (String part : commandParts(command)) if (part.startsWith("+")) return true;
        return false;
    }

    /** Only bare + commands, with nothing after them, can be toggled. */
    static boolean canToggle(String command) {
        List<String> parts = commandParts(command);
        for (String part : parts) if (!part.matches("\\+[A-Za-z0-9_]+")) return false;
        return !parts.isEmpty();
    }

    /** Why the command can't be used, or null. */
    static String commandError(String command) {
        if (command == null || commandParts(command).isEmpty()) return "输入一条命令。";
        if (command.length() > MAX_COMMAND) return "命令最多 " + MAX_COMMAND + " 个字符。";
        for (int i = 0; i < command.length(); i++)
            if (Character.isISOControl(command.charAt(i))) return "命令不能包含换行或控制字符。";
        return null;
    }

    /** The entry itself when every part is usable; otherwise IllegalArgumentException. */
    static Entry validate(Entry entry) {
        if (entry.id < 0 || entry.id == Integer.MAX_VALUE || entry.slot < 0)
            throw new IllegalArgumentException("无效的按钮标识符或槽位。");
        if (entry.label == null || !entry.label.equals(fits(entry.label)))
            throw new IllegalArgumentException("标签需要 1 到 4 个字符。");
        if (entry.shape == null || entry.mode == null) throw new IllegalArgumentException("不支持的形状或模式。");
        if (entry.isCommand()) {
            String error = commandError(entry.consoleCommand);
            if (error != null) throw new IllegalArgumentException(error);
        } else if (CustomButtonKeys.get(entry.key) == null
                || entry.with != null && (CustomButtonKeys.get(entry.with) == null || entry.with.equals(entry.key))) {
            throw new IllegalArgumentException("未知或重复的按键。");
        }
        return entry;
    }

    /** The typed label, trimmed, when it has 1 to 4 characters; otherwise null. */
    static String normalizeLabel(String typed, String key, String with) {
        return fits(typed);
    }

    static String normalizeCommandLabel(String typed, String command) {
        return fits(typed);
    }

    private static String fits(String typed) {
        String label = typed == null ? "" : typed.trim();
        int length = label.codePointCount(0, label.length());
        return length >= 1 && length <= MAX_LABEL ? label : null;
    }

    /** "E+R" for a chord, shortened to fit; the key's label alone otherwise. */
    static String defaultLabel(String key, String with) {
        CustomButtonKeys.Key k = CustomButtonKeys.get(key), w = CustomButtonKeys.get(with);
        if (k == null) return "?";
        if (w == null) return k.label;
        String chord = w.label + "+" + k.label;
        if (fits(chord) != null) return chord;
        chord = w.label.substring(0, 1) + "+" + k.label;
        return fits(chord) != null ? chord : k.label;
    }

    /** The first command's name, without its +, in capitals: "+attack" gives "ATTA". */
    static String defaultCommandLabel(String command) {
        List<String> parts = commandParts(command == null ? "" : command);
        String name = parts.isEmpty() ? "" : parts.get(0).replaceFirst("^[+-]", "").split("\\s+")[0];
        name = name.toUpperCase(Locale.ROOT);
        return name.isEmpty() ? "CMD" : name.substring(0, Math.min(MAX_LABEL, name.length()));
    }

    static int nextId(List<Entry> entries) {
        Set<Integer> used = new HashSet<>();
        int next = 1;
        for (Entry entry : entries) {
            used.add(entry.id);
            if (entry.id < Integer.MAX_VALUE - 1) next = Math.max(next, entry.id + 1);
        }
        // Past the top, the lowest free id is taken again.
        if (used.contains(next)) for (next = 1; used.contains(next); next++) ;
        return next;
    }

    /** The lowest slot that no button holds. */
    static int nextSlot(List<Entry> entries) {
        Set<Integer> used = new HashSet<>();
        for (Entry entry : entries) used.add(entry.slot);
        int slot = 0;
        while (used.contains(slot)) slot++;
        return slot;
    }

    /** The highest slot held, or -1. */
    static int lastSlot(List<Entry> entries) {
        int last = -1;
        for (Entry entry : entries) last = Math.max(last, entry.slot);
        return last;
    }

    /**
     * {x1, y1, x2, y2} as fractions of the screen: slots stack downward from the top centre, in
     * columns of six that stay centred together.
     */
    static float[] slotRect(int slot, int last) {
        float size = .07f, step = .13f, gap = .01f;
        int columns = Math.max(0, last) / SLOTS_PER_COLUMN + 1;
        int column = slot / SLOTS_PER_COLUMN, row = slot % SLOTS_PER_COLUMN;
        float x1 = .5f - (columns * (size + gap) - gap) / 2f + column * (size + gap);
        float y1 = .12f + row * step;
        return new float[] {x1, y1, x1 + size, y1 + size};
    }

    /**
     * Touch button name → texture, for TouchLayout.mergeCustom and reset: each button's icon
     * (IconSource) is stored for the game under its own name.
     */
    static Map<String, String> textures(List<Entry> entries) {
        Map<String, String> textures = new LinkedHashMap<>();
        for (Entry entry : entries) textures.put(entry.buttonName(), "vgui/touch/" + entry.buttonName());
        return textures;
    }
}
