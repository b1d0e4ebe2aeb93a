/*
 * Applies one enable/disable or delete action across the manual mods and scanned add-ons captured
 * at construction, and reports counts over that same set. The constructor drops built-in and
 * server-cache add-ons, so they are never counted or touched; run visits mods first, then add-ons.
 */
package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Batch operations across GMod client add-ons and custom-mode mods, each
 * handled through its own backing format.
 */
final class ModBatch {

    private final List<ModManager.ModEntry> mods = new ArrayList<>();
    private final List<GmodAddons.Addon> addons = new ArrayList<>();

    public ModBatch(Collection<ModManager.ModEntry> manualMods,
                    Collection<GmodAddons.Addon> scannedAddons) {
        mods.addAll(manualMods);
        for (GmodAddons.Addon a : scannedAddons)
            if (!a.builtin && !a.serverCache) addons.add(a);
    }

    public int count() { return mods.size() + addons.size(); }
    public long addonBytes() {
        long total = 0;
        // Negative sizes count as zero rather than lowering the total.
        for (GmodAddons.Addon addon : addons) total += Math.max(0, addon.size);
        return total;
    }
    /** Manual mods plus local add-ons. */
    public int permanent() {
        int total = mods.size();
        for (GmodAddons.Addon addon : addons) if (addon.local()) total++;
        return total;
    }
    /** Non-local add-ons that belong to more than one collection. */
    public int shared() {
        int total = 0;
        for (GmodAddons.Addon addon : addons)
            if (!addon.local()
                    && GmodAddons.mergeCollections(addon.meta.optJSONArray("collections"), null)
                    .length() > 1) total++;
        return total;
    }

    public void setEnabled(File root, File user, boolean enabled) throws IOException {
        run("updated", entry -> ModManager.setEnabled(entry, enabled),
                addon -> GmodAddons.setEnabled(root, user, addon, enabled));
    }

    public void delete(File root, File user) throws IOException {
        run("deleted", ModManager::remove,
                addon -> GmodAddons.remove(root, user, addon));
    }

    private void run(String verb, Step<ModManager.ModEntry> mod, Step<GmodAddons.Addon> gmod)
            throws IOException {
        List<String> failed = new ArrayList<>();
        for (ModManager.ModEntry entry : mods) {
            // Each item's failure is caught and recorded so the rest of the batch still runs.
            try { mod.run(entry); } catch (Exception e) { failed.add(entry.name + ": " + e.getMessage()); }
        }
        for (GmodAddons.Addon addon : addons) {
            try { gmod.run(addon); } catch (Exception e) { failed.add(addon.title() + ": " + e.getMessage()); }
        }
        // One IOException summarizes the batch: with 5 items and 2 failures the message reads "3
        // of 5 mods deleted; 2 失败（a: …; b: …）". With 4 failures, only the first three reasons are
        // listed, then "; …".
        if (!failed.isEmpty()) {
            throw new IOException((count() - failed.size()) + " of " + count() + " mods " + verb
                    + "; " + failed.size() + " 失败（"
                    + String.join("; ", failed.subList(0, Math.min(3, failed.size())))
                    + (failed.size() > 3 ? "; …" : "") + ")");
        }
    }

    /**
     * Declared to throw Exception so lambdas wrapping calls with checked exceptions can be passed;
     * run catches whatever they throw.
     */
    public interface Step<T> { void run(T value) throws Exception; }
}
