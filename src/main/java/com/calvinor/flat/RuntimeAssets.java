/*
 * Rewrites, before each start, the files the engine reads from the launcher. prepare picks the
 * game's or the mod's user folder and writes the settings cfg, the pitch and touch switches, the
 * name config and, for a mod, a runtime gameinfo.txt. It then merges the custom buttons into the
 * active touch layout and packs their icons into one VPK. writeRuntime turns each icon into VTF
 * and VMT materials, and vpk lays them out as a single directory file.
 */
package com.calvinor.flat;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * 每次启动前（在启动器与游戏进程中）写入引擎从启动器读取的内容：启动器设置、玩家名称、mod 的运行时
 * gameinfo.txt、合并了自定义按钮的触控布局，以及装有自定义按钮图标的运行时 VPK。
 */
final class RuntimeAssets {
    /** The launcher's settings, which LaunchArguments has the engine exec. */
    static final String SETTINGS = "android_launcher.cfg";

    private RuntimeAssets() {}

    /** The VPK passed to the engine as EXTRAS_VPK_PATH. */
    static File runtime(Context context) {
        return new File(context.getFilesDir(), "runtime/launcher_dir.vpk");
    }

    static void prepare(Context context, GameContentProfile profile, GameMod mod) throws IOException {
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A mod has its own user directory under the storage root; without a mod the profile's
        // user folder is used, and every file below is written there.
        File game = mod == null ? Storage.user(context, profile) : mod.userDirectory(Storage.root(context), profile);
        Storage.atomicText(new File(game, "cfg/" + SETTINGS), LaunchSettings.config(settings.getInt("fps", 60),
                settings.getInt("touch_opacity", 100), settings.getInt(LaunchSettings.UI_SCALE_KEY, LaunchSettings.DEFAULT_UI_SCALE),
                settings.getBoolean(LaunchSettings.SHOW_JOYSTICK_KEY, false)));
        LaunchSettings.applyPitchInversion(game, settings.getBoolean("invert", false));
        LaunchSettings.applyTouchEnable(game, settings.getBoolean("touch", true));
        // An unusable stored name is rethrown as an IOException with the same message, which ends
        // prepare before the layout and VPK steps.
        try {
            Storage.atomicText(new File(game, "cfg/" + PlayerName.CONFIG), PlayerName.config(settings.getString(PlayerName.KEY, null)));
        } catch (IllegalArgumentException badName) {
            throw new IOException(badName.getMessage(), badName);
        }
        if (mod != null)
            Storage.atomicText(new File(game, "gameinfo.txt"),
                    mod.runtimeGameInfo(Storage.engineContent(context, profile), game, profile));
        // The same entries feed both the layout merge and the VPK, so each button's texture name
        // in the layout matches a material packed into runtime().
        List<CustomButtons.Entry> entries = CustomButtons.load(CustomButtons.file(context));
        mergeCustomButtons(context, game, entries);
        writeRuntime(runtime(context), entries, new CustomButtonIcons(context));
    }

    /** Puts the custom buttons into the active layout, so they show at this start. */
    private static void mergeCustomButtons(Context context, File game, List<CustomButtons.Entry> entries) throws IOException {
        // config.cfg decides which layout profile is active, and only that file is merged.
        File layoutFile = new File(game, "cfg/" + TouchLayout.profileFile(LaunchSettings.read(new File(game, "cfg/config.cfg"))));
        String text = LaunchSettings.read(layoutFile);
        // Without a layout the engine makes its own, which has no custom buttons to remove.
        if (text.isEmpty() && entries.isEmpty()) return;
        // There are custom buttons but no layout yet, so the default layout is the base for the
        // merge.
        if (text.isEmpty()) text = TouchLayoutActivity.defaultLayout(context);
        TouchLayout layout = TouchLayout.parse(text, TouchLayoutActivity.screenAspect(context));
        layout.mergeCustom(entries, CustomButtons.textures(entries));
        String merged = layout.cfg(layoutFile.getName());
        // The file is rewritten only when the merge changed its text.
        if (!merged.equals(LaunchSettings.read(layoutFile))) Storage.atomicText(layoutFile, merged);
    }

