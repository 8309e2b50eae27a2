/*
 * Drives the plug-in end to end under Robolectric as the game's scripts would: a test Activity
 * hosts a UnityPlayer view, all five native ad types are preloaded, a small ad is shown at the
 * bottom, then a fullscreen ad whose countdown runs until its close button is visible and is
 * tapped. The main looper only runs when waitFor or the countdown loop drives it, and after every
 * step printNew echoes the new game messages and analytics events found in the Robolectric log.
 */
package game;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.rofi.analytic.AnalyticServices;
import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start: does the Unity engine's part for the plug-in and no more. It builds the game's
 * Activity with a UnityPlayer game view, calls NativeAdHelper as the game's scripts would, and
 * prints every message the game receives and every analytics event.
 * Run: mvn -q test -Dtest=NativeAdExample [-DadUnitIds=verysmall,small,medium,collapsible,fullscreen]
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdExample {
    /**
     * The id used for all five types when no adUnitIds property is given.
     */
    private static final String TEST_ID = "ca-app-pub-3940256099942544/2247696110";
    /**
     * How many log items printNew has already echoed; it only grows, since the log is never
     * cleared in this run.
     */
    private int printed;

    @Test
    public void run() throws InterruptedException {
        // The limit of -1 keeps empty trailing entries, so "a,b,,," still gives five ids; the
        // order is very small, small, medium, collapsible, fullscreen, and ids[1] and ids[4] are
        // read below, so the property needs five entries.
        String[] ids = System.getProperty("adUnitIds",
                String.join(",", TEST_ID, TEST_ID, TEST_ID, TEST_ID, TEST_ID)).split(",", -1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new UnityPlayer(activity));
        // Set before any helper call, because LibraryBridge logs its analytics events against
        // UnityPlayer.currentActivity.
        UnityPlayer.currentActivity = activity;
        View screen = activity.getWindow().getDecorView();
        NativeAdHelper ads = NativeAdHelper.getInstance();

        ads.preloadAllNativeAds(activity, ids);
        // Waits only for the two types shown below; the other three may still be loading.
        waitFor(() -> ads.isNativeAdReady(NativeAdHelper.TYPE_SMALL)
                && ads.isNativeAdReady(NativeAdHelper.TYPE_FULLSCREEN));

        ads.showNativeAdSmall(activity, ids[1], NativeAdHelper.POSITION_BOTTOM);
        waitFor(() -> screen.findViewById(R.id.ad_headline) != null);
        System.out.println("on screen: " + ((TextView) screen.findViewById(R.id.ad_headline)).getText());

        ads.setCountdownSeconds(3);
        ads.showNativeAdFullScreen(activity, ids[4]);
        waitFor(ads::isFullScreenNativeShowing);
        ads.ShowCountDown(activity);
        TextView countdown = screen.findViewById(R.id.ad_countdown);
        View close = screen.findViewById(R.id.ad_close_button);
        // Each pass moves the clock one second and prints the count, until the countdown gives way
        // to the close button.
        while (close.getVisibility() != View.VISIBLE) {
            // idleFor advances Robolectric's fake clock, so a second of countdown passes without a
            // real second of waiting.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            printNew();
            if (countdown.getVisibility() == View.VISIBLE) System.out.println("countdown: " + countdown.getText());
        }
        System.out.println("tapping the close button");
        close.performClick();
        // A condition that never holds idles for the full two seconds, so whatever the close
        // posted runs and its messages are printed.
        waitFor(() -> false);
    }

    /** Idles the main looper until the condition holds or two seconds pass, printing as it goes. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The two seconds are wall-clock time; the 10 ms sleeps give work on other threads time to
        // post back to the main looper.
        long deadline = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            printNew();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
    }

    private void printNew() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Resumes from the last echoed item, so each log line is printed once although printNew
        // runs on every step.
        for (; printed < logs.size(); printed++) {
            ShadowLog.LogItem item = logs.get(printed);
            if (item.tag.equals(UnityPlayer.TAG)) System.out.println("game receives: " + item.msg);
            if (item.tag.equals(AnalyticServices.TAG)) System.out.println("analytics: " + item.msg);
        }
    }
}
