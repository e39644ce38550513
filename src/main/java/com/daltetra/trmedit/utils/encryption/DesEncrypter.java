package com.daltetra.trmedit.utils.encryption;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesEncrypter {

    /*
     * Constants
     */
    static final String KEY = "key";

    /*
     * Instance variables
     */
    Cipher ecipher;
    Cipher dcipher;
    private final SecretKey secretKey;
    private static DesEncrypter desEncrypter = null;

    private DesEncrypter(SecretKey key) throws Exception {
        secretKey = key;
        ecipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        dcipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        // initialize the ciphers with the given key
        ecipher.init(Cipher.ENCRYPT_MODE, key);
        dcipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ecipher.getIV()));
    }

    public static DesEncrypter getInstance() {
        if (desEncrypter != null) {
            return desEncrypter;
        } else {
            try {
                return new DesEncrypter(getSecretKey());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    private static SecretKey stringToSecret(String str) {
        byte[] encryptionKey = Base64.decode(str, Base64.DEFAULT);
        return new SecretKeySpec(encryptionKey, 0, encryptionKey.length, "AES");
    }

    private static SecretKey getSecretKey() throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] encryptionKey = Base64.decode("DESKEYPLACEHOLDER", Base64.DEFAULT);
        DESKeySpec desKeySpec = new DESKeySpec(encryptionKey);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey key = keyFactory.generateSecret(desKeySpec);
        return key;
    }

    /**
     * Encrypt a string
     *
     * @param unencrypted_string : The string to be encrypted
     * @return The encrypted string
     */
    public String encrypt(String unencrypted_string) {
        try {
            // encode the string into a sequence of bytes using the named charset
            byte[] utf8 = unencrypted_string.getBytes("UTF8");
            // encrypt
            byte[] enc = ecipher.doFinal(utf8);
            byte[] iv = ecipher.getIV();
            byte[] out = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            // encode to base64
            return Base64.encodeToString(out, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decrypt a string
     *
     * @param encrypted_string : The string to be decrypted
     * @return The decrypted string
     */
    public String decrypt(String encrypted_string) {
        try {
            // decode with base64 to get bytes
            byte[] dec = Base64.decode(encrypted_string, Base64.DEFAULT);
            int ivLength = dcipher.getBlockSize();
            dcipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(dec, 0, ivLength));
            byte[] utf8 = dcipher.doFinal(dec, ivLength, dec.length - ivLength);
            // create new string based on the specified charset
            return new String(utf8, "UTF8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
