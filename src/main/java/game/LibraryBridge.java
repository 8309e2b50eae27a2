/*
 * Holds the static flags the game and NativeAdHelper share, and turns native ad events into
 * messages for the game's scripts and analytics events. Messages go through NativeMessageHelper;
 * both analytics events are logged against UnityPlayer.currentActivity, which must be set before
 * either is sent.
 */
package game;

import com.rofi.analytic.AnalyticServices;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import game.helper.NativeMessageHelper;

/**
 * The plug-in's side of the game bridge: the flags the game and NativeAdHelper share, the
 * messages to the game's scripts and the native-ad analytics.
 */
public class LibraryBridge {
    /** Kept in step with the fullscreen native overlay by NativeAdHelper. */
    public static boolean IsShowFullScreenNative = false;
    /** Set by the game: the medium native ad then sits 90 dp above the bottom edge. */
    public static boolean IsFreeMedium = false;
    /** Set by the game: the parameters logged with each native ad impression. */
    public static Map<String, String> NativeDisplayedParams = new HashMap<>();

    public static void SendMessageFromNativeToGame(String method, String message) {
        NativeMessageHelper.SendMessageFromNativeToGame(method, message);
    }

    public static void logNativeDisplayedFromUnityParams() {
        // Logs a copy of the map, so later changes the game makes to its parameters don't alter
        // this event.
        AnalyticServices.getInstance().LogEvent(UnityPlayer.currentActivity, "native_ad_displayed",
                new HashMap<>(NativeDisplayedParams));
    }

    /** The value is in currency units, as NativeAdHelper computed it from the paid micros. */
    public static void OnNativeAdsPaid(String format, String adUnitId, String value) {
        // A fresh map each event; for the stub's 12345 micros the test expects value=0.012345
        // here, that is 12345 / 1,000,000.
        Map<String, String> params = new HashMap<>();
        params.put("ad_format", format);
        params.put("ad_unit_id", adUnitId);
        params.put("value", value);
        AnalyticServices.getInstance().LogEvent(UnityPlayer.currentActivity, "native_ad_paid", params);
    }
}
