/*
 * Builds launcher-generated config text and reads or rewrites single numeric settings inside
 * existing config text, using regular expressions that match a whole line made of a name, an
 * optionally quoted number and an optional // comment. Reading keeps the last finite match, and
 * rewriting replaces every matching line in place or appends one when none exists.
 * applyPitchInversion and applyTouchEnable combine read, these helpers and Storage.atomicText to
 * update files under cfgParent, and a missing file reads as empty text.
 */
package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LaunchSettings {
    static final String UI_SCALE_KEY = "ui_scale_percent";
    static final String SHOW_JOYSTICK_KEY = "touch_show_joystick";

    static final int DEFAULT_UI_SCALE = 100;
    static final int MIN_UI_SCALE = 50;
    static final int MAX_UI_SCALE = 200;

    private static final Pattern PITCH = setting("touch_pitch");
    private static final Pattern TOUCH_ENABLE = setting("touch_enable");

    /**
     * Group 1 keeps the indentation, name and gap, group 2 is a plain decimal with no exponent,
     * and group 3 keeps trailing blanks and a // comment; the match is case-insensitive and
     * multiline, so each line is anchored separately.
     */
    private static Pattern setting(String name) {
        return Pattern.compile("(?im)^([ \\t]*" + Pattern.quote(name)
                + "[ \\t]+)\\\"?([-+]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+))\\\"?"
                + "([ \\t]*(?://[^\\r\\n]*)?)$");
    }

    /**
     * Clamps to 50..200, so 30 becomes 50 and 250 becomes 200.
     */
    public static int uiScalePercent(int value) { return Math.max(MIN_UI_SCALE, Math.min(MAX_UI_SCALE, value)); }

    /**
     * Opacity and UI scale are clamped and written as fractions, while fps goes in unchanged; for
     * example, opacity 150 and uiScale 30 give touch_opacity 1.0 and vgui_ui_scale 0.5.
     */
    public static String config(int fps, int opacity, int uiScale, boolean showJoystick) {
        return "// 由 GDroid 启动器设置生成。\nfps_max " + fps
                + "\ntouch_opacity " + (Math.max(0, Math.min(100, opacity)) / 100F)
                + "\ntouch_show_joystick " + (showJoystick ? "1" : "0")
                + "\nvgui_ui_scale " + (uiScalePercent(uiScale) / 100F)
                + "\nvr_mainmenu 0\n";
    }

    public static String read(File file) throws IOException {
        // Anything that is not a regular file, including a missing one, yields "", which callers
        // treat as a config with no settings.
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static Float value(Pattern pattern, String text) {
        Matcher match = pattern.matcher(text);
        Float value = null;
        // The last finite assignment wins.
        while (match.find()) {
            // The pattern admits only decimal text, so parsing does not throw, but a very long
            // digit string overflows to infinity and is skipped.
            float f = Float.parseFloat(match.group(2));
            if (Float.isFinite(f)) value = f;
        }
        return value;
    }

    /**
     * For example, "fps_max 60" with value -90.0 and no match becomes "fps_max 60\ntouch_pitch
     * \"-90.0\"\n".
     */
    private static String with(Pattern pattern, String name, String text, String value) {
        Matcher match = pattern.matcher(text);
        StringBuffer out = new StringBuffer();
        boolean found = false;
        while (match.find()) {
            // The value is always quoted, and quoteReplacement keeps any $ or backslash in a
            // preserved comment literal.
            found = true;
            // Preserve leading indentation and the original trailing content/comment while replacing
            // the numeric payload.
            match.appendReplacement(out, Matcher.quoteReplacement(
                    match.group(1) + "\"" + value + "\"" + match.group(3)));
        }
        match.appendTail(out);
        if (found) return out.toString();
        // Only append when the configuration did not already define the setting.
        if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append('\n');
        return out.append(name).append(" \"").append(value).append("\"\n").toString();
    }

    public static Float pitch(String configText) {
        return value(PITCH, configText);
    }

    public static String withPitch(String configText, float pitch) {
        return with(PITCH, "touch_pitch", configText, String.valueOf(pitch));
    }

    /** Applies the pitch direction to config.cfg and the active layout file. */
    public static void applyPitchInversion(File cfgParent, boolean inverted) throws IOException {
        // Makes each nonzero touch_pitch negative when inverted and positive otherwise, in
        // config.cfg and, if it exists, the profile that TouchLayout.profileFile names from the
        // config text; for example, 90 with inverted true becomes -90.0, while 0 stays as it is.
        File config = new File(cfgParent, "cfg/config.cfg");
        String configText = read(config);
        File profile = new File(cfgParent, "cfg/" + TouchLayout.profileFile(configText));
        File[] targets = profile.isFile() ? new File[]{config, profile} : new File[]{config};
        Float foundPitch = null;
        for (File target : targets) {
            String text = target == config ? configText : read(target);
            Float value = pitch(text);
            if (value == null) continue;
            if (value != 0F && (value < 0F) != inverted) {
                text = withPitch(text, -value);
                Storage.atomicText(target, text);
            }
            // Any file defining the pitch, even unchanged, suppresses the default below.
            foundPitch = 0F;
        }
        // Without any touch_pitch, -90 is appended only for inversion.
        if (foundPitch == null && inverted) {
            Storage.atomicText(config, withPitch(configText, -90F));
        }
    }

    /** Writes touch_enable once per requested value, tracked by a marker file. */
    public static void applyTouchEnable(File cfgParent, boolean enabled) throws IOException {
        File marker = new File(cfgParent, "cfg/.calvinor_touch_enable_v1");
        String applied = enabled ? "1\n" : "0\n";
        // The marker holds the last value written, so later edits to touch_enable survive until
        // the requested value changes.
        if (read(marker).equals(applied)) return;
        File config = new File(cfgParent, "cfg/config.cfg");
        // The config is written before the marker, so if this write throws, the next call tries
        // again.
        Storage.atomicText(config, with(TOUCH_ENABLE, "touch_enable", read(config), enabled ? "1" : "0"));
        Storage.atomicText(marker, applied);
    }

    public static Float touchEnable(String configText) {
        return value(TOUCH_ENABLE, configText);
    }

    public LaunchSettings() {
    }
}
