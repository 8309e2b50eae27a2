// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): no network, no real ads.
package com.google.android.gms.ads;

public class LoadAdError {
    private final String message;

    /**
     * Only a message here; the SDK's error also carries a code and domain.
     */
    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
