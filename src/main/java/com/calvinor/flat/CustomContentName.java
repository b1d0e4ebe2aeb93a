package com.calvinor.flat;

/**
 * custom/ 中条目的名称规则：禁用的条目带有 {@link ModManager#DISABLED_PREFIX} 前缀。
 */
final class CustomContentName {
    private CustomContentName() {}

    static final class Parsed {
        final String canonicalName;
        final boolean enabled;

        Parsed(String canonicalName, boolean enabled) {
            this.canonicalName = canonicalName;
            this.enabled = enabled;
        }
    }

    /** The name without the disabled prefix, or null for hidden files, markers and empty names. */
    static Parsed parse(String fileName) {
        if (fileName == null) return null;
        boolean enabled = !fileName.startsWith(ModManager.DISABLED_PREFIX);
        String canonical = enabled ? fileName : fileName.substring(ModManager.DISABLED_PREFIX.length());
        if (canonical.isEmpty() || canonical.startsWith(".")) return null;
        return new Parsed(canonical, enabled);
    }

    static String physicalName(String canonicalName, boolean enabled) {
        return enabled ? canonicalName : ModManager.DISABLED_PREFIX + canonicalName;
    }
}
