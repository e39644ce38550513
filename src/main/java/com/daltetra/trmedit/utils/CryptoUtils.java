/*
 * Computes lowercase hex SHA-1 digests of ISO-8859-1 text, and builds a signature from a booking's
 * price and TPVParams fields. A MessageDigest is created once per algorithm name and cached in a
 * shared static map; each hash resets the cached instance so it can be reused.
 */
package com.daltetra.trmedit.utils;

import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.TPVParams;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * utility for cryto functions
 */
public class CryptoUtils {

    /**
     * Created lazily on first use; holds one digest per algorithm name.
     */
    private static Map<String, MessageDigest> digests;

    private static MessageDigest getDigest(String algorithm) {
        try {
            if (digests == null) {
                digests = new HashMap<String, MessageDigest>();
            }

            // An unavailable algorithm makes this method return null.
            if (digests.get(algorithm) != null) {
                return digests.get(algorithm);
            }

            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digests.put(algorithm, digest);

            return digest;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

    }

    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            // Each byte yields two hex digits, high nibble first, so 0xA5 gives "a" then "5". The
            // unsigned shift plus mask keeps negative bytes from sign-extending, and the do-while
            // runs exactly twice.
            int halfOfByte = (aData >>> 4) & 0x0F;
            int twoHalfBytes = 0;

            do {
                if ((0 <= halfOfByte) && (halfOfByte <= 9))
                    buf.append((char) ('0' + halfOfByte));
                else
                    buf.append((char) ('a' + (halfOfByte - 10)));
                halfOfByte = aData & 0x0F;
            } while (twoHalfBytes++ < 1);
        }
        return buf.toString();
    }

    public static String getSHA1(String text) {
        try {
            MessageDigest sha1 = getDigest("SHA-1");
            // ISO-8859-1 maps each char to one byte, so text.length() equals the byte count.
            // digest() finishes the hash and resets the cached instance for the next call.
            sha1.update(text.getBytes("iso-8859-1"), 0, text.length());
            byte[] sha1hash = sha1.digest();
            return convertToHex(sha1hash);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }


    /**
     * get cryto sign for recived booking
     * @param booking
     * @param tpvParams
     * @return
     */
    public static String getSignature(Booking booking, TPVParams tpvParams ){
        // The amount is in cents, so a price of 12.5 gives 1250. It is followed, with no
        // separators and in this order, by the order number, merchant code, currency, transaction
        // type, notification URL and password.
        return getSHA1(
                Math.round(booking.getPrice()*100.0F)+
                        tpvParams.getOrderNumber()+
                        tpvParams.getMerchantCode()+
                        tpvParams.getCurrency()+
                        tpvParams.getMerchantTransactionType()+
                        tpvParams.getMerchantUrlNotification()+
                        tpvParams.getMerchantPassword());
    }
}
