package com.calvinor.flat;

import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;

/**
 * 每个进程在首次使用 Steam 前的准备（启动器与游戏进程都会调用）。
 *
 * The Steam client library needs nothing from the app beyond the ciphers of Steam's protocol
 * (AES for the connection and content, RSA for the sign-in, SHA-1 for the content checks); a device
 * that lacks one is told so once, before any session, rather than midway through a sign-in.
 */
final class SteamRuntime {
    private static volatile boolean prepared;

    private SteamRuntime() {}

    static void prepare(Context context) throws IOException {
        if (prepared) return;
        synchronized (SteamRuntime.class) {
            if (prepared) return;
            try {
                MessageDigest.getInstance("SHA-1");
                Cipher.getInstance("AES/CBC/PKCS5Padding");
                Cipher.getInstance("RSA/ECB/PKCS1Padding");
            } catch (GeneralSecurityException e) {
                throw new IOException("此设备不支持 Steam 所需的加密算法。", e);
            }
            prepared = true;
        }
    }
}
