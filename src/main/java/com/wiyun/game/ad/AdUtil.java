package com.wiyun.game.ad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

/**
 * Logging and device facts for the ad request.
 */
class AdUtil {
    private static final String LOG = "WiYun";

    /**
     * Logs the message and throws it as an IllegalArgumentException.
     */
    static void error(String message) {
        Log.e(LOG, message);
        throw new IllegalArgumentException(message);
    }

    static void warn(String message) {
        Log.w(LOG, message);
    }

    /**
     * The type name of the active network ("WIFI", "MOBILE", ...), or "" when none is active.
     */
    static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null ? "" : info.getTypeName();
    }

    /**
     * The name of the current mobile network operator, or "" when unknown.
     */
    static String getCarrierName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = tm == null ? null : tm.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    /**
     * A browser-style user agent for this device, e.g.
     * "Mozilla/5.0 (Linux; U; Android 15; en-us; Pixel Build/AP3A) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17".
     */
    static String getUserAgent() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage().toLowerCase(Locale.US);
        String country = locale.getCountry().toLowerCase(Locale.US);
        if (country.length() > 0) {
            language = language + "-" + country;
        }
        return "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + language + "; "
                + Build.MODEL + " Build/" + Build.ID
                + ") AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17";
    }
}
