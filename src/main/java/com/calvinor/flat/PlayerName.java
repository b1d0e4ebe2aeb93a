/*
 * Validates a player name and renders it as a quoted config line. Rejected names raise
 * IllegalArgumentException carrying a user-facing message.
 */
package com.calvinor.flat;

import java.nio.charset.StandardCharsets;

final class PlayerName {
    static final String KEY="gmod_player_name",DEFAULT="unnamed";
    static final String CONFIG="android_player_name.cfg";
    /**
     * The limit counts UTF-8 bytes, not characters.
     */
    private static final int MAX_UTF8_BYTES=31;
    private PlayerName(){}
    public static String validate(String raw){
        if(raw==null)throw new IllegalArgumentException("输入玩家名称。");
        // The scan runs before trimming, so a leading tab is rejected, not trimmed; lone
        // surrogates are caught as SURROGATE.
        for(int i=0;i<raw.length();){
            int point=raw.codePointAt(i),type=Character.getType(point);
            if(point=='\"'||Character.isISOControl(point)||type==Character.FORMAT||type==Character.SURROGATE)
                throw new IllegalArgumentException("移除双引号以及不可见或控制字符。");
            i+=Character.charCount(point);
        }
        String name=raw.trim();
        if(name.isEmpty())throw new IllegalArgumentException("输入玩家名称。");
        // Ten CJK characters take 30 bytes and pass; eleven take 33 and fail.
        if(name.getBytes(StandardCharsets.UTF_8).length>MAX_UTF8_BYTES)
            throw new IllegalArgumentException("玩家名称太长。请缩短以满足游戏的限制。");
        return name;
    }
    public static String config(String raw){
        // Null yields an empty string; rejecting quotes keeps the value from closing early.
        return raw==null?"":"name \""+validate(raw)+"\"\n";
    }
}
