/*
 * Encrypts text with AES in ECB mode with PKCS5 padding and returns the ciphertext as Base64.
 */
package kd.fi.er.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加密(AES/ECB/PKCS5Padding, 结果 Base64 编码), 用于发票云请求参数
 */
public class AES128 {

    public static String encrypt(String content, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key's UTF-8 bytes are used directly, so they must be 16, 24 or 32 bytes long; a
        // 16-character ASCII key selects AES-128, and any other length makes init throw.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }
}
