// Stand-in for the AppLovin ad SDK, which is not rebuilt here: no network, no keys, no real ads.
package com.applovin.adview;

import android.content.Context;
import android.util.Log;

import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {

    public static boolean isAdReadyToDisplay(Context context) {
        return AppLovinSdk.initialized;
    }

    // shows nothing real, only records in the log that an interstitial was shown
    public static void show(Context context) {
        Log.i("AppLovinInterstitialAd", "interstitial shown");
    }
}
