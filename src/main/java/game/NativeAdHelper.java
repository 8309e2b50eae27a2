/*
 * Loads Google Mobile Ads native ads in five sizes for a Unity game, keeps at most one loaded ad
 * per size, and attaches it inside a full-window host view placed over the activity's decor view.
 * Each public show method stores a show-when-loaded request and a position, then does one of three
 * things: shows the cached ad, waits for a load already in flight, or starts SDK initialization
 * and a load. Load callbacks check that request before building any view. Only one non-fullscreen
 * size is attached at a time; the fullscreen type blocks the others while its overlay is attached
 * and brings back the earlier small ad when it closes. Failed loads retry, and shown
 * non-fullscreen ads refresh, through one main-thread Handler; every lifecycle step is reported to
 * the game through LibraryBridge messages.
 */
package game;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.rofi.analytic.AnalyticServices;
import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;

import game.helper.NativeMessageHelper;

/**
 * Singleton holding all ad state in parallel per-type fields, chosen by switch statements on the
 * TYPE_ constants. Those constants also index retryRunnables and refreshRunnables.
 */
public class NativeAdHelper {
    private static final String TAG = "NativeAdHelper";
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static NativeAdHelper instance;
    /**
     * Screen positions passed in by the game; getGravity maps each to a layout gravity, and any
     * other value is treated as bottom.
     */
    public static final int POSITION_TOP = 0;
    public static final int POSITION_BOTTOM = 1;
    public static final int POSITION_CENTER = 2;

    /**
     * These three fields feed only showLastAd. showAdView and onActivityPause set them; showLastAd
     * reads them once and clears them. They are separate from the lastNonFs fields below, which
     * restore an ad after a fullscreen ad closes.
     */
    private int lastNonFullscreenAdType = -1;
    private int lastNonFullscreenPosition = POSITION_BOTTOM;
    private boolean shouldRestoreLastNonFullscreenAd = false;
    /**
     * Type values double as indexes into the five-slot retry and refresh arrays, so they must stay
     * within 0..4.
     */
    public static final int TYPE_VERY_SMALL = 0;
    public static final int TYPE_SMALL = 1;
    public static final int TYPE_MEDIUM = 2;
    public static final int TYPE_FULLSCREEN = 3;
    public static final int TYPE_COLLAPSIBLE = 4;

    /**
     * Set only from the MobileAds initialization callback. Until then, show and preload calls
     * start initialization themselves before loading.
     */
    private boolean isSdkInitialized = false;

    /**
     * One cached ad per type; null means none is loaded. A newer load replaces the cached ad and
     * destroys the old one, and the fullscreen ad is destroyed when it closes.
     */
    private NativeAd nativeAdVerySmall;
    private NativeAd nativeAdSmall;
    private NativeAd nativeAdMedium;
    private NativeAd nativeAdFullScreen;
    private NativeAd nativeAdCollapsible;

    /**
     * Ad unit ids are overwritten by every show or preload call for that type. A load reads the id
     * when its background thread runs, not when it was requested.
     */
    private String adUnitIdVerySmall;
    private String adUnitIdSmall;
    private String adUnitIdMedium;
    private String adUnitIdFullScreen;
    private String adUnitIdCollapse;

    /**
     * Loading flags are set true before a load thread starts and false on success or failure.
     * While one is true, preload skips that type and a show call waits for the result.
     */
    private boolean isLoadingVerySmall = false;
    private boolean isLoadingSmall = false;
    private boolean isLoadingMedium = false;
    private boolean isLoadingCollapsible = false;
    private boolean isLoadingFullScreen = false;

    /**
     * Showing flags are set as soon as a show call is accepted, before any view exists. Refresh
     * runnables only reload a type while its flag is true, and removing views clears the flags.
     */
    private boolean isShowingVerySmall;
    private boolean isShowingSmall;
    private boolean isShowingMedium;
    private boolean isShowingCollapsible;
    private boolean isShowingFullScreen;

    /**
     * Each container is the frame added to adHost for one size; a non-null value means that size
     * is attached.
     */
    private FrameLayout containerVerySmall;
    private FrameLayout containerSmall;
    private FrameLayout containerMedium;
    private FrameLayout containerCollapsible;
    private FrameLayout containerFullScreen;

    /**
     * overlayFull is the full-window layer that holds containerFullScreen, and its attachment is
     * what isFullScreenNativeShowing tests. adHost is created once and shared by every size.
     */
    private FrameLayout overlayFull;
    private FrameLayout adHost;

    /**
     * Height-collapse animation of the collapsible ad; every path that ends a close cancels it and
     * sets it to null.
     */
    private ValueAnimator collapsibleCloseAnimator;

    /**
     * Show-when-loaded requests. After any show call only the newest requested type is set,
     * because startUnityShowRequest clears all of them first.
     */
    private boolean shouldShowVerySmallWhenLoaded = false;
    private boolean shouldShowSmallWhenLoaded = false;
    private boolean shouldShowMediumWhenLoaded = false;
    private boolean shouldShowCollapsibleWhenLoaded = false;
    private boolean shouldShowFullScreenWhenLoaded = false;

    /**
     * Position for each type's next show. Fullscreen defaults to center; all other sizes default
     * to bottom.
     */
    private int pendingPosVerySmall = POSITION_BOTTOM;
    private int pendingPosSmall = POSITION_BOTTOM;
    private int pendingPosMedium = POSITION_BOTTOM;
    private int pendingPosCollapsible = POSITION_BOTTOM;
    private int pendingPosFullScreen = POSITION_CENTER;
    /**
     * The timer and the two views are captured from the last fullscreen layout populated, so
     * ShowCountDown can drive them later.
     */
    private CountDownTimer countDownTimer;
    private TextView _countdownText;
    private View _closeButton;

    /**
     * Running count of impressions across all types; LogEventNative only logs the first ten.
     */
    public int _cntDisplayed;
    /**
     * Seconds before the fullscreen close button appears; zero or less shows it at once in
     * ShowCountDown.
     */
    private int countdownSeconds = 5;
    private Handler autoReloadHandler;
    /**
     * One pending runnable per type, kept so cancelRetry and cancelRefresh can remove it from the
     * handler.
     */
    private final Runnable[] retryRunnables = new Runnable[5];
    private final Runnable[] refreshRunnables = new Runnable[5];
    /**
     * Defaults are 30 s before retrying a failed load and 45 s between refreshes of a shown ad;
     * the setters take seconds.
     */
    private long retryDelayMs = 30_000L;
    private long refreshIntervalMs = 45_000L;

    /**
     * Snapshot of the non-fullscreen ad on screen when a fullscreen ad was requested;
     * restoreLastNonFullscreen uses it after the fullscreen ad closes. Type -1 means nothing to
     * restore.
     */
    private int lastNonFsType = -1;
    private int lastNonFsPos = POSITION_BOTTOM;
    private String lastNonFsAdUnitId = null;
    /**
     * isClosingCollapsible is true during the collapse animation. The callback flag decides
     * whether finishing the close sends OnNativeAdCollapsibleClosed.
     */
    private boolean isClosingCollapsible = false;
    private boolean shouldSendCollapsibleClosedCallback = false;

    /**
     * Lazy creation on first call; every caller after that gets the same object.
     */
    public static NativeAdHelper getInstance() {
        if (instance == null) {
            instance = new NativeAdHelper();
        }
        return instance;
    }

    /**
     * A new value takes effect at the next ShowCountDown call; a timer already running keeps its
     * length.
     */
    public void setCountdownSeconds(int seconds) {
        countdownSeconds = seconds;
        Log.d(TAG, "Initializing FullScreen Native Ads cd: " + seconds);
    }

    /**
     * Unknown types are ignored, so their position is never stored.
     */
    private void setPendingPosition(int type, int pos) {
        switch (type) {
            case TYPE_VERY_SMALL:
                pendingPosVerySmall = pos;
                break;
            case TYPE_SMALL:
                pendingPosSmall = pos;
                break;
            case TYPE_MEDIUM:
                pendingPosMedium = pos;
                break;
            case TYPE_COLLAPSIBLE:
                pendingPosCollapsible = pos;
                break;
            case TYPE_FULLSCREEN:
                pendingPosFullScreen = pos;
                break;
        }
    }

    /**
     * Unknown types fall back to bottom, the same default used by the non-fullscreen fields.
     */
    private int getPendingPosition(int type) {
        switch (type) {
            case TYPE_VERY_SMALL:
                return pendingPosVerySmall;
            case TYPE_SMALL:
                return pendingPosSmall;
            case TYPE_MEDIUM:
                return pendingPosMedium;
            case TYPE_COLLAPSIBLE:
                return pendingPosCollapsible;
            case TYPE_FULLSCREEN:
                return pendingPosFullScreen;
            default:
                return POSITION_BOTTOM;
        }
    }

    /**
     * A non-fullscreen request first clears the other non-fullscreen requests, so only the newest
     * small ad appears when its load finishes. A fullscreen request leaves them alone. The
     * position is stored before the flag is set, so a load callback that sees the flag also reads
     * the right position.
     */
    private void requestShowWhenLoaded(int type, int pos) {
        if (type != TYPE_FULLSCREEN) {
            shouldShowVerySmallWhenLoaded = false;
            shouldShowSmallWhenLoaded = false;
            shouldShowMediumWhenLoaded = false;
            shouldShowCollapsibleWhenLoaded = false;
        }

        setPendingPosition(type, pos);
        switch (type) {
            case TYPE_VERY_SMALL:
                shouldShowVerySmallWhenLoaded = true;
                break;
            case TYPE_SMALL:
                shouldShowSmallWhenLoaded = true;
                break;
            case TYPE_MEDIUM:
                shouldShowMediumWhenLoaded = true;
                break;
            case TYPE_COLLAPSIBLE:
                shouldShowCollapsibleWhenLoaded = true;
                break;
            case TYPE_FULLSCREEN:
                shouldShowFullScreenWhenLoaded = true;
                break;
        }
    }

