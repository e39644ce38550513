package com.daltetra.trmedit.utils;

import android.util.Patterns;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class Validation {

	public static boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * 
	 * @param mStrPassword
	 *            at least 6 characters with a lowercase and an uppercase letter
	 * @return true/false
	 */
	public static boolean isValidPassword(String mStrPassword) {
		Pattern passwordPattern = Pattern
				.compile("(?=.*?[a-z])(?=.*?[A-Z]).{6,}");
		return passwordPattern.matcher(mStrPassword).matches();
	}

	
	/**
	 * Return if data is older than x years from reference date
	 * 
	 * @param referenceDate
	 * @param date
	 * @param yearsOld
	 * @return
	 */
	public static boolean isOlderThanXYears(Date referenceDate, Date date,
			int yearsOld) {
		Calendar c = Calendar.getInstance();
	    c.setTime(referenceDate);
	    c.add(Calendar.YEAR, -yearsOld);
	    return date.before(c.getTime());
	}

}
