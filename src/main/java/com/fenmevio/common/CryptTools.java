package com.fenmevio.common;

import com.fenmevio.common.security.AESTools;

import org.apache.commons.lang3.StringUtils;

public class CryptTools {
    private static final String AES_KEY = "AES_KEY_PLACEHOLDER";
    private static final String AES_IV = "AES_IV_PLACEHOLDER";

    public static String encrypt(String str) {
        return StringUtils.isEmpty(str) ? "" : AESTools.encryptToBase64(str, AES_KEY, AES_IV);
    }

    public static String decrypt(String str) {
        return StringUtils.isEmpty(str) ? "" : AESTools.decryptToString(str, AES_KEY, AES_IV);
    }

}
