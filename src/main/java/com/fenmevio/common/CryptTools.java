/*
 * Encrypts or decrypts strings with AESTools using fixed key and IV strings. Null or empty input
 * returns "" without calling AESTools.
 */
package com.fenmevio.common;

import com.fenmevio.common.security.AESTools;

import org.apache.commons.lang3.StringUtils;

public class CryptTools {
    private static final String AES_KEY = "GzRwPZgZprtesTei_bQsJg==";
    private static final String AES_IV = "8cbKi32JcLQwzsN8bCvh_w==";

    public static String encrypt(String str) {
        return StringUtils.isEmpty(str) ? "" : AESTools.encryptToBase64(str, AES_KEY, AES_IV);
    }

    public static String decrypt(String str) {
        return StringUtils.isEmpty(str) ? "" : AESTools.decryptToString(str, AES_KEY, AES_IV);
    }

}
