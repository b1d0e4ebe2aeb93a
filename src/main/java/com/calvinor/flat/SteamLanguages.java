package com.calvinor.flat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Steam 的语言：下载游戏时可选的仓库语言，以及游戏可用来启动的语言，各带其名称。 */
final class SteamLanguages {
    /** Steam's language keys, in the order of the download screen's list (which reads 14 of them). */
    static final String[] KEYS = {
            "english", "schinese", "tchinese", "japanese", "koreana", "russian", "german",
            "french", "spanish", "brazilian", "portuguese", "italian", "polish", "turkish"};
    /** The game's own codes for the same languages, in the same order. */
    private static final String[] GMOD_KEYS = {
            "en", "zh-CN", "zh-TW", "ja", "ko", "ru", "de", "fr", "es-ES", "pt-BR", "pt-PT", "it", "pl", "tr"};
    private static final String[] NAMES = {
            "English", "简体中文", "繁體中文", "日本語", "한국어", "Русский", "Deutsch",
            "Français", "Español", "Português (Brasil)", "Português", "Italiano", "Polski", "Türkçe"};

    private SteamLanguages() {}

    /** The names of KEYS, in the same order. */
    static List<String> downloadNames() {
        return new ArrayList<>(Arrays.asList(NAMES));
    }

    /** The languages the game can be started in. */
    static String[] gmodKeys() {
        return GMOD_KEYS.clone();
    }

    /** The language's own name, for a Steam key or a game code, or the key itself for one not listed. */
    static String name(String key) {
        int index = Math.max(Arrays.asList(KEYS).indexOf(key), Arrays.asList(GMOD_KEYS).indexOf(key));
        return index < 0 ? key : NAMES[index];
    }
}
