// Stand-in for the tax agency's Validador: checks a Spanish NIF (DNI, K/L/M), NIE or CIF by its control character.
package com.aeat.valida;

public class Validador {

    private static final String NIF_LETTERS = "TRWAGMYFPDXBNJZSQVHLCKE";
    private static final String CIF_LETTERS = "JABCDEFGHI";

    /** 1 for a well-formed number whose control character is right, 0 otherwise; upper-case letters only. */
    public int checkNif(String nif) {
        if (nif == null) {
            return 0;
        }
        if (nif.matches("[0-9]{8}[A-Z]")) {
            return nifLetter(nif.substring(0, 8)) == nif.charAt(8) ? 1 : 0;
        }
        if (nif.matches("[XYZ][0-9]{7}[A-Z]")) {
            return nifLetter("XYZ".indexOf(nif.charAt(0)) + nif.substring(1, 8)) == nif.charAt(8) ? 1 : 0;
        }
        if (nif.matches("[KLM][0-9]{7}[A-Z]")) {
            return nifLetter(nif.substring(1, 8)) == nif.charAt(8) ? 1 : 0;
        }
        if (nif.matches("[ABCDEFGHJNPQRSUVW][0-9]{7}[0-9A-J]")) {
            return cifControlMatches(nif) ? 1 : 0;
        }
        return 0;
    }

    private static char nifLetter(String digits) {
        return NIF_LETTERS.charAt(Integer.parseInt(digits) % 23);
    }

    private static boolean cifControlMatches(String cif) {
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            int d = cif.charAt(i + 1) - '0';
            sum += i % 2 == 1 ? d : (2 * d) / 10 + (2 * d) % 10;
        }
        int digit = (10 - sum % 10) % 10;
        char control = cif.charAt(8);
        char type = cif.charAt(0);
        boolean asLetter = control == CIF_LETTERS.charAt(digit);
        boolean asDigit = control == (char) ('0' + digit);
        if ("NPQRSW".indexOf(type) >= 0) {
            return asLetter;
        }
        if ("ABEH".indexOf(type) >= 0) {
            return asDigit;
        }
        return asLetter || asDigit;
    }
}
