/*
 * Encrypts one string per call, building the key and the cipher fresh each time. The key depends
 * only on the package name, so equal inputs always give equal Base64 output.
 */
package com.miririx.baodai.util;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 上送敏感字段的加密：AES/ECB/PKCS5Padding，密钥为应用包名 UTF-8 字节的 MD5（16 字节），结果 Base64（不换行）
 */
public class CipherUtils {

    public static String encrypt(Context context, String content) {
        // Null passes through as null; an empty string still encrypts to one padded 16-byte block.
        if (content == null) {
            return null;
        }
        try {
            byte[] key = MessageDigest.getInstance("MD5")
                    .digest(context.getPackageName().getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }
}
