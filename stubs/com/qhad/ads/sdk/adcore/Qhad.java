// Stand-in for the ad service's SDK: it has no ads, so the floating banner shows nothing and every
// interstitial request reports onAdviewGotAdFail.
package com.qhad.ads.sdk.adcore;

import android.app.Activity;

import com.qhad.ads.sdk.interfaces.IQhAdEventListener;
import com.qhad.ads.sdk.interfaces.IQhInterstitialAd;

public class Qhad {

    public enum FLOAT_BANNER_SIZE {
        SIZE_DEFAULT
    }

    public enum FLOAT_LOCATION {
        BOTTOM
    }

    public static void showFloatbannerAd(Activity activity, String adSpaceId, boolean isTest,
            FLOAT_BANNER_SIZE size, FLOAT_LOCATION location) {
    }

    public static IQhInterstitialAd showInterstitial(Activity activity, String adSpaceId, boolean isTest) {
        return new IQhInterstitialAd() {
            @Override
            public void setAdEventListener(IQhAdEventListener listener) {
                listener.onAdviewGotAdFail();
            }
        };
    }
}
