/*
 * Encrypts and decrypts data with AES in CBC mode with PKCS5 padding, and converts between raw
 * bytes and URL-safe Base64 text. The string overloads Base64-decode the key, IV and ciphertext,
 * then delegate to the byte-array encrypt and decrypt methods. Those two methods print any crypto
 * exception and return null. The Base64 helpers turn null or empty input into empty output.
 */
package com.fenmevio.common.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * Description: AESTool的加密都是URL Safe Base64的编码<br>
 * 以字符串传入的密钥和IV需要先做URL Safe Base64解码<br>
 * </p>
 */
public class AESTools {

    /**
     * A new Cipher is built on every call, so calls share no state. PKCS5 padding rounds the
     * output up to the next full 16-byte block: 20 bytes of input give 32, and exactly 16 give 32.
     */
    public static byte[] encrypt(byte[] aData, byte[] aSecretKey, byte[] aIV) {
        byte[] result = null;
        try {
            IvParameterSpec lIV = new IvParameterSpec(aIV);
            SecretKeySpec lSecretKeySpec = new SecretKeySpec(aSecretKey, "AES");
            Cipher lCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            lCipher.init(Cipher.ENCRYPT_MODE, lSecretKeySpec, lIV);
            result = lCipher.doFinal(aData);
        } catch (Exception e) {
            // A bad key length (not 16, 24 or 32 bytes) or an IV that is not 16 bytes ends up
            // here, and the caller gets null.
            e.printStackTrace();
        }
        return result;
    }

    public static String encryptToBase64(String aData, byte[] aSecretKey, byte[] aIV) {
        // String.getBytes() uses the platform default charset, so the decrypting side must use the
        // same charset to get the text back.
        return encodeBase64UrlSafe(encrypt(aData.getBytes(), aSecretKey, aIV));
    }

    public static String encryptToBase64(byte[] aData, byte[] aSecretKey, byte[] aIV) {
        return encodeBase64UrlSafe(encrypt(aData, aSecretKey, aIV));
    }

    public static byte[] decrypt(byte[] aData, byte[] aSecretKey, byte[] aIV) {
        byte[] result = null;
        try {
            IvParameterSpec lIV = new IvParameterSpec(aIV);
            SecretKeySpec lSecretKeySpec = new SecretKeySpec(aSecretKey, "AES");
            Cipher lCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            lCipher.init(Cipher.DECRYPT_MODE, lSecretKeySpec, lIV);
            // With a wrong key or IV, the padding check usually fails and throws, so the method
            // returns null instead of garbled bytes.
            result = lCipher.doFinal(aData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    public static String decryptToString(String aBase64, byte[] aSecretKey, byte[] aIV) {
        // Base64 decoding runs outside decrypt's try block, so malformed input throws
        // IllegalArgumentException to the caller.
        byte[] tResult = decrypt(decodeBase64UrlSafe(aBase64), aSecretKey, aIV);
        if (tResult != null) {
            return new String(tResult);
        } else {
            return null;
        }

    }

    public static String encryptToBase64(String aData, String aSecretKey, String aIV) {

        byte[] lKey = decodeBase64UrlSafe(aSecretKey);
        byte[] lIV = decodeBase64UrlSafe(aIV);
        return encryptToBase64(aData.getBytes(), lKey, lIV);
    }

    public static String decryptToString(String aData, String aSecretKey, String aIV) {
        byte[] lKey = decodeBase64UrlSafe(aSecretKey);
        byte[] lIV = decodeBase64UrlSafe(aIV);
        byte[] raData = decodeBase64UrlSafe(aData);
        byte[] tResult = decrypt(raData, lKey, lIV);
        if (tResult == null) {
            return null;
        }
        return new String(tResult);
    }

    /**
     * 传入数据，返回URL Safe Base64编码后的字符串
     */
    public static String encodeBase64UrlSafe(String aData) {
        if (aData == null || aData.length() == 0) {
            return "";
        }
        // The URL encoder uses '-' and '_' in place of '+' and '/' and keeps '=' padding.
        return Base64.getUrlEncoder().encodeToString(aData.getBytes(StandardCharsets.UTF_8));
    }

    public static String encodeBase64UrlSafe(byte[] aData) {
        // 数据是空的话，就返回空字符串
        if (aData == null || aData.length == 0) {
            // A null result from encrypt also lands here, so a failed encryption yields "" rather
            // than null.
            return "";
        }
        return Base64.getUrlEncoder().encodeToString(aData);
    }

    /**
     * 传入URL Safe Base64编码的字符串，返回解码后的字节
     */
    public static byte[] decodeBase64UrlSafe(String aData) {
        if (aData == null || aData.length() == 0) {
            return new byte[0];
        }
        return Base64.getUrlDecoder().decode(aData.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * URL Safe Base64解码并转成字符串
     */
    public static String decodeBase64UrlSafeToString(String aData) {
        byte[] tRaData = decodeBase64UrlSafe(aData);
        // Decodes the bytes with the default charset, while encodeBase64UrlSafe(String) encodes
        // with UTF-8.
        return new String(tRaData);
    }

}
