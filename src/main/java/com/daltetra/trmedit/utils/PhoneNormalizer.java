/*
 * Returns the first three characters of numbers longer than nine characters, otherwise an empty
 * string.
 */
package com.daltetra.trmedit.utils;

public class PhoneNormalizer {

    public static String prefix(String number){
        if (number.length() > 9) {
            return number.substring(0, 3); // indica el prefijo
        }
        return "";
    }

}
