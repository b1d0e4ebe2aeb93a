package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * “全部启用 / 全部禁用”：when anything that can be switched is off, the action turns every such
 * item on; otherwise it turns them all off. ModBatch does the work per item.
 */
final class ModToggleAll {
    final boolean enable;
    private final ModBatch batch;

    ModToggleAll(List<ModManager.GameSection> sections, List<GmodAddons.Addon> remote, List<GmodAddons.Addon> local) {
        List<ModManager.ModEntry> mods = new ArrayList<>();
        List<GmodAddons.Addon> addons = new ArrayList<>();
        // Conflicting items have no switch on the screen, and ModBatch leaves out built-in ones.
        for (ModManager.GameSection section : sections)
            for (ModManager.ModEntry mod : section.mods) if (!mod.conflict) mods.add(mod);
        for (List<GmodAddons.Addon> list : List.of(remote, local))
            for (GmodAddons.Addon addon : list) if (!addon.conflict && !addon.builtin) addons.add(addon);
        enable = mods.stream().anyMatch(mod -> !mod.enabled) || addons.stream().anyMatch(addon -> !addon.enabled);
        mods.removeIf(mod -> mod.enabled == enable);
        addons.removeIf(addon -> addon.enabled == enable);
        batch = new ModBatch(mods, addons);
    }

    /** How many items the action changes. */
    int count() {
        return batch.count();
    }

    void apply(File root, File user) throws IOException {
        batch.setEnabled(root, user, enable);
    }
}
