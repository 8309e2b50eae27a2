// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): no network, no real ads.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

import java.util.Collections;
import java.util.List;

/**
 * A loaded ad with plain solid images. Its headline carries a running number and its ad unit id,
 * so that a refreshed or retried ad can be told from the one before. Once destroyed it reports
 * nothing.
 */
public class NativeAd {
    /** What every impression is paid, in micros of the currency unit. */
    public static final long PAID_VALUE_MICROS = 12345L;

    private final String headline;
    private final AdListener adListener;
    private final Image icon = new Image(new ColorDrawable(0xFF1E88E5));
    private final Image image = new Image(new ColorDrawable(0xFF43A047));
    private OnPaidEventListener paidListener;
    private boolean impressionRecorded;
    private boolean destroyed;

    public NativeAd(String adUnitId, int number, AdListener adListener) {
        this.headline = "Test ad " + number + " (" + adUnitId + ")";
        this.adListener = adListener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        // The same text for every ad in this stub; the SDK returns the ad's own body.
        return "An ad from the stand-in ad service";
    }

    public String getCallToAction() {
        return "Install";
    }

    public Image getIcon() {
        return icon;
    }

    public List<Image> getImages() {
        return Collections.singletonList(image);
    }

    /** These ads carry no rating. */
    public Double getStarRating() {
        // Always null here, where the SDK gives the ad's rating when it has one.
        return null;
    }

    public void destroy() {
        // Only stops further reports here; the SDK also releases the ad.
        destroyed = true;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    /** The first binding records one impression, and its paid event, after the current main-looper task. */
    void recordImpression() {
        if (impressionRecorded) return;
        impressionRecorded = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) return;
            adListener.onAdImpression();
            // Always the same amount; the SDK's AdValue also carries currency and precision.
            if (paidListener != null) paidListener.onPaidEvent(new AdValue(PAID_VALUE_MICROS));
        });
    }

    void recordClick() {
        if (!destroyed) adListener.onAdClicked();
    }

    public static class Image {
        private final Drawable drawable;

        Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }

    public static class AdValue {
        private final long valueMicros;

        AdValue(long valueMicros) {
            this.valueMicros = valueMicros;
        }

        public long getValueMicros() {
            return valueMicros;
        }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public interface OnPaidEventListener {
        void onPaidEvent(AdValue value);
    }
}
