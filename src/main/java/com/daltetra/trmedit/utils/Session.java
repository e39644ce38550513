/*
 * Static store for the signed-in session: token, email and password live in the SharedPreferences
 * passed to initialize, while the current User is kept in memory only and cleared on each
 * initialize. initialize must be called first, since every preference accessor reads sp. The token
 * is what CustomJsonObjectRequest sends as the bearer header. Passwords pass through
 * encryptStringValue and decryptStringValue, which use whichever encrypter initialize picked.
 */
package com.daltetra.trmedit.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.daltetra.trmedit.data.model.User;
import com.daltetra.trmedit.utils.encryption.DesEncrypter;
import com.daltetra.trmedit.utils.encryption.KeyStoreHelper;

public class Session {
	// sharedpreferencies
	private static SharedPreferences sp;
	private static DesEncrypter desEncrypter;
	private static KeyStoreHelper keyStoreHelper;


	private static User currentUser;
	private static String currentMail;

	public static void initialize(SharedPreferences sharedPreferences, Context context) {
		sp = sharedPreferences;
		currentUser = null;

		// API 17 and below use DesEncrypter; newer devices use KeyStoreHelper and fall back to
		// DesEncrypter only when it cannot be obtained.
		if ((android.os.Build.VERSION.SDK_INT <= 17)
				) {
			desEncrypter = DesEncrypter.getInstance();
		} else {
			keyStoreHelper = KeyStoreHelper.getInstance(context);
			if (keyStoreHelper == null)
				desEncrypter = DesEncrypter.getInstance();
		}

	}

	private void Session() {

	}

	// /////////////////TOKEN////////////////////////

	public static boolean existToken() {
		return sp.getString("token",null) != null;
	}

	public static String getToken() {
		return sp.getString("token",null);
	}

	public static boolean setToken(String newToken) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("token", newToken);
		// commit writes synchronously and reports whether the write succeeded; the same holds for
		// every setter and remover here.
		return editor.commit();
	}

	public static boolean removeToken() {
		SharedPreferences.Editor editor = sp.edit();
		editor.remove("token");
		return editor.commit();
	}

	// /////////////////MAIL////////////////////////

	public static String getMail() {
		return sp.getString("currentmail", null);
	}

	public static boolean setMail(String newMail) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("currentmail", newMail);
		return editor.commit();
	}

	public static boolean removeMail() {
		SharedPreferences.Editor editor = sp.edit();
		editor.remove("currentmail");
		return editor.commit();
	}


	// /////////////////Password////////////////////////

	public static boolean setPassword(String newPassText) {
		String encryptPassword = encryptStringValue(newPassText);

		SharedPreferences.Editor editor = sp.edit();
		editor.putString("currentpassword", encryptPassword);
		return editor.commit();
	}

	public static String getPassword() {
		String passString = sp.getString("currentpassword", null);
		return decryptStringValue(passString);
	}

	public static boolean removePassword() {
		SharedPreferences.Editor editor = sp.edit();
		editor.remove("currentpassword");
		return editor.commit();
	}


	public static void setCurrentUser(User user) {
		currentUser = user;
	}

	public static User getCurrentUser() {
		return currentUser;
	}

	private static String encryptStringValue(String plainText) {
		String hashedPassword = plainText;
		// Uses DesEncrypter when initialize chose it, otherwise KeyStoreHelper; if neither exists
		// or the encrypter returns null, the text is stored unchanged.
		if ((android.os.Build.VERSION.SDK_INT <= 17 || keyStoreHelper == null) && desEncrypter != null) {
			hashedPassword = desEncrypter.encrypt(plainText);
			if (hashedPassword == null)
				return plainText;
		} else if(keyStoreHelper != null) {
			hashedPassword = keyStoreHelper
					.encryptString(plainText);
			if (hashedPassword == null)
				return plainText;
		}

		return hashedPassword;
	}

	private static String decryptStringValue(String encryptedValue) {
		if (encryptedValue == null)
			return null;

		String originalValue = encryptedValue;

		// Mirrors the encrypter choice of encryptStringValue; when decryption returns null the
		// stored string is handed back as is, so a value saved without encryption is returned as
		// saved.
		if ((android.os.Build.VERSION.SDK_INT <= 17 || keyStoreHelper == null) && desEncrypter != null) {
			originalValue = desEncrypter.decrypt(encryptedValue);
			if (originalValue == null)
				return encryptedValue;
		} else if(keyStoreHelper != null) {
			originalValue = keyStoreHelper.decryptString(encryptedValue);
			if (originalValue == null)
				return encryptedValue;
		}

		return originalValue;
	}
}
