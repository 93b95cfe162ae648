/*
 * Encrypts a string with AES, keyed directly by the UTF-8 bytes of a key string, and returns the
 * raw ciphertext, or null after reporting and logging any failure.
 */
package com.alrotra.in.g;

import android.content.ContentValues;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    public static byte[] encrypt(String content, String key) {
        byte[] byteRet = null;
        try {
            // The key's UTF-8 bytes must be 16, 24 or 32 long; any other length makes init throw,
            // so the method returns null.
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("utf-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            byte[] byteContent = content.getBytes("utf-8");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byteRet = cipher.doFinal(byteContent);
        } catch (Exception e) {
            ContentValues values = new ContentValues();
            values.put("message:", "exception:" + e.getMessage());
            Tracer.trackAction("aE", values);
            Logger.error("AESSignature", "Aes加密失败", e);
        }
        return byteRet;
    }
}
