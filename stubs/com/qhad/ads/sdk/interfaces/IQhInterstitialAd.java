// Stand-in for the ad service's SDK: an interstitial ad request.
package com.qhad.ads.sdk.interfaces;

public interface IQhInterstitialAd {
    void setAdEventListener(IQhAdEventListener listener);
}
