package com.belnelia.base.util;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Encrypts texts that this app hands between its own parts (e.g. a cast title from the DLNA side
 * to the player): Base64 of DES/ECB/PKCS5 over UTF-8, with the app's own key.
 */
public class DESCoder {

    private static final String TAG = "DESCoder";

    private static final byte[] KEY = "tvlRmt17".getBytes(Charset.forName("UTF-8"));

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final DESCoder INSTANCE = new DESCoder();

    public static DESCoder getInstance() {
        return INSTANCE;
    }

    /**
     * Null stays null; returns the input unchanged when it cannot be encrypted.
     */
    public String ebotongEncrypto(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(UTF8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtil.e(TAG, "encrypt failed: " + e);
            return plain;
        }
    }

    /**
     * Returns the input unchanged when it is not a text this coder encrypted.
     */
    public String ebotongDecrypto(String secret) {
        if (secret == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(secret, Base64.DEFAULT);
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(in), UTF8);
        } catch (Exception e) {
            return secret;
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, factory.generateSecret(new DESKeySpec(KEY)));
        return cipher;
    }
}
