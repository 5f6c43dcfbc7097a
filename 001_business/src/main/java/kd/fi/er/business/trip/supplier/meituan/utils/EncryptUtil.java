/*
 * Encrypts and decrypts text with AES-GCM under a key derived from a passphrase. Both directions
 * use the cipher method, and aesDecrypt reads back the byte layout that aesEncrypt writes.
 */
package kd.fi.er.business.trip.supplier.meituan.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 美团私钥加解密: AES-128/GCM, 密钥取 key 的 SHA-256 前16字节, 密文为 Base64(随机IV + 密文);
 * 解密非本方法所加密的文本时抛出异常
 */
public class EncryptUtil {
    /**
     * A 12-byte IV comes first in every output.
     */
    private static final int IV_LENGTH = 12;

    public static String aesEncrypt(String content, String key) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV means that encrypting the same text twice gives different results.
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(content.getBytes(StandardCharsets.UTF_8));
        // Example: 5 bytes of text give 21 cipher bytes including the 16-byte tag, 33 bytes with
        // the IV, and 44 Base64 characters.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return Base64.getEncoder().encodeToString(result);
    }

    public static String aesDecrypt(String content, String key) throws Exception {
        byte[] data = Base64.getDecoder().decode(content);
        // Input under 12 decoded bytes gives a negative length and throws; a wrong key or altered
        // bytes fail tag verification.
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH)).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        // A passphrase of any length works, because the hash always yields 32 bytes, which are cut
        // to 16 for AES-128.
        byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
