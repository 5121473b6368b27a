/*
 * Robolectric tests that drive the main, quick-add and overlay activities through their lifecycle
 * and check their logs, the intents they start and their platform-channel traffic. `listen`
 * attaches a recorder to an activity's engine after `setup()`, so anything the activity sends to
 * Dart during creation is not captured in `dart`. Later messages are appended in order, so tests
 * compare the whole list. `send` plays the Dart side calling into the activity and returns a
 * `ChannelResult` holding the answer. `overlay` builds the overlay activity from the same intent
 * the widget code builds for a route.
 */
package app.syvavo.syvavo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowInsets;
import android.view.WindowManager;

import app.widget.ChannelResult;
import app.widget.WidgetPrefsKt;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
    /**
     * Context for building intents and reading the widget shared preferences.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Outgoing channel calls, one string per call in send order, formatted as "channel method
     * arguments".
     */
    final List<String> dart = new ArrayList<>();

    /**
     * Setting the package keeps the VIEW intent inside this app.
     */
    static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage("app.syvavo.syvavo");
    }

    /**
     * The whole log list for the tag rendered as one string. It serves both as the text searched
     * and as the failure message.
     */
    String mainLog() {
        return ShadowLog.getLogsForTag("SyvavoMain").toString();
    }

    <T extends FlutterActivity> ActivityController<T> listen(ActivityController<T> c) {
        // Records each call as "channel method arguments", for example "app.syvavo/widgets
        // onWindowFocusChanged true".
        c.get().getFlutterEngine().getDartExecutor().setDartListener((ch, call, r) -> dart.add(ch + " " + call.method + " " + call.arguments));
        return c;
    }

    /**
     * Sends a call with null arguments. The returned result shows a success value, an error, or
     * `missing` when no handler implements the method.
     */
    static ChannelResult send(FlutterActivity a, String channel, String method) {
        ChannelResult r = new ChannelResult();
        a.getFlutterEngine().getDartExecutor().send(channel, new MethodCall(method, null), r);
        return r;
    }

    /**
     * `setup()` runs create, start, resume and visible before the recorder is attached.
     */
    ActivityController<SyvavoOverlayActivity> overlay(String route) {
        return listen(Robolectric.buildActivity(SyvavoOverlayActivity.class, WidgetPrefsKt.buildOverlayIntent(app, route)).setup());
    }

    @Test
    public void mainColdStartLogsAndKeepsDeepLink() {
        // On a cold start the link is logged and also left on the intent, so it can still be read
        // from there.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, link("syvavo://task/42")).setup().get();
        assertTrue(mainLog(), mainLog().contains("cold-start deep link syvavo://task/42"));
        assertEquals("syvavo://task/42", a.getIntent().getDataString());
    }

    @Test
    public void mainDropsLinkReplayedFromHistoryOrAfterRecreation() {
        // A link replayed from the recents list must be cleared from the intent and never logged
        // as a cold-start link.
        Intent history = link("syvavo://task/1").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        assertNull(Robolectric.buildActivity(MainActivity.class, history).setup().get().getIntent().getData());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, link("syvavo://task/2")).setup();
        assertNotNull(c.get().getIntent().getData());
        // Recreating the activity replays the same intent, so the link is dropped again and logged
        // as a replay.
        assertNull(c.recreate().get().getIntent().getData());
        assertFalse(mainLog(), mainLog().contains("cold-start deep link syvavo://task/1"));
        assertTrue(mainLog(), mainLog().contains("dropping replayed deep link syvavo://task/2"));
    }

    @Test
    public void mainLogsLinkArrivingInOnNewIntent() {
        // A link delivered to an already running activity takes the warm-start path.
        Robolectric.buildActivity(MainActivity.class).setup().newIntent(link("syvavo://task/9"));
        assertTrue(mainLog(), mainLog().contains("warm-start deep link syvavo://task/9"));
    }

    @Test
    public void mainRegistersPluginsOnceAndServesUpdateNotificationAndWidgetChannels() {
        // The flag is static, so it is reset before the first activity is built. The second
        // activity then must not register plugins again, which leaves one registrant log entry.
        PluginRegistry.registered = false;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(PluginRegistry.registered);
        assertEquals(1, ShadowLog.getLogsForTag("GeneratedPluginRegistrant").size());
        // Only the answer's type is checked, because the value depends on the emulated platform.
        assertTrue(send(a, "app.syvavo/update", "canInstallPackages").value instanceof Boolean);
        assertTrue(send(a, "app.syvavo/notifications", "canScheduleExactAlarms").value instanceof Boolean);
        assertTrue(send(a, "app.syvavo/widgets", "takePendingActions").value instanceof List);
    }

    @Test
    public void mainSendsWindowFocusChangesOnWidgetsChannel() {
        ActivityController<MainActivity> c = listen(Robolectric.buildActivity(MainActivity.class).setup());
        c.windowFocusChanged(true);
        assertTrue(c.get().hasWindowFocus());
        c.windowFocusChanged(false);
        // Both focus changes are forwarded in order on the widgets channel.
        assertEquals(List.of("app.syvavo/widgets onWindowFocusChanged true", "app.syvavo/widgets onWindowFocusChanged false"), dart);
    }

    @Test
    public void quickAddOpensTodayQuickAddLinkAndFinishes() {
        // Built without an intent: the activity starts the quick-add link for today and finishes
        // at once.
        Activity a = Robolectric.buildActivity(QuickAddActivity.class).setup().get();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("syvavo://quick-add?due=today", started.getDataString());
        assertEquals("app.syvavo.syvavo", started.getPackage());
        assertTrue(a.isFinishing());
    }

    @Test
    public void overlayStartsAtItsRouteWithoutTransition() {
        SyvavoOverlayActivity a = overlay("/task/5").get();
        // The route given to the overlay intent gets an "/overlay" prefix. Zero enter and exit
        // resource ids mean the window opens without an animation.
        assertEquals("/overlay/task/5", a.getInitialRoute());
        assertEquals(0, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
        assertEquals(0, shadowOf(a).getPendingTransitionExitAnimationResourceId());
        Intent plain = new Intent(app, SyvavoOverlayActivity.class);
        // An intent without a route falls back to the quick-add route.
        assertEquals("/overlay/quick-add", Robolectric.buildActivity(SyvavoOverlayActivity.class, plain).setup().get().getInitialRoute());
    }

    @Test
    public void overlaySendsKeyboardHeightWhileKeyboardMoves() {
        SyvavoOverlayActivity a = overlay("/quick-add").get();
        // The window is not resized for the keyboard. Instead, the keyboard height is reported to
        // Dart as it moves.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
                a.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        // An IME inset of 300 px at the bottom, sent as one animation progress step, should
        // produce exactly one "imeInset 300" call.
        WindowInsets insets = new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build();
        a.getWindow().getDecorView().dispatchWindowInsetsAnimationProgress(insets, Collections.emptyList());
        assertEquals(List.of("app.syvavo/overlay imeInset 300"), dart);
    }

    @Test
    public void overlayChannelDismissClosesAndOtherMethodsAreNotImplemented() {
        SyvavoOverlayActivity a = overlay("/quick-add").get();
        // An unknown overlay method answers not-implemented and leaves the activity open.
        assertTrue(send(a, "app.syvavo/overlay", "resize").missing);
        assertFalse(a.isFinishing());
        // Puts a non-zero value into the shadow's recorded enter transition, so the check after
        // `dismiss` proves the transition was reset to 0 and not merely left at its default.
        ReflectionHelpers.setField(shadowOf(a), "pendingTransitionEnterAnimResId", -1);
        ChannelResult r = send(a, "app.syvavo/overlay", "dismiss");
        assertFalse(r.missing);
        assertNull(r.error);
        assertTrue(a.isFinishing());
        assertEquals(0, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void overlayWithoutWindowFocusClosesAfterFourSeconds() {
        SyvavoOverlayActivity a = overlay("/quick-add").get();
        // After three seconds without window focus the overlay is still open. One more second
        // closes it, so the timeout lies after 3 s and at most 4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void overlayWithWindowFocusStaysOpenAndReportsFocus() {
        // Focus arriving before the timeout keeps the overlay open. The focus change goes out on
        // the widgets channel, not the overlay channel.
        ActivityController<SyvavoOverlayActivity> c = overlay("/quick-add").windowFocusChanged(true);
        assertTrue(c.get().hasWindowFocus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(c.get().isFinishing());
        assertEquals(List.of("app.syvavo/widgets onWindowFocusChanged true"), dart);
    }

    @Test
    public void overlayDestroyMarksWidgetDataMutated() {
        // Running the full teardown should set the `overlay_mutated` flag in the widget state
        // preferences.
        overlay("/quick-add").pause().stop().destroy();
        assertTrue(app.getSharedPreferences("syvavo_widget_state", 0).getBoolean("overlay_mutated", false));
    }
}
