/*
 * Keeps one RSA key pair in the Android keystore under a fixed alias and uses it to turn strings
 * into Base64 ciphertext with the public key and back with the private key. getInstance builds and
 * caches a single helper; the constructor loads the keystore and creates the key pair only if the
 * alias is absent. encryptString and decryptString look up the entry by alias on every call, so
 * they rely on the keystore having been loaded and the key pair existing. Both return null for
 * null input and for any failure.
 */
package com.daltetra.trmedit.utils.encryption;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class KeyStoreHelper {

    /**
     * Cached instance. It is assigned only after the constructor succeeds, so a failed attempt
     * leaves it null and the next getInstance call tries again.
     */
    private static KeyStoreHelper keyStoreHelper = null;

    private final String KEY_ALIAS = "key_alias";

    /**
     * Loaded only on API 18 and above. Every method except the constructor dereferences it without
     * a null check.
     */
    private KeyStore ks = null;

    private KeyStoreHelper(Context context) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        // Don't work for API < 18
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ks = KeyStore.getInstance("AndroidKeyStore");
            // Loading with a null parameter initialises the provider. KeyStore methods such as
            // containsAlias throw KeyStoreException if it has not been loaded first.
            ks.load(null);
            createNewKeys(context);
        } else {
            Log.d("KeyStoreHelper", "Not support, API min 18");
        }
    }

    /**
     * Returns null below API 18 or when construction throws, so callers must check the result
     * before using it.
     */
    public static KeyStoreHelper getInstance(Context context) {
        // Don't work for API < 18
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (keyStoreHelper != null) {
                return keyStoreHelper;
            } else {
                try {
                    keyStoreHelper = new KeyStoreHelper(context);
                    return keyStoreHelper;
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        } else {
            Log.d("KeyStoreHelper", "Not support, API min 18");
            return null;
        }

    }

    /**
     * Copies every alias in the keystore into a list. The list is empty if there are none, and the
     * method returns null if the keystore rejects the query.
     */
    private List<String> getKeyAliasesList() {
        List<String> keyAliases = new ArrayList<>();

        Enumeration<String> aliases;
        try {
            aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                keyAliases.add(aliases.nextElement());
            }
            return keyAliases;
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Generates the pair only when the alias is missing, so repeated calls keep the existing key
     * and earlier ciphertext stays decryptable. The certificate is valid from now for 100 years
     * with serial 1. Errors are only printed. Afterwards ks.getEntry returns null, so
     * encryptString and decryptString fall into their catch blocks and return null.
     */
    public void createNewKeys(Context context) {
        try {
            // Create new key if needed
            if (!ks.containsAlias(KEY_ALIAS)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 100);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(KEY_ALIAS)
                        .setSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                // With the AndroidKeyStore provider, the generated pair is stored under the alias
                // from the spec. That is why the returned KeyPair is not kept.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                generator.initialize(spec);

                generator.generateKeyPair();
            }
        } catch (Exception e ) {
            e.printStackTrace();
        }
    }

    public String encryptString(String initialText) {

        if (initialText == null) {
            return null;
        }

        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(KEY_ALIAS, null);
            Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Encrypts with the public key from the entry's certificate, using RSA with PKCS#1
            // v1.5 padding. The UTF-8 input must fit in one RSA block, which is the key size in
            // bytes minus 11.
            input.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            CipherOutputStream cipherOutputStream = new CipherOutputStream(
                    outputStream, input);
            cipherOutputStream.write(initialText.getBytes("UTF-8"));
            // Closing the stream calls doFinal. Without it the RSA block is never produced and the
            // output array stays empty.
            cipherOutputStream.close();

            byte[] vals = outputStream.toByteArray();

            return Base64.encodeToString(vals, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String decryptString(String cipherText) {
        if (cipherText == null) {
            return null;
        }

        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(KEY_ALIAS, null);
            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(Base64.decode(cipherText, Base64.DEFAULT)), output);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            // read returns 0 to 255 per byte and -1 at the end. The cast restores the signed
            // value, for example 200 becomes -56.
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte)nextByte);
            }

            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }

            // Decodes as UTF-8 to match the charset used in encryptString.
            return new String(bytes, 0, bytes.length, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
