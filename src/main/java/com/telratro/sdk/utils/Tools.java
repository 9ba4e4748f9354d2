package com.telratro.sdk.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class Tools {

    /**
     * The ISO code of the network's country in upper case, or null when there is no telephony.
     */
    public static String getCountryFromNetwork(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without telephony there is no TelephonyManager, and the result is null.
        String iso = tm != null ? tm.getNetworkCountryIso() : null;
        // "de" gives "DE". Locale.ROOT keeps the case change the same under any default locale. An
        // empty code stays empty, not null.
        return iso != null ? iso.toUpperCase(Locale.ROOT) : null;
    }
}