    /** A VPK holding each custom button's icon as the material that its texture names. */
    static void writeRuntime(File vpk, List<CustomButtons.Entry> entries, CustomButtons.IconSource icons) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        Map<String, String> textures = CustomButtons.textures(entries);
        for (CustomButtons.Entry entry : entries) {
            String texture = textures.get(entry.buttonName());
            // Each entry gives a VTF of its icon's pixels and a VMT that points at it, both named
            // by the button's texture; with no entries the VPK holds an empty tree.
            files.put("materials/" + texture + ".vtf", vtf(icons.rgba(entry), CustomButtonIcons.SIZE));
            files.put("materials/" + texture + ".vmt", ("\"UnlitGeneric\"\n{\n\t\"$basetexture\" \"" + texture
                    + "\"\n\t\"$translucent\" 1\n\t\"$vertexalpha\" 1\n\t\"$vertexcolor\" 1\n}\n").getBytes(StandardCharsets.UTF_8));
        }
        Storage.atomicBytes(vpk, vpk(files));
    }

    /** A one-frame VTF 7.2 of straight RGBA8888 pixels, without mipmaps. */
    private static byte[] vtf(byte[] rgba, int side) {
        // The header fields fill 65 bytes; position(80) skips zero padding up to the declared
        // header size, where the pixels start, so rgba holds side × side × 4 bytes.
        ByteBuffer out = ByteBuffer.allocate(80 + rgba.length).order(ByteOrder.LITTLE_ENDIAN);
        // After the flags come one frame starting at 0, reflectivity 1, 1, 1, bump scale 1, format
        // 0 (RGBA8888), one mip level, no low-res image (-1, 0 × 0) and depth 1.
        out.put(new byte[] {'V', 'T', 'F', 0}).putInt(7).putInt(2).putInt(80)
                .putShort((short) side).putShort((short) side)
                // clamp S and T, no mipmaps, no LOD, eight-bit alpha
                .putInt(0x230C).putShort((short) 1).putShort((short) 0).putInt(0)
                .putFloat(1f).putFloat(1f).putFloat(1f).putInt(0).putFloat(1f)
                .putInt(0).put((byte) 1).putInt(-1).put((byte) 0).put((byte) 0).putShort((short) 1);
        out.position(80);
        return out.put(rgba).array();
    }

    /** A version 1 VPK directory that holds its files' data after the tree. */
    private static byte[] vpk(Map<String, byte[]> files) {
        Map<String, Map<String, Map<String, byte[]>>> tree = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String path = file.getKey(), dir = path.substring(0, path.lastIndexOf('/')),
                    name = path.substring(dir.length() + 1, path.lastIndexOf('.')), ext = path.substring(path.lastIndexOf('.') + 1);
            // VPK groups entries by extension, then directory, then name: "materials/a/b.vtf" goes
            // under "vtf", then "materials/a", then "b". Every path needs a '/' and a '.'.
            tree.computeIfAbsent(ext, e -> new LinkedHashMap<>()).computeIfAbsent(dir, d -> new LinkedHashMap<>()).put(name, file.getValue());
        }
        ByteArrayOutputStream index = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
        for (Map.Entry<String, Map<String, Map<String, byte[]>>> ext : tree.entrySet()) {
            string(index, ext.getKey());
            for (Map.Entry<String, Map<String, byte[]>> dir : ext.getValue().entrySet()) {
                string(index, dir.getKey());
                for (Map.Entry<String, byte[]> file : dir.getValue().entrySet()) {
                    string(index, file.getKey());
                    CRC32 crc = new CRC32();
                    crc.update(file.getValue());
                    // Each 18-byte entry holds the data's CRC32, no preload bytes, archive index
                    // 0x7FFF (data in this file after the tree), the offset from the tree's end,
                    // the length and the 0xFFFF terminator.
                    index.writeBytes(ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue())
                            .putShort((short) 0).putShort((short) 0x7FFF).putInt(data.size())
                            .putInt(file.getValue().length).putShort((short) 0xFFFF).array());
                    data.writeBytes(file.getValue());
                }
                // An empty string ends this directory's names; the two writes below end the
                // extension's directories and then the whole tree.
                index.write(0);
            }
            index.write(0);
        }
        index.write(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header holds the VPK signature, version 1 and the tree's size, which tells a reader
        // where the data begins.
        out.writeBytes(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x55AA1234).putInt(1).putInt(index.size()).array());
        out.writeBytes(index.toByteArray());
        out.writeBytes(data.toByteArray());
        return out.toByteArray();
    }

    /**
     * Names in the tree are UTF-8 and end with a zero byte.
     */
    private static void string(ByteArrayOutputStream out, String value) {
        out.writeBytes(value.getBytes(StandardCharsets.UTF_8));
        out.write(0);
    }
}
