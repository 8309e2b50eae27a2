/*
 * Checks NativeAdHelper's jobs and the rules they rest on against the stub ad service under
 * Robolectric, each test on a fresh Activity hosting a UnityPlayer and a new helper. Results are
 * read back from the view tree and from the Robolectric log: game messages by the
 * GameObject.method(text) form the test expects UnityPlayer to log, analytics events by the
 * AnalyticServices tag. The main looper runs only when a test drives it, so waitFor polls with
 * idle and short real sleeps, while idleFor advances the fake clock to fire timed work such as
 * refreshes, retries, shrinks and countdowns.
 */
package game;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.nativead.MediaView;
import com.rofi.analytic.AnalyticServices;
import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import game.helper.NativeMessageHelper;

@RunWith(RobolectricTestRunner.class)
public class NativeAdHelperTest {
    private static final String ID = "ca-app-pub-3940256099942544/2247696110";

    private Activity activity;
    private UnityPlayer game;
    private NativeAdHelper helper;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        game = new UnityPlayer(activity);
        activity.setContentView(game);
        UnityPlayer.currentActivity = activity;
        // The bridge's fields are static and would carry over from an earlier test, so they are
        // reset here.
        LibraryBridge.IsFreeMedium = false;
        LibraryBridge.IsShowFullScreenNative = false;
        LibraryBridge.NativeDisplayedParams.clear();
        // Built directly, not through getInstance as the example does, so each test starts from
        // its own instance.
        helper = new NativeAdHelper();
        // Cleared last, so the counts a test reads include only what the test itself causes.
        ShadowLog.clear();
    }

    // ---- helpers ----

    private void waitFor(BooleanSupplier condition) {
        // Five seconds of wall time; once they pass, the assertTrue fails the test with "timed
        // out" rather than looping forever.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            // idle runs only tasks already due on the fake clock and does not advance it, so timed
            // tasks need idleFor.
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            sleep(5);
        }
    }

    /** Gives a load that may have started time to answer, then runs what it posted. */
    private void settle() {
        // Used where a test checks that nothing arrives, so there is no condition to wait for; the
        // real sleep lets a load answer, then idle runs what it posted.
        sleep(200);
        shadowOf(getMainLooper()).idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test, since these helpers declare no checked exception.
            throw new AssertionError(e);
        }
    }

    private void idleFor(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static String message(String method, String text) {
        // For example message("OnNativeAdShown", "small") gives
        // "NativeAdManager.OnNativeAdShown(small)".
        return NativeMessageHelper.GAME_OBJECT + "." + method + "(" + text + ")";
    }

    private static long received(String method, String text) {
        // Counts exact matches only, so "small" messages are never counted under "verysmall".
        return logs(UnityPlayer.TAG).stream().filter(message(method, text)::equals).count();
    }

    private static List<String> events() {
        return logs(AnalyticServices.TAG);
    }

    private <T extends View> T onScreen(int id) {
        return activity.getWindow().getDecorView().findViewById(id);
    }

    /** What holds the ad on screen: the frame, or the fullscreen overlay, in the ad host. */
    private FrameLayout frameOf(View adView) {
        View v = adView;
        // The ad sits in a frame inside a host view added to the decor, so the climb stops at the
        // host's child: for decor > host > frame > ... > headline it returns the frame.
        while (v.getParent().getParent() != activity.getWindow().getDecorView()) {
            v = (View) v.getParent();
        }
        return (FrameLayout) v;
    }

    private void show(int type, int pos) {
        // TYPE_COLLAPSIBLE and any other value take the default branch.
        switch (type) {
            case NativeAdHelper.TYPE_VERY_SMALL: helper.showNativeAdVerySmall(activity, ID, pos); break;
            case NativeAdHelper.TYPE_SMALL: helper.showNativeAdSmall(activity, ID, pos); break;
            case NativeAdHelper.TYPE_MEDIUM: helper.showNativeAdMedium(activity, ID, pos); break;
            default: helper.showNativeAdCollapsible(activity, ID, pos);
        }
    }

    private String showAndWait(int type, int pos, String typeName) {
        // Counted before the show, so a repeated show of the same type waits for a new message,
        // not the earlier one.
        long before = received("OnNativeAdShown", typeName);
        show(type, pos);
        waitFor(() -> received("OnNativeAdShown", typeName) > before);
        return headlineOnScreen();
    }

    private String headlineOnScreen() {
        return ((TextView) onScreen(R.id.ad_headline)).getText().toString();
    }

    private void showFullScreen() {
        helper.showNativeAdFullScreen(activity, ID);
        // Waits on the helper's own flag rather than on a game message.
        waitFor(helper::isFullScreenNativeShowing);
    }

    // ---- one test a job ----

    @Test
    public void preloadCachesEveryTypeAndTellsTheGame() {
        // One id for each type, in the order the loop below names them.
        helper.preloadAllNativeAds(activity, new String[]{ID, ID, ID, ID, ID});
        waitFor(() -> helper.isNativeAdReady(NativeAdHelper.TYPE_VERY_SMALL)
                && helper.isNativeAdReady(NativeAdHelper.TYPE_SMALL)
                && helper.isNativeAdReady(NativeAdHelper.TYPE_MEDIUM)
                && helper.isNativeAdReady(NativeAdHelper.TYPE_COLLAPSIBLE)
                && helper.isNativeAdReady(NativeAdHelper.TYPE_FULLSCREEN));
        // Readiness can come before the analytics, so the five af_native_api_called events are
        // waited for separately before the counts below.
        waitFor(() -> events().stream().filter("af_native_api_called"::equals).count() == 5);
        for (String name : new String[]{"verysmall", "small", "medium", "collapsible", "fullscreen"}) {
            assertEquals(1, received("OnNativeAdLoaded", name));
            assertEquals(1, received("OnNativeAdPreloaded", name));
        }
        // No headline view anywhere under the decor means preloading added nothing to the screen.
        assertNull("preloading shows nothing", onScreen(R.id.ad_headline));
    }

    @Test
    public void showLoadsAndFillsTheAdOverTheGame() {
        String headline = showAndWait(NativeAdHelper.TYPE_MEDIUM, NativeAdHelper.POSITION_TOP, "medium");

        // The stub headline carries the ad unit id, so this shows the loaded ad was bound to the
        // view.
        assertTrue(headline, headline.contains(ID));
        assertEquals(View.VISIBLE, ((TextView) onScreen(R.id.ad_body)).getVisibility());
        assertEquals("Install", ((TextView) onScreen(R.id.ad_call_to_action)).getText().toString());
        assertNotNull(((ImageView) onScreen(R.id.ad_app_icon)).getDrawable());
        ViewGroup media = onScreen(R.id.ad_media_container);
        // Only the last child is checked, so the container may hold other views before the
        // MediaView.
        assertTrue(media.getChildAt(media.getChildCount() - 1) instanceof MediaView);
        FrameLayout frame = frameOf(onScreen(R.id.ad_headline));
        // POSITION_TOP is expected to give the frame top, horizontally centred gravity.
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) frame.getLayoutParams()).gravity);
        assertEquals(1, received("OnNativeAdShown", "medium"));
    }

    @Test
    public void hideRemovesTheAdAndStopsItsRefresh() {
        // The tests pair 2 here with 5000 ms of idling, 3 with 3000 ms, so they expect the value
        // to count seconds.
        helper.setRefreshIntervalMs(2);
        showAndWait(NativeAdHelper.TYPE_SMALL, NativeAdHelper.POSITION_BOTTOM, "small");

        helper.hideNativeAdSmall(activity);
        assertNull(onScreen(R.id.ad_headline));

        // Well past one refresh interval, so any refresh that outlived the hide would have fired.
        idleFor(5000);
        settle();
        assertNull(onScreen(R.id.ad_headline));
        assertEquals("no refresh after the hide", 1, received("OnNativeAdShown", "small"));
        // A single load: the hide is expected to stop the refresh before it starts a new one.
        assertEquals(1, received("OnNativeAdLoaded", "small"));
    }

    @Test
    public void collapsibleCloseButtonShrinksItsMediaAndTellsTheGame() {
        showAndWait(NativeAdHelper.TYPE_COLLAPSIBLE, NativeAdHelper.POSITION_BOTTOM, "collapsible");
        View section = onScreen(R.id.ad_collapsible_media_section);
        int height = section.getHeight();
        assertTrue(height > 0);

        onScreen(R.id.btn_close_ad).performClick();
        // Right after the click the section is still attached at full height and the game is not
        // yet told; the shrink runs as timed work.
        assertSame("still shrinking", section, onScreen(R.id.ad_collapsible_media_section));
        assertEquals(height, section.getLayoutParams().height);
        assertEquals(0, received("OnNativeAdCollapsibleClosed", ""));

        // 300 ms on the fake clock is expected to finish the shrink: the section is detached, its
        // height is 0, and the game is told once.
        idleFor(300);
        assertNull(onScreen(R.id.ad_collapsible_media_section));
        assertEquals(0, section.getLayoutParams().height);
        assertEquals(1, received("OnNativeAdCollapsibleClosed", ""));
    }

    @Test
    public void fullScreenCoversTheGameAndHoldsSmallerAdsBack() {
        showAndWait(NativeAdHelper.TYPE_SMALL, NativeAdHelper.POSITION_BOTTOM, "small");

        showFullScreen();
        assertTrue(LibraryBridge.IsShowFullScreenNative);
        assertEquals(1, received("OnNativeAdShown", "fullscreen"));
        View overlay = frameOf(onScreen(R.id.safe_area_root));
        // The host holds only the overlay, so the small ad's frame was taken off.
        assertEquals("the small ad is removed", 1, ((ViewGroup) overlay.getParent()).getChildCount());
        assertTrue("the overlay takes the touches", overlay.isClickable());

        // A show while the fullscreen ad is up is expected to be held back: no message and nothing
        // added, even after settle.
        helper.showNativeAdMedium(activity, ID, NativeAdHelper.POSITION_BOTTOM);
        settle();
        assertEquals(0, received("OnNativeAdShown", "medium"));
        assertEquals(1, ((ViewGroup) overlay.getParent()).getChildCount());
    }

    @Test
    public void countdownShowsCloseButtonAndClosingRestoresTheSmallerAd() {
        String small = showAndWait(NativeAdHelper.TYPE_SMALL, NativeAdHelper.POSITION_BOTTOM, "small");
        showFullScreen();
        helper.setCountdownSeconds(3);
        helper.ShowCountDown(activity);
        TextView countdown = onScreen(R.id.ad_countdown);
        View close = onScreen(R.id.ad_close_button);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals(View.GONE, close.getVisibility());
        // The first tick is posted, so the looper is idled once before the count is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("the first tick shows the whole count", "3", countdown.getText().toString());

        // 1100 ms puts the clock just past a tick; the next 1000 ms must drop the count by exactly
        // one, whatever value was read.
        idleFor(1100);
        int secondsLeft = Integer.parseInt(countdown.getText().toString());
        idleFor(1000);
        assertEquals(secondsLeft - 1, Integer.parseInt(countdown.getText().toString()));
        // About 3.1 s since the countdown began, past the three-second count, so the close button
        // replaces the countdown.
        idleFor(1000);
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());

        // The close takes effect at once: flags, overlay, message and the restored small ad are
        // checked without idling, while the next fullscreen preload is waited for.
        close.performClick();
        assertFalse(helper.isFullScreenNativeShowing());
        assertFalse(LibraryBridge.IsShowFullScreenNative);
        assertNull(onScreen(R.id.safe_area_root));
        assertEquals(1, received("OnNativeAdFullScreenClosed", "fullscreen"));
        assertEquals("the small ad comes back", small, headlineOnScreen());
        waitFor(() -> received("OnNativeAdPreloaded", "fullscreen") == 1);
        assertTrue("the next fullscreen ad is cached", helper.isNativeAdReady(NativeAdHelper.TYPE_FULLSCREEN));
    }

    @Test
    public void hideAllRemovesAdsAndDropsPendingShows() {
        showAndWait(NativeAdHelper.TYPE_SMALL, NativeAdHelper.POSITION_BOTTOM, "small");
        // The medium show is still loading when hideAllNativeAds is called.
        helper.showNativeAdMedium(activity, ID, NativeAdHelper.POSITION_BOTTOM);
        helper.hideAllNativeAds(activity);
        assertNull(onScreen(R.id.ad_headline));

        // The medium load still finishes, which shows that the pending show itself was dropped.
        waitFor(() -> received("OnNativeAdLoaded", "medium") == 1);
        assertNull("the medium ad that was loading is not shown", onScreen(R.id.ad_headline));
        assertEquals(0, received("OnNativeAdShown", "medium"));
    }

    @Test
    public void readinessFollowsTheCacheAndTheFullScreenOverlay() {
        // An unknown type reads as not ready rather than failing.
        assertFalse(helper.isNativeAdReady(7));
        assertFalse(helper.isNativeAdReady(NativeAdHelper.TYPE_SMALL));
        helper.preloadNativeAd(activity, ID, NativeAdHelper.TYPE_SMALL);
        waitFor(() -> helper.isNativeAdReady(NativeAdHelper.TYPE_SMALL));

        showFullScreen();
        // While the fullscreen overlay is up every type reads as not ready, even the cached small
        // ad.
        assertFalse(helper.isNativeAdReady(NativeAdHelper.TYPE_SMALL));
        assertFalse(helper.isNativeAdReady(NativeAdHelper.TYPE_FULLSCREEN));
    }

    @Test
    public void pauseAndResumeKeepAdsAboveTheFocusedGame() {
        showAndWait(NativeAdHelper.TYPE_SMALL, NativeAdHelper.POSITION_BOTTOM, "small");
        helper.onActivityPause(activity);
        assertNull("a small ad does not survive a pause", onScreen(R.id.ad_headline));
        helper.onActivityResume(activity, game);
        // The resume is expected to pass window focus back to the game, which UnityPlayer logs as
        // windowFocusChanged(true).
        assertTrue(logs(UnityPlayer.TAG).contains("windowFocusChanged(true)"));

        showFullScreen();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The host is the overlay frame's parent and is what must stay last in the decor.
        View host = (View) frameOf(onScreen(R.id.safe_area_root)).getParent();
        helper.onActivityPause(activity);
        assertTrue("a fullscreen ad survives a pause", helper.isFullScreenNativeShowing());

        // A view added later would cover the host; both bringFullScreenToFront and a resume are
        // expected to move the host back to the top.
        decor.addView(new View(activity));
        helper.bringFullScreenToFront(activity);
        assertSame(host, decor.getChildAt(decor.getChildCount() - 1));
        decor.addView(new View(activity));
        helper.onActivityResume(activity, game);
        assertSame(host, decor.getChildAt(decor.getChildCount() - 1));
    }

    @Test
    public void showLastAdAsksTheGameOnceForTheTypeThatWasUp() {
        showAndWait(NativeAdHelper.TYPE_COLLAPSIBLE, NativeAdHelper.POSITION_TOP, "collapsible");
        helper.onActivityPause(activity);

        helper.showLastAdAfterDelay(activity, 500);
        idleFor(600);
        // After the delayed call and a direct one the game must have exactly one ShowLastNativeAd
        // request, carrying the type as its number.
        helper.showLastAd(activity);
        assertEquals(1, received("ShowLastNativeAd", String.valueOf(NativeAdHelper.TYPE_COLLAPSIBLE)));
    }

    @Test
    public void failedLoadTellsTheGameAndRetriesAfterTheDelay() {
        // As with the refresh interval, 2 is expected to mean two seconds: 1500 ms of idling must
        // not retry, 2100 ms in all must.
        helper.setRetryDelayMs(2);
        // An empty id makes the stub loader fail with "No ad unit id".
        helper.preloadNativeAd(activity, "", NativeAdHelper.TYPE_SMALL);
        waitFor(() -> received("OnNativeAdFailedToLoad", "No ad unit id") == 1);

        idleFor(1500);
        settle();
        assertEquals("not before the delay", 1, received("OnNativeAdFailedToLoad", "No ad unit id"));
        idleFor(600);
        waitFor(() -> received("OnNativeAdFailedToLoad", "No ad unit id") == 2);
    }

    @Test
    public void failedFullScreenLoadReleasesTheFullScreenRequest() {
        // Raised by hand as the game would; the failed fullscreen load must lower it again.
        LibraryBridge.IsShowFullScreenNative = true;
        // The id doesn't match the stub's ca-app-pub-digits/digits form, so the load fails with
        // the message waited for below.
        helper.showNativeAdFullScreen(activity, "not-an-ad-unit");
        waitFor(() -> received("OnNativeAdFailedToLoad", "Invalid ad unit id: not-an-ad-unit") == 1);
        assertFalse(LibraryBridge.IsShowFullScreenNative);
    }

    @Test
    public void visibleAdIsReplacedEveryRefreshIntervalUnlessTurnedOff() {
        helper.setRefreshIntervalMs(3);
        String first = showAndWait(NativeAdHelper.TYPE_SMALL, NativeAdHelper.POSITION_BOTTOM, "small");
        // With an interval of 3, three seconds on the fake clock bring one refresh; the stub
        // numbers each new ad, so the headline differs.
        idleFor(3000);
        waitFor(() -> received("OnNativeAdShown", "small") == 2);
        String second = headlineOnScreen();
        assertNotEquals(first, second);

        // 0 turns the refresh off: a minute of idling brings no second medium show.
        helper.setRefreshIntervalMs(0);
        showAndWait(NativeAdHelper.TYPE_MEDIUM, NativeAdHelper.POSITION_BOTTOM, "medium");
        idleFor(60_000);
        settle();
        assertEquals(1, received("OnNativeAdShown", "medium"));
    }

    @Test
    public void clickImpressionAndPaidEventsReachTheGameAndAnalytics() {
        // The game's params are expected in the native_ad_displayed event exactly as the map
        // prints.
        LibraryBridge.NativeDisplayedParams.put("placement", "menu");
        showAndWait(NativeAdHelper.TYPE_SMALL, NativeAdHelper.POSITION_BOTTOM, "small");
        waitFor(() -> received("OnNativeAdImpression", "small") == 1);
        List<String> events = events();
        assertTrue(events.toString(), events.contains("af_native_displayed_1"));
        assertTrue(events.toString(), events.contains("native_ad_displayed {placement=menu}"));
        // The stub pays 12345 micros an impression, which is 0.012345 in currency units.
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("native_ad_paid")
                && e.contains("value=0.012345") && e.contains("ad_format=Native_small") && e.contains("ad_unit_id=" + ID)));

        // A click on the call-to-action view is expected to reach the game as OnNativeAdClicked.
        onScreen(R.id.ad_call_to_action).performClick();
        assertEquals(1, received("OnNativeAdClicked", "small"));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void onlyOneSmallerAdIsOnScreenAtATime() {
        showAndWait(NativeAdHelper.TYPE_VERY_SMALL, NativeAdHelper.POSITION_BOTTOM, "verysmall");
        showAndWait(NativeAdHelper.TYPE_COLLAPSIBLE, NativeAdHelper.POSITION_BOTTOM, "collapsible");
        ViewGroup host = (ViewGroup) frameOf(onScreen(R.id.ad_headline)).getParent();
        // Showing the collapsible ad after the very small one leaves a single frame in the host.
        assertEquals(1, host.getChildCount());
        assertNotNull(onScreen(R.id.ad_collapsible_media_section));
    }

    @Test
    public void bottomAdsArePaddedByTheNavigationBarOthersAreNot() {
        showAndWait(NativeAdHelper.TYPE_SMALL, NativeAdHelper.POSITION_BOTTOM, "small");
        // Only the bottom position takes the 48 px bottom system-bar inset as padding.
        assertEquals(48, paddingAfterInsets(frameOf(onScreen(R.id.ad_headline))));
        showAndWait(NativeAdHelper.TYPE_SMALL, NativeAdHelper.POSITION_TOP, "small");
        assertEquals(0, paddingAfterInsets(frameOf(onScreen(R.id.ad_headline))));
    }

    private int paddingAfterInsets(View frame) {
        // The insets are dispatched straight to the frame, so its own inset handling sets the
        // padding without a real window.
        ViewCompat.dispatchApplyWindowInsets(frame, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 0, 0, 48)).build());
        return frame.getPaddingBottom();
    }

    @Test
    public void freeMediumSitsNinetyDpUpOtherwiseFlush() {
        showAndWait(NativeAdHelper.TYPE_MEDIUM, NativeAdHelper.POSITION_BOTTOM, "medium");
        assertEquals(0, bottomMargin());
        LibraryBridge.IsFreeMedium = true;
        showAndWait(NativeAdHelper.TYPE_MEDIUM, NativeAdHelper.POSITION_BOTTOM, "medium");
        float density = activity.getResources().getDisplayMetrics().density;
        // 90 dp in pixels, truncated: at a density of 1.5 this is 135.
        assertEquals((int) (90 * density), bottomMargin());
    }

    private int bottomMargin() {
        return ((FrameLayout.LayoutParams) frameOf(onScreen(R.id.ad_headline)).getLayoutParams()).bottomMargin;
    }

    @Test
    public void zeroCountdownShowsTheCloseButtonAtOnce() {
        showFullScreen();
        // Zero seconds skips the countdown: the close button shows at once.
        helper.setCountdownSeconds(0);
        helper.ShowCountDown(activity);
        assertEquals(View.GONE, onScreen(R.id.ad_countdown).getVisibility());
        assertEquals(View.VISIBLE, onScreen(R.id.ad_close_button).getVisibility());
    }

    @Test
    public void onlyTheFirstTenImpressionsAreLogged() {
        // Starting _cntDisplayed at 10 means the next impression is expected to log no
        // af_native_displayed_ event, while an earlier test expects the first to log
        // af_native_displayed_1.
        helper._cntDisplayed = 10;
        showAndWait(NativeAdHelper.TYPE_SMALL, NativeAdHelper.POSITION_BOTTOM, "small");
        waitFor(() -> received("OnNativeAdImpression", "small") == 1);
        assertFalse(events().stream().anyMatch(e -> e.startsWith("af_native_displayed_")));
    }
}
