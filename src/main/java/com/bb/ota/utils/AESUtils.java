/*
 * Decrypts AES/CBC/PKCS5Padding data. decryptString decodes the data, key and IV from URL-safe
 * Base64 and turns the bytes from decrypt into a String with the platform default charset. decrypt
 * catches every cipher error, logs it and returns null, which decryptString passes on. Base64
 * decoding happens outside that catch, so malformed input throws instead.
 */
package com.bb.ota.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

public class AESUtils {

    public static String decryptString(String data, String keyString, String ivString) {
        byte[] bData = Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP);
        byte[] key = Base64.decode(keyString, Base64.URL_SAFE | Base64.NO_WRAP);
        byte[] iv = Base64.decode(ivString, Base64.URL_SAFE | Base64.NO_WRAP);
        byte[] decryptedData = decrypt(bData, key, iv);
        if (decryptedData != null)
            return new String(decryptedData);
        return null;
    }

    public static byte[] decrypt(byte[] data, byte[] keyR, byte[] ivR){
        try {
            // The key must decode to 16, 24 or 32 bytes to be a valid AES key.
            SecretKeySpec key = new SecretKeySpec(keyR, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // CBC needs a 16-byte IV. Any other length fails in init and ends in the null return.
            IvParameterSpec iv = new IvParameterSpec(ivR);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            return cipher.doFinal(data);
        }catch (Exception e) {
            Timber.e(e, "AESUtils decrypt error");
        }
        return null;
    }
}
