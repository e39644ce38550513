/*
 * String helpers: null-or-empty checks and ordering, parsing of decimal text written with a comma
 * or dot, hour:minute formatting of durations, zero padding, and a blocking HTTP lookup of the
 * device's external IP address.
 */
package com.daltetra.trmedit.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.equals("");
    }

    /** Orders two strings; an empty one sorts after a non-empty one, and two empty ones are equal. */
    public static int compareEmptyLast(String mine, String other) {
        boolean mineEmpty = isEmpty(mine);
        boolean otherEmpty = isEmpty(other);
        if (mineEmpty || otherEmpty) return mineEmpty == otherEmpty ? 0 : (mineEmpty ? 1 : -1);
        return mine.compareTo(other);
    }
	
	/**
	 * Transforma un string en un float
	 * @param valor
	 * @return el valor en float, NaN si no es posible convertirlo
	 */
	public static float toFloat(String valor){
		float number;
		// A comma is read as a decimal point and the result rounded to two places: "3,456" scales
		// to 345.6, rounds to 346, and gives 3.46. Null or unparsable input yields NaN.
		try{
			// Rounding
			number = (float) Math.round(Float.parseFloat(valor.replace(",", ".")) * 100) / 100;
		}
		catch(NumberFormatException e){
			return Float.NaN;
		}
		catch(NullPointerException e){
			return Float.NaN;
		}
		
		return number;
	}

    public static String toTime(long miliseconds) {
        long seconds = miliseconds / 1000;
        // Seconds are dropped and hours are not capped: 3723000 ms is 3723 s, giving 1 hour and 62
        // % 60 = 2 minutes, so "1:02".
        return seconds / 3600 + ":" + leadingZeroes((int) (seconds / 60 % 60), 2);
    }

    public static String leadingZeroes(int number, int lenght) {
        String aux = String.valueOf(number);
        while (aux.length() < lenght)
            aux = "0" + aux;
        return aux;
    }


    public static String getExternalIPAddress() {
        String ipaddress = "";
        HttpURLConnection connection = null;
        BufferedReader in = null;
        try {
            URL url = new URL("http://ipcheck.example/getip.php");
            connection = (HttpURLConnection) url.openConnection();
            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Only the first line of the reply is returned, and any exception yields an empty
            // string; the network call runs on the calling thread.
            ipaddress = in.readLine();
            in.close();
            return ipaddress;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (connection != null) connection.disconnect();
        }
        return "";
    }
}
