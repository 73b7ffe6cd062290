// Stand-in for the AppLovin ad SDK, which is not rebuilt here: no network, no keys, no real ads.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

    /** Set once initializeSdk has run; an interstitial is ready to display from then on. */
    public static boolean initialized = false;

    public static void initializeSdk(Context context) {
        initialized = true;
    }
}
