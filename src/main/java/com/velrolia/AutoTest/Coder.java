/*
 * Static helpers that Base64-encode and decode byte arrays and run AES encryption or decryption
 * with a Cipher transformation string chosen by the caller.
 */
package com.velrolia.AutoTest;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Coder {
    public static final String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static final byte[] decodeBase64Bytes(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }
    /**
     * type goes straight to Cipher.getInstance and selects mode and padding. SecretKeySpec is
     * built outside the try, so its exceptions reach the caller. Failures in getInstance, init or
     * doFinal, such as a key that is not 16, 24 or 32 bytes, are printed and give null.
     */
    public static byte[] encryptAES(byte[] pwd, String type,byte[] data) {
        SecretKeySpec key = new SecretKeySpec(pwd, "AES");
        Cipher c;
        byte[] encode_content = null;
        try {
            c = Cipher.getInstance(type);
            c.init(Cipher.ENCRYPT_MODE, key);
            encode_content = c.doFinal(data);
            return encode_content;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encode_content;
    }

    public static byte[] decryptAES(byte[] pwd, String type, byte[] data) {
        SecretKeySpec key = new SecretKeySpec(pwd, "AES");
        Cipher c;
        byte[] decode_content = null;
        try {
            c = Cipher.getInstance(type);
            c.init(Cipher.DECRYPT_MODE, key);
            decode_content = c.doFinal(data);
            return decode_content;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decode_content;
    }

}
