// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): no network, no real ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {
    /** Completes at once, calling the listener on the main looper. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(true));
    }

    public interface OnInitializationCompleteListener {
        /**
         * The SDK passes an InitializationStatus here, not a boolean.
         */
        void onInitializationComplete(boolean ready);
    }
}
