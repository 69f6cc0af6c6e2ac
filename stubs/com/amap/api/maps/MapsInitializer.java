// Host-only stand-in for the AMap map SDK's MapsInitializer: the privacy consent and API key calls
// only record their values here (there is no vendor service to hand them to).
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
    public static boolean privacyContains;
    public static boolean privacyShow;
    public static boolean privacyAgree;
    public static String apiKey;

    private MapsInitializer() {
    }

    public static void updatePrivacyShow(Context context, boolean contains, boolean show) {
        privacyContains = contains;
        privacyShow = show;
    }

    public static void updatePrivacyAgree(Context context, boolean agree) {
        privacyAgree = agree;
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }
}
