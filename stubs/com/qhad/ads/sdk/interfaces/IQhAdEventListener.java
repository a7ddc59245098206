// Stand-in for the ad service's SDK: what an ad tells the app.
package com.qhad.ads.sdk.interfaces;

public interface IQhAdEventListener {
    void onAdviewIntoLandpage();

    void onAdviewGotAdSucceed();

    void onAdviewGotAdFail();

    void onAdviewRendered();

    void onAdviewDismissedLandpage();

    void onAdviewDestroyed();

    void onAdviewClosed();

    void onAdviewClicked();
}
