/*
 * Process-wide static configuration: the backend environment, seeded from BuildConfig and
 * switchable at run time, a debug flag gating all logging, the device language, and a small
 * key-value register in private SharedPreferences holding flags and a stored promotion code.
 * initialize must be called before the register methods persist anything; until then reads return
 * the given default and writes are dropped. The promotion code also has an in-memory copy that
 * serves as the fallback when no stored code exists.
 */
package com.daltetra.trmedit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.daltetra.trmedit.BuildConfig;

import java.util.Locale;

public class Settings {
    public enum NetworkEnv {
        DEVELOPMENT, CERTIFICATION, PRODUCTION;

        @Override
        public String toString() {
            // Returns the short codes DEV, PRE and PRO; any constant not matched earlier falls to
            // PRO.
            switch (this) {
                case DEVELOPMENT:
                    return "DEV";
                case CERTIFICATION:
                    return "PRE";
                default:// PRODUCTION
                    return "PRO";
            }
        }
    }

    /**
     * environment can be changed by setNetworkEnvironment or enableDevelopment, but
     * environmentNewApi only ever holds the BuildConfig value.
     */
    private static NetworkEnv environment =  BuildConfig.environment;
    private static NetworkEnv environmentNewApi =  BuildConfig.environmentNewApi;

    /**
     * False unless enableDevelopment runs; while false, logDebug and logStackTrace write nothing.
     */
    private static boolean debugMode;
    private final static String DEBUG_TAG = "DEBUGINFO";

    public static void initialize(Context context) {
        register = context.getSharedPreferences(REG_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

	public static void logDebug(String message) {
        // Null or empty messages are skipped even in debug mode.
        if (debugMode && !StringUtils.isEmpty(message) )
            Log.d(DEBUG_TAG, message);
    }

    public static void logStackTrace(Exception e) {
        if (debugMode) {
            Log.e(DEBUG_TAG, e.getClass().toString() + " - " + e.getMessage());
            // Each stack frame is logged as its own error line under the same tag.
            for (StackTraceElement el : e.getStackTrace())
                Log.e(DEBUG_TAG, el.toString());
        }
    }

    public static void setNetworkEnvironment(NetworkEnv networkEnv) {
        environment = networkEnv;
    }

    public static NetworkEnv getNetworkEnvironment() {
        return environment;
    }

    public static NetworkEnv getNetworkEnvironmentNewApi(){
        return environmentNewApi;
    }

    /**
     * Base URL of a stand-in backend on this machine (e.g. "https://127.0.0.1:8443") from the
     * system property "trmedit.server"; null when unset, so the environment's hosts are used.
     */
    public static String getLocalServer() {
        return System.getProperty("trmedit.server");
    }

    public static void enableDevelopment() {
        debugMode = true;
        // Development mode pairs debug logging with the certification environment, not
        // DEVELOPMENT.
        environment = NetworkEnv.CERTIFICATION;
    }

    /**
     * Returns current language code in format "aa". (examples: es, ca)
     * @return
     */
    public static String getLanguageCode() {
        String language = Locale.getDefault().getLanguage();
        if(language.equals("ar")) { //el árabe se muestra en francés
            language = "fr";
        }
        return language;
    }

    public static final String MO2O_STATS_SOURCE = "ANDROID_APP";


    public static final String CONTACT_NAME = "_contact_name";
    public static final String CONTACT_FIRST_SURNAME = "_contact_first_surname";
    public static final String CONTACT_SECOND_SURNAME = "_contact_second_surname";
    public static final String CONTACT_POSTCODE = "_contact_postcode";
    public static final String CONTACT_PREFIX = "_contact_prefix";
    public static final String CONTACT_PHONE = "_contact_phone";
    public static final String CONTACT_EMAIL = "_contact_email";
    public static final String CONTACT_HAS_ONLY_FIRST_NAME = "_contact_has_only_first_name";

    public static final String LOADED_DB = "_reg_loaded_db";

    public static boolean showResidentAdvantageMessage;
    public static boolean fillTariffCode;


    /*
	 ***	----------------------------------
	 ***				  Registrer	
	 ***	----------------------------------
	*/
    private final static String REG_NAME = "_init_register";
    private static SharedPreferences register;

	
	/**
	 * Falls back to default_value when the register is not initialized and also when the stored
	 * value is empty: stored "" with default "X" returns "X".
	 */
	public static String getRegisterString(String reference, String default_value) {
		String string = default_value;
		if(register != null){
			string = register.getString(reference, default_value);

		}

		if(!StringUtils.isEmpty(string) )
			return string;
		else
			return default_value;
	}
	
	/**
	 * commit is synchronous and its result is ignored; with no register the value is not saved.
	 */
	public static void setRegisterString(String reference, String value) {
		if(register != null){
			SharedPreferences.Editor resEditor = register.edit();
			resEditor.putString(reference, value);
			resEditor.commit();
		}

	}
	
	public static boolean getRegisterBoolean(String reference, boolean default_value) {
		if(register != null)
			return register.getBoolean(reference, default_value);
		else
			return default_value;
	}
	
	public static void setRegisterBoolean(String reference, boolean value) {
		if(register != null){
			SharedPreferences.Editor resEditor = register.edit();
			resEditor.putBoolean(reference, value);
			resEditor.commit();
		}
	}


    //----Promociones
    private static boolean activePromotionStatus;
    private static String activePromotionCode = "";

    public static String getActivePromotionCode(){
        return activePromotionCode;
    }
    public static void setActivePromotionCode(String code){
        activePromotionCode = code;
    }

    private final static String STORED_PROMO = "_reg_stored_promo";

    public static String getStoredActivePromotionCode() {
        // The in-memory code is the default, so after clearStoredActivePromotionCode stores ""
        // this returns activePromotionCode instead of an empty string.
        return getRegisterString(STORED_PROMO, activePromotionCode);
    }

    public static void storeActivePromotionCode(String code) {
        setRegisterString(STORED_PROMO, code);
    }

    public static void clearStoredActivePromotionCode() {
        storeActivePromotionCode("");
    }


    //Status
    public static boolean isActivePromotionEnabled(){
        return activePromotionStatus;
    }

    public static void setActivePromotionEnabled(boolean enabled){
        activePromotionStatus = enabled;
    }

    public static boolean appIsRunning;
}