    /**
     * Used by the hide methods so a load that finishes after the hide does not attach the view
     * again.
     */
    private void clearShowWhenLoaded(int type) {
        switch (type) {
            case TYPE_VERY_SMALL:
                shouldShowVerySmallWhenLoaded = false;
                break;
            case TYPE_SMALL:
                shouldShowSmallWhenLoaded = false;
                break;
            case TYPE_MEDIUM:
                shouldShowMediumWhenLoaded = false;
                break;
            case TYPE_COLLAPSIBLE:
                shouldShowCollapsibleWhenLoaded = false;
                break;
            case TYPE_FULLSCREEN:
                shouldShowFullScreenWhenLoaded = false;
                break;
        }
    }

    /**
     * Raw flag lookup; shouldShowRequested adds the fullscreen-lock check on top of it.
     */
    private boolean hasShowWhenLoadedRequest(int type) {
        switch (type) {
            case TYPE_VERY_SMALL:
                return shouldShowVerySmallWhenLoaded;
            case TYPE_SMALL:
                return shouldShowSmallWhenLoaded;
            case TYPE_MEDIUM:
                return shouldShowMediumWhenLoaded;
            case TYPE_COLLAPSIBLE:
                return shouldShowCollapsibleWhenLoaded;
            case TYPE_FULLSCREEN:
                return shouldShowFullScreenWhenLoaded;
            default:
                return false;
        }
    }

    /**
     * Clears the four non-fullscreen requests and leaves any fullscreen request in place.
     */
    private void cancelAllNonFullscreenShowRequests() {
        shouldShowVerySmallWhenLoaded = false;
        shouldShowSmallWhenLoaded = false;
        shouldShowMediumWhenLoaded = false;
        shouldShowCollapsibleWhenLoaded = false;
    }

    /**
     * Clears every request, fullscreen included, so no pending load will show anything.
     */
    private void cancelAllShowRequests() {
        cancelAllNonFullscreenShowRequests();
        shouldShowFullScreenWhenLoaded = false;
    }

    /**
     * Stops timed reloads of the four non-fullscreen sizes. Pending failure retries are not
     * touched.
     */
    private void cancelAllNonFullscreenRefreshes() {
        cancelRefresh(TYPE_VERY_SMALL);
        cancelRefresh(TYPE_SMALL);
        cancelRefresh(TYPE_MEDIUM);
        cancelRefresh(TYPE_COLLAPSIBLE);
    }

    /**
     * Stops timed reloads of all five types; scheduleRefresh never posts one for fullscreen, so
     * that call normally finds nothing.
     */
    private void cancelAllRefreshes() {
        cancelAllNonFullscreenRefreshes();
        cancelRefresh(TYPE_FULLSCREEN);
    }

    /**
     * Runs at the start of every accepted show call. Clearing every request before setting the new
     * one leaves exactly one pending type. Cancelling refreshes stops a timer from reloading the
     * size being replaced. The new type's own refresh is cancelled as well; showAdView schedules a
     * fresh one once the view is attached.
     */
    private void startUnityShowRequest(int type, int pos) {
        cancelAllShowRequests();
        cancelAllNonFullscreenRefreshes();
        requestShowWhenLoaded(type, pos);
    }

