// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): no network, no real ads.
package com.google.android.gms.ads;

import com.google.android.gms.ads.nativead.NativeAd;

/** Receives the events of the ads that one {@link AdLoader} loads; every method runs on the main looper. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    /** A click on the call-to-action view of a bound {@link NativeAd}. */
    public void onAdClicked() {
    }

    /** The first binding of a {@link NativeAd} to a view. */
    public void onAdImpression() {
    }
}
