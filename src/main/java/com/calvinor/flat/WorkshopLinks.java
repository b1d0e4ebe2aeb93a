package com.calvinor.flat;

/** 创意工坊网页的地址。 */
final class WorkshopLinks {
    private WorkshopLinks() {}

    /**
     * The item page for an ID or item link typed in the field, or null when the field is empty or
     * names no item, so the browser opens on its start page instead.
     */
    static String itemPage(String field) {
        if (field == null || field.trim().isEmpty()) return null;
        try {
            return "https://steamcommunity.com/sharedfiles/filedetails/?id="
                    + Long.toUnsignedString(SteamFiles.workshopId(field));
        } catch (IllegalArgumentException invalid) {
            // workshopId refuses what is neither digits nor an item link; URI.create and
            // parseUnsignedLong throw subclasses of this too.
            return null;
        }
    }
}