    /**
     * The host is created on the first call, fills the window and is added to the decor view. It
     * is not clickable, so touches that miss an ad child are not consumed by it. Every call makes
     * it visible and moves it to the top of the decor view, above the game view.
     */
    private FrameLayout getOrCreateAdHost(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (adHost == null) {
            adHost = new FrameLayout(activity);
            adHost.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));
            adHost.setClickable(false);
            adHost.setFocusable(false);
            decor.addView(adHost);
        }
        adHost.setVisibility(View.VISIBLE);
        decor.bringChildToFront(adHost);
        decor.requestLayout();
        decor.invalidate();
        return adHost;
    }
    /**
     * Detaches every non-fullscreen container, clears their references and showing flags, and
     * aborts a collapsible close without sending the closed message. On the main thread it runs
     * inline, so showAdView can add the new frame right after this call. Show requests and refresh
     * runnables are left alone.
     */
    private void removeAllNonFullscreenViews(Activity activity) {
        Runnable removeRunnable = () -> {
            // The flags are reset before the animator is cancelled. Android still calls
            // onAnimationEnd after a cancel, which reaches finishHideNativeAdCollapsible, and by
            // then no closed message is pending.
            if (isClosingCollapsible) {
                shouldSendCollapsibleClosedCallback = false;
                isClosingCollapsible = false;
                if (collapsibleCloseAnimator != null) {
                    collapsibleCloseAnimator.cancel();
                    collapsibleCloseAnimator = null;
                }
            }
            if (containerVerySmall != null) {
                ViewParent p = containerVerySmall.getParent();
                if (p instanceof ViewGroup) {
                    ((ViewGroup) p).removeView(containerVerySmall);
                }
                containerVerySmall = null;
            }
            if (containerSmall != null) {
                ViewParent p = containerSmall.getParent();
                if (p instanceof ViewGroup) {
                    ((ViewGroup) p).removeView(containerSmall);
                }
                containerSmall = null;
            }
            if (containerMedium != null) {
                ViewParent p = containerMedium.getParent();
                if (p instanceof ViewGroup) {
                    ((ViewGroup) p).removeView(containerMedium);
                }
                containerMedium = null;
            }
            if (containerCollapsible != null) {
                ViewParent p = containerCollapsible.getParent();
                if (p instanceof ViewGroup) {
                    ((ViewGroup) p).removeView(containerCollapsible);
                }
                containerCollapsible = null;
            }
            isShowingVerySmall = false;
            isShowingSmall = false;
            isShowingMedium = false;
            isShowingCollapsible = false;
        };

        // Inline on the main thread, otherwise posted, so the removal always happens on the UI
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            removeRunnable.run();
        } else {
            activity.runOnUiThread(removeRunnable);
        }
    }
    /**
     * The lock means the overlay is actually attached, not merely requested. While a fullscreen ad
     * is still loading, small ads can still be shown.
     */
    private boolean isFullscreenLockActive() {
        return isFullScreenNativeShowing();
    }

    /**
     * Records the first showing size, checked in the order very small, small, medium, collapsible,
     * with the position and unit id last used for it. If none is showing, the snapshot is reset to
     * -1 so nothing is restored.
     */
    private void snapshotCurrentNonFullscreenState() {
        if (isShowingVerySmall) {
            lastNonFsType = TYPE_VERY_SMALL;
            lastNonFsPos = pendingPosVerySmall;
            lastNonFsAdUnitId = adUnitIdVerySmall;
        } else if (isShowingSmall) {
            lastNonFsType = TYPE_SMALL;
            lastNonFsPos = pendingPosSmall;
            lastNonFsAdUnitId = adUnitIdSmall;
        } else if (isShowingMedium) {
            lastNonFsType = TYPE_MEDIUM;
            lastNonFsPos = pendingPosMedium;
            lastNonFsAdUnitId = adUnitIdMedium;
        } else if (isShowingCollapsible) {
            lastNonFsType = TYPE_COLLAPSIBLE;
            lastNonFsPos = pendingPosCollapsible;
            lastNonFsAdUnitId = adUnitIdCollapse;
        } else {
            lastNonFsType = -1;
            lastNonFsPos = POSITION_BOTTOM;
            lastNonFsAdUnitId = null;
        }
    }

    /**
     * Does nothing when the snapshot is empty or the overlay is still attached. It goes through
     * the public show method, so a cached ad appears at once and a missing one is loaded first.
     */
    private void restoreLastNonFullscreen(Activity activity) {
        if (lastNonFsType == -1) return;
        if (isFullscreenLockActive()) return;

        int type = lastNonFsType;
        int pos = lastNonFsPos;
        // If no unit id was captured, the very small unit id is used instead.
        String unitId = (lastNonFsAdUnitId != null) ? lastNonFsAdUnitId : adUnitIdVerySmall;

        switch (type) {
            case TYPE_VERY_SMALL:
                showNativeAdVerySmall(activity, unitId, pos);
                break;
            case TYPE_SMALL:
                showNativeAdSmall(activity, unitId, pos);
                break;
            case TYPE_COLLAPSIBLE:
                showNativeAdCollapsible(activity, unitId, pos);
                break;
            case TYPE_MEDIUM:
                showNativeAdMedium(activity, unitId, pos);
                break;
        }
    }

    /**
     * Requests and refresh timers are cancelled on the calling thread right away, so a load
     * finishing before the UI work cannot show anything. Failure retries and the fullscreen
     * overlay are left as they are. The host is hidden only when it has no children left, so an
     * attached fullscreen overlay keeps it visible.
     */
    public void hideAllNativeAds(Activity activity) {
        cancelAllShowRequests();
        cancelAllRefreshes();

        activity.runOnUiThread(() ->
        {
            // Clearing the flag here keeps a collapse animation that is in progress from reporting
            // OnNativeAdCollapsibleClosed.
            shouldSendCollapsibleClosedCallback = false;

            removeAllNonFullscreenViews(activity);
            if (adHost != null && adHost.getChildCount() == 0) {
                adHost.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The unit id is stored even when the call is skipped, so later preloads and restores use it.
     * With an ad cached it is shown at once. With a load in flight the pending request shows it on
     * arrival. Otherwise the SDK is initialized if needed and a load starts that shows the result.
     * The other non-fullscreen show methods follow the same steps.
     */
    public void showNativeAdVerySmall(Activity activity, String adIDVerySmall, int pos) {
        this.adUnitIdVerySmall = adIDVerySmall;

        if (isFullscreenLockActive()) {
            Log.d(TAG, "[Native ad] Fullscreen is showing. Skip show VerySmall.");
            return;
        }

        // Marked as showing before a view exists, so a fullscreen snapshot taken now still counts
        // this size.
        isShowingVerySmall = true;
        startUnityShowRequest(TYPE_VERY_SMALL, pos);

        // The load already running will see the request stored above when it finishes.
        if (isLoadingVerySmall) {
            Log.d(TAG, "[Native ad] VerySmall is loading/preloading; will show when ready.");
            return;
        }

        // On the UI thread runOnUiThread runs inline, so the view is built before OnNativeAdShown
        // is sent.
        if (hasLoadedNativeAd(TYPE_VERY_SMALL)) {
            activity.runOnUiThread(() -> {
                showAdView(activity, TYPE_VERY_SMALL, pos);
                LibraryBridge.SendMessageFromNativeToGame("OnNativeAdShown", getTypeName(TYPE_VERY_SMALL));
            });
            return;
        }

        // The loading flag is set before initialization starts, so a second call made meanwhile
        // waits instead of starting another load.
        if (!isSdkInitialized) {
            isLoadingVerySmall = true;
            initSdkAndLoad(activity, TYPE_VERY_SMALL, pos);
        } else {
            loadNativeAd(activity, TYPE_VERY_SMALL, pos);
        }
    }

    /**
     * Everything runs on the UI thread. The retry, the refresh and the pending request are dropped
     * first, so nothing brings the view back. The showing flag is cleared even when no view is
     * attached.
     */
    public void hideNativeAdVerySmall(Activity activity) {
        activity.runOnUiThread(() -> {
            cancelRetry(TYPE_VERY_SMALL);
            cancelRefresh(TYPE_VERY_SMALL);
            clearShowWhenLoaded(TYPE_VERY_SMALL);

            isShowingVerySmall = false;
            // With nothing attached the method stops here and no preload is attempted.
            if (containerVerySmall == null) return;

            ViewParent parent = containerVerySmall.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(containerVerySmall);
            }
            containerVerySmall = null;
            Log.d(TAG, "[Native ad] VerySmall hidden");

            // The shown ad is still cached, so this preload is skipped unless the cache is empty;
            // the next show reuses the cached ad.
            preloadNativeAd(activity, adUnitIdVerySmall, TYPE_VERY_SMALL);
        });
    }

    /**
     * Same flow as showNativeAdVerySmall, using the small fields.
     */
    public void showNativeAdSmall(Activity activity, String adIDSmall, int pos) {
        this.adUnitIdSmall = adIDSmall;

        if (isFullscreenLockActive()) {
            Log.d(TAG, "[Native ad] Fullscreen is showing. Skip show Small.");
            return;
        }

        isShowingSmall = true;
        startUnityShowRequest(TYPE_SMALL, pos);

        if (isLoadingSmall) {
            Log.d(TAG, "[Native ad] Small is loading/preloading; will show when ready.");
            return;
        }

        if (hasLoadedNativeAd(TYPE_SMALL)) {
            activity.runOnUiThread(() -> {
                showAdView(activity, TYPE_SMALL, pos);
                LibraryBridge.SendMessageFromNativeToGame("OnNativeAdShown", getTypeName(TYPE_SMALL));
            });
            return;
        }

        if (!isSdkInitialized) {
            isLoadingSmall = true;
            initSdkAndLoad(activity, TYPE_SMALL, pos);
        } else {
            loadNativeAd(activity, TYPE_SMALL, pos);
        }
    }

    /**
     * Same steps as hideNativeAdVerySmall for the small size.
     */
    public void hideNativeAdSmall(Activity activity) {
        activity.runOnUiThread(() -> {
            cancelRetry(TYPE_SMALL);
            cancelRefresh(TYPE_SMALL);
            clearShowWhenLoaded(TYPE_SMALL);

            isShowingSmall = false;
            if (containerSmall == null) return;

            ViewParent parent = containerSmall.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(containerSmall);
            }
            containerSmall = null;
            Log.d(TAG, "[Native ad] Small hidden");

            preloadNativeAd(activity, adUnitIdSmall, TYPE_SMALL);
        });
    }

    /**
     * Same flow as showNativeAdVerySmall for the collapsible size. Here the showing flag also
     * blocks a second close animation only while isClosingCollapsible is set.
     */
    public void showNativeAdCollapsible(Activity activity, String adIDCollapsible, int pos) {
        this.adUnitIdCollapse = adIDCollapsible;

        if (isFullscreenLockActive()) {
            Log.d(TAG, "[Native ad] Fullscreen is showing. Skip show Collapsible.");
            return;
        }

        isShowingCollapsible = true;
        startUnityShowRequest(TYPE_COLLAPSIBLE, pos);

        if (isLoadingCollapsible) {
            Log.d(TAG, "[Native ad] Collapsible is loading/preloading; will show when ready.");
            return;
        }

        if (hasLoadedNativeAd(TYPE_COLLAPSIBLE)) {
            activity.runOnUiThread(() -> {
                showAdView(activity, TYPE_COLLAPSIBLE, pos);
                LibraryBridge.SendMessageFromNativeToGame("OnNativeAdShown", getTypeName(TYPE_COLLAPSIBLE));
            });
            return;
        }

        if (!isSdkInitialized) {
            isLoadingCollapsible = true;
            initSdkAndLoad(activity, TYPE_COLLAPSIBLE, pos);
        } else {
            loadNativeAd(activity, TYPE_COLLAPSIBLE, pos);
        }
    }

    /**
     * Closes the collapsible ad by shrinking its media section to zero height over 200 ms and then
     * detaching it in finishHideNativeAdCollapsible. A second call during the animation returns
     * early, so repeated taps do not restart it. The closed message is armed here and sent only if
     * nothing aborts the close.
     */
    public void hideNativeAdCollapsible(Activity activity) {
        activity.runOnUiThread(() -> {
            cancelRetry(TYPE_COLLAPSIBLE);
            cancelRefresh(TYPE_COLLAPSIBLE);
            clearShowWhenLoaded(TYPE_COLLAPSIBLE);
            isShowingCollapsible = false;

            if (containerCollapsible == null) return;
            if (isClosingCollapsible) return;

            isClosingCollapsible = true;
            shouldSendCollapsibleClosedCallback = true;

            if (collapsibleCloseAnimator != null) {
                collapsibleCloseAnimator.cancel();
                collapsibleCloseAnimator = null;
            }

            // The media section is found by its own id, or else as the parent of the media
            // container.
            View target = containerCollapsible.findViewById(R.id.ad_collapsible_media_section);
            if (target == null) {
                View media = containerCollapsible.findViewById(R.id.ad_media_container);
                if (media != null && media.getParent() instanceof View) {
                    target = (View) media.getParent();
                }
            }

            // A missing or not yet measured target cannot be animated, so the ad is detached at
            // once.
            if (target == null || target.getHeight() <= 0) {
                finishHideNativeAdCollapsible(activity);
                return;
            }

            // The close button is hidden and disabled so it cannot start a second close during the
            // animation.
            View closeBtn = containerCollapsible.findViewById(R.id.btn_close_ad);
            if (closeBtn != null) {
                closeBtn.setEnabled(false);
                closeBtn.setVisibility(View.GONE);
            }

            // The current height is fixed in the layout params, and a LinearLayout weight is set
            // to 0, so the parent stops stretching the view and the animated height takes effect.
            // Pending view animations are cleared first so they cannot fight the new one.
            final int startH = target.getHeight();
            target.animate().cancel();
            target.clearAnimation();
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                llp.weight = 0f;
                llp.height = startH;
                target.setLayoutParams(llp);
            } else {
                lp.height = startH;
                target.setLayoutParams(lp);
            }

            // Animates from the measured height down to 0 with ease-in-out timing.
            collapsibleCloseAnimator = ValueAnimator.ofInt(startH, 0);
            collapsibleCloseAnimator.setDuration(200L);
            collapsibleCloseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            final View finalTarget = target;
            collapsibleCloseAnimator.addUpdateListener(a -> {
                int value = (int) a.getAnimatedValue();
                ViewGroup.LayoutParams p = finalTarget.getLayoutParams();
                p.height = value;
                finalTarget.setLayoutParams(p);

                // startH is above zero here, because of the check further up. For startH 300 and
                // value 150 the ratio is 0.5, so alpha is 0.5 and the view moves down 6 px; at 0
                // it is fully transparent and 12 px down.
                float ratio = (float) value / startH;
                finalTarget.setAlpha(ratio);
                finalTarget.setTranslationY((1f - ratio) * 12f);
            });

            // Android calls onAnimationEnd after a normal finish and also after a cancel, so this
            // listener ends the close in both cases. The done guard keeps it to one run, and alpha
            // and translation are reset before the view is detached.
            collapsibleCloseAnimator.addListener(new AnimatorListenerAdapter() {
                private boolean done = false;
                @Override public void onAnimationEnd(Animator animation) {
                    if (done) return;
                    done = true;
                    finalTarget.setAlpha(1f);
                    finalTarget.setTranslationY(0f);
                    collapsibleCloseAnimator = null;
                    finishHideNativeAdCollapsible(activity);
                }
                // Only drops the reference; onAnimationEnd, which follows, still completes the
                // close.
                @Override public void onAnimationCancel(Animator animation) {
                    collapsibleCloseAnimator = null;
                }
            });

            collapsibleCloseAnimator.start();
        });
    }

    /**
     * Completes a collapsible close on the UI thread: it clears the timers, the request and the
     * flags, aborts any animation, detaches the container and starts a preload. The closed message
     * is sent last, and only if it was armed.
     */
    public void finishHideNativeAdCollapsible(Activity activity) {
        activity.runOnUiThread(() -> {
            // Read before the reset below, because resetting first would always drop the message.
            boolean shouldSend = shouldSendCollapsibleClosedCallback;

            cancelRetry(TYPE_COLLAPSIBLE);
            cancelRefresh(TYPE_COLLAPSIBLE);
            clearShowWhenLoaded(TYPE_COLLAPSIBLE);

            isShowingCollapsible = false;
            isClosingCollapsible = false;
            shouldSendCollapsibleClosedCallback = false;

            if (collapsibleCloseAnimator != null) {
                collapsibleCloseAnimator.cancel();
                collapsibleCloseAnimator = null;
            }

            // With no container there is nothing to detach, so no preload or message follows.
            if (containerCollapsible == null) return;

            ViewParent parent = containerCollapsible.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(containerCollapsible);
            }
            containerCollapsible = null;
            Log.d(TAG, "[Native ad] Collapsible hidden");

            preloadNativeAd(activity, adUnitIdCollapse, TYPE_COLLAPSIBLE);

            if (shouldSend) {
                LibraryBridge.SendMessageFromNativeToGame("OnNativeAdCollapsibleClosed", "");
            }
        });
    }

    /**
     * Only acts while a close is in progress. It suppresses the closed message and detaches the ad
     * at once; showAdView calls it before replacing the views.
     */
    public void forceFinishClosingCollapsibleWithoutCallback(Activity activity) {
        if (!isClosingCollapsible) return;

        shouldSendCollapsibleClosedCallback = false;
        if (collapsibleCloseAnimator != null) {
            collapsibleCloseAnimator.cancel();
            collapsibleCloseAnimator = null;
        }
        finishHideNativeAdCollapsible(activity);
    }

    /**
     * Same flow as showNativeAdVerySmall for the medium size.
     */
    public void showNativeAdMedium(Activity activity, String adIDMedium, int pos) {
        this.adUnitIdMedium = adIDMedium;

        if (isFullscreenLockActive()) {
            Log.d(TAG, "[Native ad] Fullscreen is showing. Skip show Medium.");
            return;
        }

        isShowingMedium = true;
        startUnityShowRequest(TYPE_MEDIUM, pos);

        if (isLoadingMedium) {
            Log.d(TAG, "[Native ad] Medium is loading/preloading; will show when ready.");
            return;
        }

        if (hasLoadedNativeAd(TYPE_MEDIUM)) {
            activity.runOnUiThread(() -> {
                showAdView(activity, TYPE_MEDIUM, pos);
                LibraryBridge.SendMessageFromNativeToGame("OnNativeAdShown", getTypeName(TYPE_MEDIUM));
            });
            return;
        }

        if (!isSdkInitialized) {
            isLoadingMedium = true;
            initSdkAndLoad(activity, TYPE_MEDIUM, pos);
        } else {
            loadNativeAd(activity, TYPE_MEDIUM, pos);
        }
    }

    /**
     * Same steps as hideNativeAdVerySmall for the medium size.
     */
    public void hideNativeAdMedium(Activity activity) {
        activity.runOnUiThread(() -> {
            cancelRetry(TYPE_MEDIUM);
            cancelRefresh(TYPE_MEDIUM);
            clearShowWhenLoaded(TYPE_MEDIUM);

            isShowingMedium = false;
            if (containerMedium == null) return;

            ViewParent parent = containerMedium.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(containerMedium);
            }
            containerMedium = null;
            Log.d(TAG, "[Native ad] Medium hidden");

            preloadNativeAd(activity, adUnitIdMedium, TYPE_MEDIUM);
        });
    }

    /**
     * Unlike the smaller sizes, this is not blocked by an attached overlay; a second call rebuilds
     * the overlay. Any small ad stays visible until showAdView replaces it with the overlay, but
     * its refresh timer is cancelled here.
     */
    public void showNativeAdFullScreen(Activity activity, String adIDFullScreen) {
        this.adUnitIdFullScreen = adIDFullScreen;
        // The snapshot must come first, while the small size's showing flag is still set;
        // showAdView clears that flag when it removes the small views.
        snapshotCurrentNonFullscreenState();

        isShowingFullScreen = true;
        startUnityShowRequest(TYPE_FULLSCREEN, POSITION_CENTER);

        if (isLoadingFullScreen) {
            Log.d(TAG, "[Native ad] Fullscreen is loading/preloading; will show when ready.");
            return;
        }

        if (hasLoadedNativeAd(TYPE_FULLSCREEN)) {
            activity.runOnUiThread(() -> {
                showAdView(activity, TYPE_FULLSCREEN, POSITION_CENTER);
                LibraryBridge.SendMessageFromNativeToGame("OnNativeAdShown", getTypeName(TYPE_FULLSCREEN));
            });
            return;
        }

        if (!isSdkInitialized) {
            isLoadingFullScreen = true;
            initSdkAndLoad(activity, TYPE_FULLSCREEN, POSITION_CENTER);
        } else {
            loadNativeAd(activity, TYPE_FULLSCREEN, POSITION_CENTER);
        }
    }

    /**
     * Steps on the UI thread, in order: stop the countdown, drop the retry, refresh and request,
     * clear both fullscreen flags, detach the frame and the overlay, tell the game, then reload
     * and restore.
     */
    public void hideNativeAdFullScreen(Activity activity) {
        activity.runOnUiThread(() ->
        {
            cancelCountdown();
            cancelRetry(TYPE_FULLSCREEN);
            cancelRefresh(TYPE_FULLSCREEN);
            clearShowWhenLoaded(TYPE_FULLSCREEN);

            isShowingFullScreen = false;
            // Static flag kept in step with isShowingFullScreen for other code that reads it.
            LibraryBridge.IsShowFullScreenNative = false;

            if (containerFullScreen != null) {
                ViewParent parentFull = containerFullScreen.getParent();
                if (parentFull instanceof ViewGroup) {
                    ((ViewGroup) parentFull).removeView(containerFullScreen);
                }
                containerFullScreen = null;
            }
            if (overlayFull != null) {
                ViewParent parentOverlay = overlayFull.getParent();
                if (parentOverlay instanceof ViewGroup) {
                    ((ViewGroup) parentOverlay).removeView(overlayFull);
                }
                overlayFull = null;
            }

            LibraryBridge.SendMessageFromNativeToGame("OnNativeAdFullScreenClosed", getTypeName(TYPE_FULLSCREEN));

            // Starts loading the next fullscreen ad as soon as this one closes. The shown ad is
            // destroyed first; the preload is still skipped while one is loading.
            destroyAdByType(TYPE_FULLSCREEN);
            preloadNativeAd(activity, adUnitIdFullScreen, TYPE_FULLSCREEN);
            Log.d(TAG, "[Native ad] FullScreen hidden");
            // Runs after the overlay is detached; otherwise the fullscreen lock would still be
            // active and the restore would be skipped.
            restoreLastNonFullscreen(activity);
        });
    }

    /**
     * Initialization starts on a new thread, and its callback then loads the requested type. The
     * caller has already set the loading flag, which stays true until the load succeeds or fails.
     */
    private void initSdkAndLoad(Activity activity, int type, int pos) {
        new Thread(() -> MobileAds.initialize(activity, status -> {
            isSdkInitialized = true;
            Log.d(TAG, "[Native ad] MobileAds SDK initialized");
            loadNativeAd(activity, type, pos);
        })).start();
    }

    /**
     * Load used by the show methods. The loading flag is set on the calling thread before the
     * worker starts, so later calls see it at once. The position passed in is the one used when
     * the ad arrives, unlike loadNativeAdOnly, which reads the pending position.
     */
    private void loadNativeAd(Activity activity, int type, int pos) {
        setLoading(type, true);

        new Thread(() ->
        {
            // Read on the worker thread. An unknown type throws here and ends that thread without
            // a request being sent.
            String adKey = getAdUnitIdByType(type);

            Log.d(TAG, "[Load][AdMob] Start type=" + type + " key=" + adKey);

            new AdLoader.Builder(activity, adKey)
                    .forNativeAd(nativeAd -> {
                        Log.d(TAG, "[Loaded][AdMob] type=" + type + " key=" + adKey);
                        // The new ad is stored before the old one is destroyed, so the cache never
                        // holds a destroyed ad.
                        NativeAd oldAd = getNativeAd(type);

                        setNativeAd(type, nativeAd);
                        setLoading(type, false);

                        if (oldAd != null && oldAd != nativeAd) {
                            oldAd.destroy();
                        }

                        // The result is cached either way; it is shown only if the request still
                        // stands and no overlay blocks a non-fullscreen type.
                        if (shouldShowRequested(type)) {
                            activity.runOnUiThread(() -> {
                                showAdView(activity, type, pos);
                                LibraryBridge.SendMessageFromNativeToGame("OnNativeAdShown", getTypeName(type));
                            });
                        }
                    })
                    .withAdListener(new AdListener() {
                        // Each loaded ad sends a game message and logs one analytics event.
                        @Override
                        public void onAdLoaded() {
                            LibraryBridge.SendMessageFromNativeToGame("OnNativeAdLoaded", getTypeName(type));
                            AnalyticServices.getInstance().LogEvent(UnityPlayer.currentActivity, "af_native_api_called", null);
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            Log.e(TAG, "[Load][AdMob] Failed type=" + type + " key=" + adKey + " error=" + error.getMessage());
                            setLoading(type, false);
                            // A failed fullscreen load clears the showing flags only when no
                            // overlay is attached, so an ad already on screen keeps its state.
                            if (type == TYPE_FULLSCREEN) {
                                activity.runOnUiThread(() -> clearFullscreenRequestIfNotAttached());
                            }
                            LibraryBridge.SendMessageFromNativeToGame("OnNativeAdFailedToLoad", error.getMessage());
                            // A failed load is tried again after retryDelayMs.
                            scheduleRetry(activity, type);
                        }

                        @Override
                        public void onAdClicked() {
                            LibraryBridge.SendMessageFromNativeToGame("OnNativeAdClicked", getTypeName(type));
                        }

                        // Each impression is logged through LibraryBridge, counted by
                        // LogEventNative and reported to the game.
                        @Override
                        public void onAdImpression() {
                            LibraryBridge.logNativeDisplayedFromUnityParams();
                            LogEventNative();
                            LibraryBridge.SendMessageFromNativeToGame("OnNativeAdImpression", getTypeName(type));
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE)
                            .setVideoOptions(new VideoOptions.Builder()
                                    .setStartMuted(true)
                                    .build())
                            .build())
                    .build()
                    .loadAd(new AdRequest.Builder().build());
        }).start();
    }

    /**
     * Builds and attaches the view for the cached ad; it can be called from any thread, since the
     * view work is posted to the UI thread. Each path first finishes any collapsible close and
     * removes every non-fullscreen container, so at most one small size is ever attached. An
     * exception is logged, reported as OnNativeAdFailedToShow and clears a fullscreen request that
     * never attached.
     */
    private void showAdView(Activity activity, int type, int pos) {
        NativeAd nativeAd = getNativeAd(type);
        if (nativeAd == null) {
            Log.e(TAG, "No native ad to show");
            return;
        }

        // Recorded before the view is built, so showLastAd keeps this type even if the build
        // fails.
        if (type != TYPE_FULLSCREEN) {
            lastNonFullscreenAdType = type;
            lastNonFullscreenPosition = pos;
            shouldRestoreLastNonFullscreenAd = true;
        }
        activity.runOnUiThread(() -> {
            try {
                FrameLayout host = getOrCreateAdHost(activity);
                LayoutInflater inflater = LayoutInflater.from(activity);

                if (type == TYPE_FULLSCREEN) {
                    // Small ads are removed under the fullscreen overlay; restoreLastNonFullscreen
                    // brings them back when it closes.
                    forceFinishClosingCollapsibleWithoutCallback(activity);
                    removeAllNonFullscreenViews(activity);

                    // An earlier overlay is removed so a repeated fullscreen show does not stack
                    // two.
                    if (overlayFull != null) {
                        host.removeView(overlayFull);
                    }

                    overlayFull = new FrameLayout(activity);
                    overlayFull.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    ));
                    overlayFull.setBackgroundColor(Color.parseColor("#CC000000"));
                    // The clickable overlay takes in touches, so the game below receives none
                    // while the ad is up.
                    overlayFull.setClickable(true);

                    FrameLayout frame = new FrameLayout(activity);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    );
                    params.gravity = Gravity.CENTER;

                    // The frame is passed as parent only for layout params; the view is added to
                    // it further down.
                    NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_fullscreen_admob, frame, false);

                    View safeArea = adView.findViewById(R.id.safe_area_root);
                    applyFullscreenSafeInsets(safeArea, activity);

                    populateFullScreenAdView(activity, nativeAd, adView);
                    adView.setClickable(true);
                    frame.addView(adView, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    ));

                    overlayFull.addView(frame, params);
                    host.addView(overlayFull);

                    // containerFullScreen is the inner frame; the overlay around it is tracked
                    // separately in overlayFull.
                    containerFullScreen = frame;

                    // Set after the overlay is attached, so isFullScreenNativeShowing becomes true
                    // from here on.
                    isShowingFullScreen = true;
                    LibraryBridge.IsShowFullScreenNative = true;
                    trackRevenue(nativeAd, adUnitIdFullScreen, TYPE_FULLSCREEN);
                } else
                {
                    // Non-fullscreen path: the new frame spans the width and wraps its height at
                    // the requested gravity.
                    forceFinishClosingCollapsibleWithoutCallback(activity);
                    removeAllNonFullscreenViews(activity);
                    FrameLayout frame = new FrameLayout(activity);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    );
                    params.gravity = getGravity(pos);
                    // Only bottom-anchored frames get padding for the system bars.
                    if (hasBottomGravity(params.gravity)) {
                        applyBottomInsetToCurrentPadding(frame);
                    }
                    // Very small and small use the same layout and fill the same fields.
                    if (type == TYPE_VERY_SMALL) {
                        NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_small_admob, frame, false);
                        populateVerySmallAdView(nativeAd, adView);
                        containerVerySmall = frame;
                        frame.addView(adView);
                        host.addView(frame, params);
                        trackRevenue(nativeAd, adUnitIdVerySmall, TYPE_VERY_SMALL);
                        isShowingVerySmall = true;
                    } else if (type == TYPE_SMALL) {
                        NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_small_admob, frame, false);
                        populateSmallAdView(nativeAd, adView);
                        containerSmall = frame;
                        frame.addView(adView);
                        host.addView(frame, params);
                        trackRevenue(nativeAd, adUnitIdSmall, TYPE_SMALL);
                        isShowingSmall = true;
                    } else if (type == TYPE_MEDIUM) {
                        NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_medium_admob, frame, false);
                        populateMediumAdView(nativeAd, adView);
                        // The medium frame is lifted 90 dp from the bottom when
                        // LibraryBridge.IsFreeMedium is set.
                        params.bottomMargin = LibraryBridge.IsFreeMedium
                                ? dpToPx(activity, 90f)
                                : 0;
                        containerMedium = frame;
                        frame.addView(adView);
                        host.addView(frame, params);
                        trackRevenue(nativeAd, adUnitIdMedium, TYPE_MEDIUM);
                        isShowingMedium = true;
                    } else if (type == TYPE_COLLAPSIBLE) {
                        NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_collapsible_admob, frame, false);
                        populateCollapsibleAdView(activity, nativeAd, adView);
                        containerCollapsible = frame;
                        frame.addView(adView);
                        host.addView(frame, params);
                        trackRevenue(nativeAd, adUnitIdCollapse, TYPE_COLLAPSIBLE);
                        isShowingCollapsible = true;
                    }
                }
                // Reached only after a successful attach; scheduleRefresh ignores fullscreen.
                scheduleRefresh(activity, type);
            } catch (Exception e) {
                Log.e(TAG, "Error showing native ad: " + e.getMessage(), e);
                if (type == TYPE_FULLSCREEN) {
                    clearFullscreenRequestIfNotAttached();
                }
                LibraryBridge.SendMessageFromNativeToGame("OnNativeAdFailedToShow", e.getMessage());
            }
        });
    }
    /**
     * Replaces the paid-event listener each time the ad is shown and captures the unit id in use
     * then. Values come in micros, so 1_500_000 is reported as "1.5".
     */
    private void trackRevenue(NativeAd nativeAd, String adUnitId, int type) {
        String formatName = getTypeAdsFormatName(type);
        nativeAd.setOnPaidEventListener(adValue -> {
            LibraryBridge.OnNativeAdsPaid(formatName, adUnitId, String.valueOf(adValue.getValueMicros() / 1_000_000.0));
        });
    }
    /**
     * Binds the layout's headline, body, button and icon views to the ad and fills them, hiding
     * any asset the ad lacks. setNativeAd is called last so the SDK registers views that are
     * already bound and filled.
     */
    private void populateMediumAdView(NativeAd nativeAd, NativeAdView adView) {
        attachAdMobMediaView(adView, nativeAd);
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        if (adView.getHeadlineView() != null && nativeAd.getHeadline() != null) {
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        }

        setTextOrHide(adView.getBodyView(), nativeAd.getBody());
        setButtonTextOrHide(adView.getCallToActionView(), nativeAd.getCallToAction());
        setIconOrHide((ImageView) adView.getIconView(), nativeAd.getIcon());

        // The rating is shown only when both the ad's rating and a registered rating view exist;
        // otherwise a registered view is hidden.
        if (nativeAd.getStarRating() != null && adView.getStarRatingView() != null) {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        } else {
            if (adView.getStarRatingView() != null) {
                adView.getStarRatingView().setVisibility(View.GONE);
            }
        }

        adView.setNativeAd(nativeAd);
    }

    /**
     * Binds the same assets as the medium layout and keeps the countdown and close views in fields
     * for ShowCountDown. The close button's visibility is not set here; ShowCountDown and the
     * timer control it.
     */
    private void populateFullScreenAdView(Activity activity, NativeAd nativeAd, NativeAdView adView) {
        attachAdMobMediaView(adView, nativeAd);
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setBodyView(adView.findViewById(R.id.ad_body));

        if (adView.getHeadlineView() != null && nativeAd.getHeadline() != null) {
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        }

        setTextOrHide(adView.getBodyView(), nativeAd.getBody());
        setButtonTextOrHide(adView.getCallToActionView(), nativeAd.getCallToAction());
        setIconOrHide((ImageView) adView.getIconView(), nativeAd.getIcon());

        adView.setNativeAd(nativeAd);

        // Countdown & Close Button
        TextView countdownText = adView.findViewById(R.id.ad_countdown);
        View closeButton = adView.findViewById(R.id.ad_close_button);
        _countdownText = countdownText;
        _closeButton = closeButton;
        if (closeButton != null) {
            // A tap stops the countdown and runs the full fullscreen close, which also restores
            // the earlier small ad.
            closeButton.setOnClickListener(v -> {
                cancelCountdown();
                hideNativeAdFullScreen(activity);
                NativeMessageHelper.SendMessageFromNativeToGame("OnNativeAdFullScreenClosed", "");
            });
        }
    }

    /**
     * Text-only binding with no media view; a missing headline keeps the layout's text, while
     * other missing assets are hidden.
     */
    private void populateVerySmallAdView(NativeAd nativeAd, NativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        if (adView.getHeadlineView() != null && nativeAd.getHeadline() != null) {
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        }

        setButtonTextOrHide(adView.getCallToActionView(), nativeAd.getCallToAction());
        setIconOrHide((ImageView) adView.getIconView(), nativeAd.getIcon());

        setTextOrHide(adView.getBodyView(), nativeAd.getBody());

        adView.setNativeAd(nativeAd);
    }

    /**
     * Same binding as the very small ad, on the same layout.
     */
    private void populateSmallAdView(NativeAd nativeAd, NativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        if (adView.getHeadlineView() != null && nativeAd.getHeadline() != null) {
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        }

        setButtonTextOrHide(adView.getCallToActionView(), nativeAd.getCallToAction());
        setIconOrHide((ImageView) adView.getIconView(), nativeAd.getIcon());

        setTextOrHide(adView.getBodyView(), nativeAd.getBody());

        adView.setNativeAd(nativeAd);
    }

    /**
     * The NativeAdView is looked up inside the inflated view by id, and the method stops if it is
     * missing. Exceptions are logged rather than thrown, so showAdView still attaches whatever was
     * filled in.
     */
    private void populateCollapsibleAdView(Activity activity, NativeAd nativeAd, View adView) {
        try {
            NativeAdView nativeAdView = adView.findViewById(R.id.native_ad_view);
            if (nativeAdView == null) {
                Log.e(TAG, "[ERROR] NativeAdView not found in collapsible layout!");
                return;
            }

            attachAdMobMediaView(nativeAdView, nativeAd);
            nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headline));
            nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
            nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_app_icon));
            nativeAdView.setBodyView(nativeAdView.findViewById(R.id.ad_body));

            if (nativeAdView.getHeadlineView() != null && nativeAd.getHeadline() != null) {
                ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());
            }

            // The body is shown or hidden to match the ad. The button and icon below are only
            // filled in, never hidden.
            if (nativeAdView.getBodyView() != null && nativeAd.getBody() != null) {
                ((TextView) nativeAdView.getBodyView()).setText(nativeAd.getBody());
                nativeAdView.getBodyView().setVisibility(View.VISIBLE);
            } else if (nativeAdView.getBodyView() != null) {
                nativeAdView.getBodyView().setVisibility(View.GONE);
            }

            if (nativeAdView.getCallToActionView() != null && nativeAd.getCallToAction() != null) {
                ((Button) nativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
            }

            if (nativeAdView.getIconView() != null && nativeAd.getIcon() != null) {
                ((ImageView) nativeAdView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            }

            nativeAdView.setNativeAd(nativeAd);

            // The close button hides itself at once, then starts the collapse animation.
            ImageButton btnClose = adView.findViewById(R.id.btn_close_ad);
            if (btnClose != null) {
                btnClose.setOnClickListener(v -> {
                    btnClose.setVisibility(View.GONE);
                    hideNativeAdCollapsible(activity);
                });
            }

        } catch (Exception e) {
            Log.e(TAG, "[ERROR] populateCollapsibleAdView exception: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a layered media area, bottom to top: a blurred copy of the first image (or the icon
     * if there is none), a dim layer, then the MediaView the SDK plays into. Existing children are
     * removed first so a rebuilt layout does not stack layers. Without the container no MediaView
     * is registered.
     */
    private void attachAdMobMediaView(NativeAdView adView, NativeAd nativeAd) {
        FrameLayout mediaContainer = adView.findViewById(R.id.ad_media_container);
        if (mediaContainer == null) return;

        mediaContainer.removeAllViews();
        mediaContainer.setClipToOutline(true);
        ImageView bg = new ImageView(adView.getContext());
        bg.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bg.setAlpha(0.6f);

        Drawable bgDrawable = null;
        // The first image is preferred; the icon is used only when no image drawable is available.
        if (!nativeAd.getImages().isEmpty() && nativeAd.getImages().get(0).getDrawable() != null) {
            bgDrawable = nativeAd.getImages().get(0).getDrawable();
        } else if (nativeAd.getIcon() != null && nativeAd.getIcon().getDrawable() != null) {
            bgDrawable = nativeAd.getIcon().getDrawable();
        }

        if (bgDrawable != null) {
            bg.setImageDrawable(bgDrawable);
            // RenderEffect exists from Android 12 (API 31); older devices show the background
            // without blur.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                bg.setRenderEffect(RenderEffect.createBlurEffect(55f, 55f, Shader.TileMode.CLAMP));
            }
            mediaContainer.addView(bg);
        }

        View dim = new View(adView.getContext());
        dim.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        dim.setBackgroundColor(Color.parseColor("#55000000"));
        mediaContainer.addView(dim);

        MediaView mediaView = new MediaView(adView.getContext());
        FrameLayout.LayoutParams mvParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        mvParams.gravity = Gravity.CENTER;
        mediaView.setLayoutParams(mvParams);
        mediaContainer.addView(mediaView);

        adView.setMediaView(mediaView);
    }
    /**
     * Works on the views saved by the last fullscreen populate. With zero or fewer seconds the
     * close button shows at once; otherwise the button stays hidden until the timer ends. It sets
     * visibility directly, so call it on the UI thread.
     */
    public void ShowCountDown(Activity activity)
    {
        if (countdownSeconds <= 0)
        {
            if (_countdownText != null)
                _countdownText.setVisibility(View.GONE);
            if (_closeButton != null)
                _closeButton.setVisibility(View.VISIBLE);
        }
        else
        {
            if (_countdownText != null)
                _countdownText.setVisibility(View.VISIBLE);
            if (_closeButton != null)
                _closeButton.setVisibility(View.GONE);
            startCountdown(activity, _countdownText, _closeButton);
        }
    }
    /**
     * Any earlier timer is cancelled first, so only one countdown runs. For 5 seconds: a 5000 ms
     * timer ticking every 1000 ms, showing 5, 4, 3, 2, 1; then onFinish hides the text and shows
     * the close button. Null views are skipped but the timer still runs.
     */
    private void startCountdown(Activity activity, TextView countdownText, View closeButton) {
        cancelCountdown();
        // The multiply happens in long arithmetic, so large second counts do not overflow int.
        long millis = countdownSeconds * 1000L;
        countDownTimer = new CountDownTimer(millis, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up, so the second still in progress is counted. With a 5 s timer the
                // first tick arrives at 5000 ms or just below, and both show "5".
                int secondsLeft = (int) ((millisUntilFinished + 999) / 1000);
                activity.runOnUiThread(() -> {
                    if (countdownText != null) {
                        countdownText.setText(String.valueOf(secondsLeft));
                    }
                });
            }

            @Override
            public void onFinish() {
                activity.runOnUiThread(() -> {
                    if (countdownText != null) countdownText.setVisibility(View.GONE);
                    if (closeButton != null) closeButton.setVisibility(View.VISIBLE);
                });
            }
        };
        countDownTimer.start();
    }
    /**
     * Safe to call with no timer running; the reference is cleared so startCountdown starts fresh.
     */
    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * A null text hides the view; an empty string shows an empty view. The view must be a
     * TextView, or the cast throws.
     */
    private void setTextOrHide(View v, String text) {
        if (v == null) return;
        if (text == null) v.setVisibility(View.GONE);
        else {
            ((TextView) v).setText(text);
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same rule for button views; the cast requires a Button.
     */
    private void setButtonTextOrHide(View v, String text) {
        if (v == null) return;
        if (text == null) v.setVisibility(View.GONE);
        else {
            ((Button) v).setText(text);
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hidden when the ad has no icon or the icon has no drawable.
     */
    private void setIconOrHide(ImageView v, NativeAd.Image icon) {
        if (v == null) return;
        if (icon == null || icon.getDrawable() == null) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
            v.setImageDrawable(icon.getDrawable());
        }
    }

    /**
     * The result is truncated toward zero: 90 dp at density 2.75 is 247.5 px, returned as 247.
     */
    private static int dpToPx(Context c, float dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                c.getResources().getDisplayMetrics()
        );
    }

    /**
     * The padding in place now is captured once, so repeated inset dispatches replace the extra
     * bottom padding instead of adding to it. For a bottom padding of 0 and a 48 px navigation
     * bar, the result is 48. requestApplyInsets triggers a dispatch, which runs once the view is
     * attached.
     */
    private void applyBottomInsetToCurrentPadding(View container) {
        if (container == null) return;

        final int left   = container.getPaddingLeft();
        final int top    = container.getPaddingTop();
        final int right  = container.getPaddingRight();
        final int bottom = container.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(container, (v, insets) -> {
            int navBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            v.setPadding(left, top, right, bottom + navBottom);
            return insets;
        });

        ViewCompat.requestApplyInsets(container);
    }

    /**
     * Adds system-bar insets to the layout's own padding, capping each side at 72 dp. At density 3
     * the cap is 216 px, so an 80 px status bar adds 80 while a 300 px inset adds only 216. The
     * base padding is captured once, as in applyBottomInsetToCurrentPadding.
     */
    private void applyFullscreenSafeInsets(View root, Context ctx) {
        if (root == null || ctx == null) return;

        final int baseLeft   = root.getPaddingLeft();
        final int baseTop    = root.getPaddingTop();
        final int baseRight  = root.getPaddingRight();
        final int baseBottom = root.getPaddingBottom();
        final int maxCompensatePx = dpToPx(ctx, 72f);

        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            int l = Math.min(bars.left, maxCompensatePx);
            int t = Math.min(bars.top, maxCompensatePx);
            int r = Math.min(bars.right, maxCompensatePx);
            int b = Math.min(bars.bottom, maxCompensatePx);

            v.setPadding(baseLeft + l, baseTop + t, baseRight + r, baseBottom + b);

            return insets;
        });

        ViewCompat.requestApplyInsets(root);
    }
    /**
     * Unknown types are ignored.
     */
    private void setLoading(int type, boolean value) {
        switch (type) {
            case TYPE_VERY_SMALL:
                isLoadingVerySmall = value;
                break;
            case TYPE_SMALL:
                isLoadingSmall = value;
                break;
            case TYPE_MEDIUM:
                isLoadingMedium = value;
                break;
            case TYPE_COLLAPSIBLE:
                isLoadingCollapsible = value;
                break;
            case TYPE_FULLSCREEN:
                isLoadingFullScreen = value;
                break;
        }
    }

    /**
     * Returns null for unknown types as well as for types with nothing loaded.
     */
    private NativeAd getNativeAd(int type) {
        switch (type) {
            case TYPE_VERY_SMALL:
                return nativeAdVerySmall;
            case TYPE_SMALL:
                return nativeAdSmall;
            case TYPE_MEDIUM:
                return nativeAdMedium;
            case TYPE_COLLAPSIBLE:
                return nativeAdCollapsible;
            case TYPE_FULLSCREEN:
                return nativeAdFullScreen;
            default:
                return null;
        }
    }

    private void setNativeAd(int type, NativeAd ad) {
        switch (type) {
            case TYPE_VERY_SMALL:
                nativeAdVerySmall = ad;
                break;
            case TYPE_SMALL:
                nativeAdSmall = ad;
                break;
            case TYPE_MEDIUM:
                nativeAdMedium = ad;
                break;
            case TYPE_COLLAPSIBLE:
                nativeAdCollapsible = ad;
                break;
            case TYPE_FULLSCREEN:
                nativeAdFullScreen = ad;
                break;
        }
    }

    /**
     * Destroys the cached ad and clears the cache, so a following preload for the type is not
     * skipped.
     */
    private void destroyAdByType(int type) {
        NativeAd ad = getNativeAd(type);
        if (ad != null) {
            ad.destroy();
            setNativeAd(type, null);
        }
    }

    /**
     * True whenever an ad is cached, even one that is already on screen.
     */
    private boolean hasLoadedNativeAd(int type) {
        return getNativeAd(type) != null;
    }

    /**
     * Invalid types log and return false. Otherwise ready means an ad is cached and the fullscreen
     * overlay is not attached.
     */
    public boolean isNativeAdReady(int type) {
        if (!isValidAdType(type)) {
            Log.d(TAG, "isNativeAdReady[AdMob] invalid type=" + type);
            return false;
        }

        boolean hasAd = getNativeAd(type) != null;
        boolean fullscreenShowing = isFullScreenNativeShowing();
        // Any type, fullscreen included, reports not ready while the fullscreen overlay is
        // attached, even when an ad is loaded.
        boolean ready = hasAd && !fullscreenShowing;

        Log.d(TAG, "isNativeAdReady[AdMob] type=" + type + " ready=" + ready + " hasAd=" + hasAd + " loading=" + isLoading(type) + " fullscreenShowing=" + fullscreenShowing);
        return ready;
    }

    /**
     * Unlike the other lookups, an unknown type throws instead of returning a default.
     */
    private String getAdUnitIdByType(int type) {
        switch (type) {
            case TYPE_VERY_SMALL: return adUnitIdVerySmall;
            case TYPE_SMALL: return adUnitIdSmall;
            case TYPE_MEDIUM: return adUnitIdMedium;
            case TYPE_COLLAPSIBLE: return adUnitIdCollapse;
            case TYPE_FULLSCREEN: return adUnitIdFullScreen;
            default:
                throw new IllegalStateException("Unexpected value: " + type);
        }
    }

    /**
     * Stores the unit id, then loads only if the type is neither loading nor cached. It never sets
     * a show request, but loadNativeAdOnly still shows the result if a request is already pending.
     * Before SDK initialization the loading flag is set first, so parallel calls do not start a
     * second load.
     */
    public void preloadNativeAd(Activity activity, String adID, int type) {
        switch (type) {
            case TYPE_VERY_SMALL:
                adUnitIdVerySmall = adID;
                break;
            case TYPE_SMALL:
                adUnitIdSmall = adID;
                break;
            case TYPE_MEDIUM:
                adUnitIdMedium = adID;
                break;
            case TYPE_COLLAPSIBLE:
                adUnitIdCollapse = adID;
                break;
            case TYPE_FULLSCREEN:
                adUnitIdFullScreen = adID;
                break;
        }

        if (isLoading(type) || getNativeAd(type) != null) {
            Log.d(TAG, "[Preload][AdMob] skip type=" + type + " key=" + adID + " reason=already_loaded_or_loading");
            return;
        }

        if (!isSdkInitialized) {
            setLoading(type, true);
            new Thread(() -> MobileAds.initialize(activity, status -> {
                isSdkInitialized = true;
                Log.d(TAG, "[Preload] MobileAds SDK initialized");
                loadNativeAdOnly(activity, type, "Preload");
            })).start();
        } else {
            loadNativeAdOnly(activity, type, "Preload");
        }
    }

    /**
     * The array needs at least five entries in this order: very small, small, medium, collapsible,
     * fullscreen. Index 3 goes to TYPE_COLLAPSIBLE (4) and index 4 to TYPE_FULLSCREEN (3), so the
     * indexes do not match the type values.
     */
    public void preloadAllNativeAds(Activity activity, String[] adIds) {
        preloadNativeAd(activity, adIds[0], TYPE_VERY_SMALL);
        preloadNativeAd(activity, adIds[1], TYPE_SMALL);
        preloadNativeAd(activity, adIds[2], TYPE_MEDIUM);
        preloadNativeAd(activity, adIds[3], TYPE_COLLAPSIBLE);
        preloadNativeAd(activity, adIds[4], TYPE_FULLSCREEN);
    }

    /**
     * Uses the "Preload" reason.
     */
    private void loadNativeAdOnly(Activity activity, int type) {
        loadNativeAdOnly(activity, type, "Preload");
    }

    /**
     * Load used by preload, retry and refresh. The reason appears in logs, and "Reload" also
     * enables the discard rule below. Unlike loadNativeAd, it reads the position from
     * getPendingPosition when the ad arrives and sends OnNativeAdPreloaded. A non-fullscreen
     * result is cached but not shown while the fullscreen overlay is attached.
     */
    private void loadNativeAdOnly(Activity activity, int type, String requestReason) {
        setLoading(type, true);

        new Thread(() -> {
            String adUnit = getAdUnitIdByType(type);
            Log.d(TAG, "[" + requestReason + "][AdMob] Start type=" + type + " key=" + adUnit);

            new AdLoader.Builder(activity, adUnit)
                    .forNativeAd(ad -> {
                        Log.d(TAG, "[Loaded][AdMob] reason=" + requestReason + " type=" + type + " key=" + adUnit);
                        // A refresh that finishes after its request was cancelled is destroyed,
                        // and the ad already cached stays in place. Retry and preload results are
                        // always kept.
                        if ("Reload".equals(requestReason) && !shouldShowRequested(type)) {
                            Log.d(TAG, "[Reload][AdMob] Ignored loaded ad because request was cancelled type=" + type + " key=" + adUnit);
                            setLoading(type, false);
                            ad.destroy();
                            return;
                        }
                        NativeAd oldAd = getNativeAd(type);

                        setNativeAd(type, ad);
                        setLoading(type, false);

                        if (oldAd != null && oldAd != ad) {
                            oldAd.destroy();
                        }

                        LibraryBridge.SendMessageFromNativeToGame("OnNativeAdPreloaded", getTypeName(type));

                        // The ad stays cached, so restoring after the fullscreen ad closes can
                        // show it at once.
                        if (type != TYPE_FULLSCREEN && isFullscreenLockActive()) {
                            return;
                        }

                        int pos = getPendingPosition(type);
                        if (shouldShowRequested(type)) {
                            activity.runOnUiThread(() -> {
                                showAdView(activity, type, pos);
                                LibraryBridge.SendMessageFromNativeToGame("OnNativeAdShown", getTypeName(type));
                            });
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            LibraryBridge.SendMessageFromNativeToGame("OnNativeAdLoaded", getTypeName(type));
                            AnalyticServices.getInstance().LogEvent(UnityPlayer.currentActivity ,"af_native_api_called", null);

                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            Log.e(TAG, "[" + requestReason + "][AdMob] Failed type=" + type + " key=" + adUnit + " error=" + error.getMessage());
                            setLoading(type, false);
                            if (type == TYPE_FULLSCREEN) {
                                activity.runOnUiThread(() -> clearFullscreenRequestIfNotAttached());
                            }
                            LibraryBridge.SendMessageFromNativeToGame("OnNativeAdFailedToLoad", error.getMessage());
                            scheduleRetry(activity, type);
                        }

                        @Override
                        public void onAdClicked() {
                            LibraryBridge.SendMessageFromNativeToGame("OnNativeAdClicked", getTypeName(type));
                        }

                        @Override
                        public void onAdImpression() {
                            LibraryBridge.logNativeDisplayedFromUnityParams();
                            LogEventNative();
                            LibraryBridge.SendMessageFromNativeToGame("OnNativeAdImpression", getTypeName(type));
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE)
                            .setVideoOptions(new VideoOptions.Builder()
                                    .setStartMuted(true)
                                    .build())
                            .build())
                    .build()
                    .loadAd(new AdRequest.Builder().build());
        }).start();
    }

    /**
     * Unknown types are never considered loading.
     */
    private boolean isLoading(int type) {
        switch (type) {
            case TYPE_VERY_SMALL:
                return isLoadingVerySmall;
            case TYPE_SMALL:
                return isLoadingSmall;
            case TYPE_MEDIUM:
                return isLoadingMedium;
            case TYPE_COLLAPSIBLE:
                return isLoadingCollapsible;
            case TYPE_FULLSCREEN:
                return isLoadingFullScreen;
            default:
                return false;
        }
    }

    /**
     * All four conditions must hold. For example, while a fullscreen ad is still loading the flag
     * is true but overlayFull is null, so this returns false.
     */
    public boolean isFullScreenNativeShowing() {
        return isShowingFullScreen
                && overlayFull != null
                && overlayFull.getParent() != null
                && overlayFull.getVisibility() == View.VISIBLE;
    }

    /**
     * Puts the host and overlay back on top of the decor view, for example after another view has
     * covered them. Both are made visible again. Exceptions are swallowed.
     */
    public void bringFullScreenToFront(Activity activity) {
        if (activity == null) return;
        activity.runOnUiThread(() ->
        {
            try
            {
                ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
                if (adHost != null) {
                    adHost.setVisibility(View.VISIBLE);
                    decor.bringChildToFront(adHost);
                }

                if (overlayFull != null) {
                    overlayFull.setVisibility(View.VISIBLE);
                    overlayFull.bringToFront();
                    overlayFull.requestLayout();
                    overlayFull.invalidate();
                }

                decor.requestLayout();
                decor.invalidate();
            }
            catch (Exception ignored)
            {
            }
        });
    }

    /**
     * Unlike snapshotCurrentNonFullscreenState, this leaves the earlier values in place when
     * nothing is showing.
     */
    private void snapshotNonFullscreenForRestore() {
        if (isShowingVerySmall) {
            lastNonFullscreenAdType = TYPE_VERY_SMALL;
            lastNonFullscreenPosition = pendingPosVerySmall;
            shouldRestoreLastNonFullscreenAd = true;
        } else if (isShowingSmall) {
            lastNonFullscreenAdType = TYPE_SMALL;
            lastNonFullscreenPosition = pendingPosSmall;
            shouldRestoreLastNonFullscreenAd = true;
        } else if (isShowingMedium) {
            lastNonFullscreenAdType = TYPE_MEDIUM;
            lastNonFullscreenPosition = pendingPosMedium;
            shouldRestoreLastNonFullscreenAd = true;
        } else if (isShowingCollapsible) {
            lastNonFullscreenAdType = TYPE_COLLAPSIBLE;
            lastNonFullscreenPosition = pendingPosCollapsible;
            shouldRestoreLastNonFullscreenAd = true;
        }
    }

    /**
     * Leaves an attached fullscreen ad alone. Otherwise it records the showing size for showLastAd
     * and detaches all small ads. Pending refreshes then find the showing flag cleared and do
     * nothing. The host is hidden once it is empty.
     */
    public void onActivityPause(Activity activity) {
        if (activity == null) return;
        activity.runOnUiThread(() ->
        {
            try {
                if (isFullScreenNativeShowing()) return;

                snapshotNonFullscreenForRestore();
                removeAllNonFullscreenViews(activity);

                if (adHost != null && adHost.getChildCount() == 0) {
                    adHost.setVisibility(View.GONE);
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * With a fullscreen ad attached, only the host and overlay are raised. Otherwise an empty host
     * is hidden, the game view is raised and given focus, and a host that still has ads is raised
     * again on top of it. Doing it in that order keeps the ads above the game view.
     */
    public void onActivityResume(Activity activity, View unityView) {
        if (activity == null) return;

        activity.runOnUiThread(() ->
        {
            try {
                ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
                if (isFullScreenNativeShowing()) {
                    if (adHost != null) {
                        adHost.setVisibility(View.VISIBLE);
                        decor.bringChildToFront(adHost);
                    }
                    if (overlayFull != null) {
                        overlayFull.setVisibility(View.VISIBLE);
                        overlayFull.bringToFront();
                    }
                    decor.requestLayout();
                    decor.invalidate();
                    return;
                }
                boolean hasAdChildren = (adHost != null && adHost.getChildCount() > 0);
                if (adHost != null && !hasAdChildren) {
                    adHost.setVisibility(View.GONE);
                }

                if (unityView != null) {
                    decor.bringChildToFront(unityView);
                    unityView.requestFocus();
                    unityView.requestFocusFromTouch();
                    unityView.invalidate();

                    try {
                        // Tells the Unity player it has window focus again, for the case where
                        // focus events did not reach it.
                        if (unityView instanceof UnityPlayer) {
                            ((UnityPlayer) unityView).windowFocusChanged(true);
                        }
                    } catch (Exception ignored) {
                    }
                }

                if (adHost != null && hasAdChildren) {
                    adHost.setVisibility(View.VISIBLE);
                    decor.bringChildToFront(adHost);
                    adHost.requestLayout();
                    adHost.invalidate();
                }

                decor.requestLayout();
                decor.invalidate();

            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Does nothing before SDK initialization. A negative delay is treated as 0, and the call is
     * posted on the decor view, so it runs on the UI thread.
     */
    public void showLastAdAfterDelay(Activity activity, long delayMs) {
        if (activity == null) return;
        if (!isSdkInitialized) return;

        activity.runOnUiThread(() ->
        {
            try {
                ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
                decor.postDelayed(() -> showLastAd(activity), Math.max(0, delayMs));
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Shows nothing itself: it sends the saved type to the game as ShowLastNativeAd, then clears
     * the snapshot so it fires once. For example, pausing while small is showing sends "1". It is
     * skipped while the fullscreen overlay is attached.
     */
    public void showLastAd(Activity activity) {
        if (activity == null) return;
        if (isFullScreenNativeShowing()) return;

        if (!shouldRestoreLastNonFullscreenAd || lastNonFullscreenAdType == -1) {
            return;
        }

        int type = lastNonFullscreenAdType;
        int pos = lastNonFullscreenPosition;

        Log.d(TAG, "showLastAd type=" + type + " pos=" + pos);
        LibraryBridge.SendMessageFromNativeToGame("ShowLastNativeAd", String.valueOf(type));

        shouldRestoreLastNonFullscreenAd = false;
        lastNonFullscreenAdType = -1;
    }

    /**
     * Created lazily on the main looper, so every retry and refresh runnable runs on the UI
     * thread.
     */
    private Handler getAutoReloadHandler() {
        if (autoReloadHandler == null) {
            autoReloadHandler = new Handler(Looper.getMainLooper());
        }
        return autoReloadHandler;
    }

    private boolean isShowing(int type) {
        switch (type) {
            case TYPE_VERY_SMALL:
                return isShowingVerySmall;
            case TYPE_SMALL:
                return isShowingSmall;
            case TYPE_MEDIUM:
                return isShowingMedium;
            case TYPE_COLLAPSIBLE:
                return isShowingCollapsible;
            case TYPE_FULLSCREEN:
                return isShowingFullScreen;
            default:
                return false;
        }
    }

    /**
     * Non-fullscreen requests are held back while the overlay is attached; the fullscreen request
     * is never blocked.
     */
    private boolean shouldShowRequested(int type) {
        if (type != TYPE_FULLSCREEN && isFullscreenLockActive()) {
            return false;
        }
        return hasShowWhenLoadedRequest(type);
    }

    /**
     * Clears the showing flags for a fullscreen ad that never got attached; an attached overlay is
     * left untouched.
     */
    private void clearFullscreenRequestIfNotAttached() {
        if (isFullScreenNativeShowing()) return;

        isShowingFullScreen = false;
        LibraryBridge.IsShowFullScreenNative = false;
    }
    /**
     * Replaces any pending retry for the type. When it fires: if a load is running it waits
     * another full delay; if an ad is cached no load is made, and a shown non-fullscreen type gets
     * its refresh restarted; otherwise a "Retry" load starts. With the 30 s default, a failure at
     * t=0 is checked at t=30 s.
     */
    private void scheduleRetry(Activity activity, int type) {
        if (type < 0 || type >= retryRunnables.length) return;

        cancelRetry(type);

        Runnable retryRunnable = () -> {
            if (isLoading(type)) {
                scheduleRetry(activity, type);
                return;
            }
            if (hasLoadedNativeAd(type)) {
                if (type != TYPE_FULLSCREEN && isShowing(type)) {
                    scheduleRefresh(activity, type);
                }
                return;
            }

            Log.d(TAG, "[Retry] Scheduled load executing type=" + type);
            loadNativeAdOnly(activity, type, "Retry");
        };

        retryRunnables[type] = retryRunnable;
        getAutoReloadHandler().postDelayed(retryRunnable, retryDelayMs);
        Log.d(TAG, "[Retry] Scheduled type=" + type + " delayMs=" + retryDelayMs);
    }

    private void cancelRetry(int type) {
        if (type < 0 || type >= retryRunnables.length) return;
        if (retryRunnables[type] == null) return;

        getAutoReloadHandler().removeCallbacks(retryRunnables[type]);
        retryRunnables[type] = null;
    }

    /**
     * Disabled when the interval is zero or less, and never used for fullscreen. When it fires: it
     * stops if the type is no longer showing, waits another interval if a load is running, or else
     * starts a "Reload" load, which is discarded if the request was cancelled. With the 45 s
     * default, a view attached at t=0 reloads at t=45 s.
     */
    private void scheduleRefresh(Activity activity, int type) {
        if (refreshIntervalMs <= 0) return;
        if (type < 0 || type >= refreshRunnables.length) return;
        if (type == TYPE_FULLSCREEN) return;

        cancelRefresh(type);

        Runnable refreshRunnable = () -> {
            if (!isShowing(type)) return;

            if (isLoading(type)) {
                scheduleRefresh(activity, type);
                return;
            }

            Log.d(TAG, "[Reload] Scheduled load executing type=" + type);
            loadNativeAdOnly(activity, type, "Reload");
        };

        refreshRunnables[type] = refreshRunnable;
        Log.d(TAG, "[Reload] Scheduled type=" + type + " delayMs=" + refreshIntervalMs);
        getAutoReloadHandler().postDelayed(refreshRunnable, refreshIntervalMs);
    }

    /**
     * Out-of-range types and empty slots are ignored.
     */
    private void cancelRefresh(int type) {
        if (type < 0 || type >= refreshRunnables.length) return;
        if (refreshRunnables[type] == null) return;

        getAutoReloadHandler().removeCallbacks(refreshRunnables[type]);
        refreshRunnables[type] = null;
    }

    /**
     * The argument is in seconds despite the method name. Passing 30 stores 30_000 ms.
     */
    public void setRetryDelayMs(long delaySeconds) {
        retryDelayMs = delaySeconds * 1000L;
    }
    /**
     * The argument is in seconds: 60 stores 60_000 ms. Zero or less turns refreshes off, since
     * scheduleRefresh then returns early.
     */
    public void setRefreshIntervalMs(long refreshSeconds) {
        refreshIntervalMs = refreshSeconds * 1000L;
        Log.d(TAG, "Set refresh interval to " + refreshSeconds + "s");
    }
    /**
     * Accepts only the five TYPE_ constants.
     */
    private boolean isValidAdType(int type) {
        return type == TYPE_VERY_SMALL
                || type == TYPE_SMALL
                || type == TYPE_MEDIUM
                || type == TYPE_FULLSCREEN
                || type == TYPE_COLLAPSIBLE;
    }
    /**
     * The counter grows on every impression of any type, and only the first ten produce events,
     * named with suffixes 1 to 10. After that it keeps growing but nothing is logged.
     */
    private void LogEventNative() {
        _cntDisplayed++;
        if (_cntDisplayed > 10) return;
        AnalyticServices.getInstance().LogEvent(UnityPlayer.currentActivity ,"af_native_displayed_" + _cntDisplayed, null);
    }
    /**
     * Only top and bottom are centered horizontally explicitly; CENTER covers both axes, and any
     * unknown position falls back to bottom.
     */
    private int getGravity(int pos) {
        switch (pos) {
            case POSITION_TOP:
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            case POSITION_CENTER:
                return Gravity.CENTER;
            case POSITION_BOTTOM:
            default:
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }
    }
    /**
     * Format names used for revenue reports; very small and small share one name.
     */
    private String getTypeAdsFormatName(int adType) {
        switch (adType) {
            case TYPE_VERY_SMALL:
            case TYPE_SMALL:
                return "Native_small";
            case TYPE_MEDIUM:
                return "Native_medium";
            case TYPE_FULLSCREEN:
                return "Native_fullscreen";
            case TYPE_COLLAPSIBLE:
                return "Native_collap ";
            default:
                return "unknown";
        }
    }
    /**
     * Type names sent to the game as arguments of the ad messages; unknown types send "unknown".
     */
    private String getTypeName(int type)
    {
        switch (type)
        {
            case TYPE_VERY_SMALL:
                return "verysmall";
            case TYPE_SMALL:
                return "small";
            case TYPE_MEDIUM:
                return "medium";
            case TYPE_COLLAPSIBLE:
                return "collapsible";
            case TYPE_FULLSCREEN:
                return "fullscreen";
            default:
                return "unknown";
        }
    }
    /**
     * Compares the full masked value, because BOTTOM (0x50) shares bits with CENTER_VERTICAL
     * (0x10). For CENTER, 0x10 & 0x50 gives 0x10, not 0x50, so centered ads get no bottom inset.
     */
    private boolean hasBottomGravity(int gravity) {
        return (gravity & Gravity.BOTTOM) == Gravity.BOTTOM;
    }
}
