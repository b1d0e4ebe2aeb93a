package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Workshop items of games other than Garry's Mod: each is a folder workshop_<id> in the game's
 * custom folder, which the mod manager lists and switches like any custom folder.
 */
final class SteamWorkshopInstall {
    static final String PREFIX = "workshop_";

    private SteamWorkshopInstall() {}

    /** Installed items by id: {update time in seconds, bytes}; unreadable ones count as absent. */
    static Map<Long, long[]> installed(File customRoot) {
        Map<Long, long[]> result = new HashMap<>();
        File[] children = customRoot.listFiles();
        if (children == null) return result;
        for (File child : children) {
            CustomContentName.Parsed parsed = CustomContentName.parse(child.getName());
            File metadata = new File(child, GmodAddons.METADATA);
            if (parsed == null || !parsed.canonicalName.matches(PREFIX + "[0-9]{1,20}") || !metadata.isFile()) continue;
            try {
                JSONObject meta = new JSONObject(new String(Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8));
                result.put(Long.parseUnsignedLong(parsed.canonicalName.substring(PREFIX.length())),
                        new long[]{meta.optLong("time"), meta.optLong("size")});
            } catch (IOException | JSONException | NumberFormatException unreadable) {
                // Offered for download again.
            }
        }
        return result;
    }

    static void install(File customRoot, SteamDownloads.WorkshopItem item) throws Exception {
        install(customRoot, item.id, item.folder, item.metadata);
    }

    /**
     * Installs a prepared item (SteamDownloads.WorkshopItem's id, folder and metadata) in place of
     * an earlier version. A disabled earlier version stays disabled, by its name or by its marker.
     */
    static void install(File customRoot, long id, File prepared, JSONObject metadata) throws Exception {
        String name = PREFIX + Long.toUnsignedString(id);
        File enabled = new File(customRoot, name);
        File disabled = new File(customRoot, CustomContentName.physicalName(name, false));
        File target = disabled.exists() && !enabled.exists() ? disabled : enabled;
        boolean marked = new File(target, ModManager.DISABLED_MARKER).isFile();
        JSONObject meta = new JSONObject(metadata.toString()).put("size", GmodAddons.size(prepared));
        GmodAddons.place(prepared, target, meta);
        if (marked) Files.createFile(new File(target, ModManager.DISABLED_MARKER).toPath());
    }
}
