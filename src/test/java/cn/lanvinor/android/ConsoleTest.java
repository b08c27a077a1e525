/*
 * Covers the console outside sign-in: the login form on first launch, page navigation, section
 * folding, and the LiveFloatService overlay with its switch, voice list and draggable bubble.
 * Floating-window tests allow overlays through ShadowSettings, then wait on
 * LiveFloatService.running. They then fetch the live instance from AppHost, because the window's
 * views belong to that service and not to the activity.
 */
package cn.lanvinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;

import cn.lanvinor.android.ui.LiveFloatService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/** The start, the console's pages and the floating live window. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
    @Rule
    public final CloudRule cloudRule = new CloudRule();

    @Test
    public void startOpensTheLoginForm() {
        MainActivity activity = AppHost.launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.console_view).getVisibility());
    }

    @Test
    public void eachPageOpensFromTheNavigation() throws Exception {
        MainActivity activity = AccountTest.signIn("demo@example.com", "demo-pass-2026");
        AppHost.waitFor(() -> AccountTest.consoleShown(activity));
        // Each pair is a nav button and the page it opens; after each click exactly one page is
        // visible and the rest are gone.
        int[][] navToPage = {{R.id.nav_models, R.id.page_models}, {R.id.nav_connection, R.id.page_connection},
                {R.id.nav_account, R.id.page_account}, {R.id.nav_studio, R.id.page_studio}};
        for (int[] pair : navToPage) {
            activity.findViewById(pair[0]).performClick();
            AppHost.step();
            for (int[] other : navToPage) {
                assertEquals(other[1] == pair[1] ? View.VISIBLE : View.GONE,
                        activity.findViewById(other[1]).getVisibility());
            }
        }
    }

    @Test
    public void floatWindowShowsAndItsSwitchFollowsIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = AccountTest.signIn("demo@example.com", "demo-pass-2026");
        AppHost.waitFor(() -> AccountTest.consoleShown(activity));
        Switch floatSwitch = activity.findViewById(R.id.switch_float_window);
        floatSwitch.performClick();
        AppHost.waitFor(() -> LiveFloatService.running);
        LiveFloatService window = AppHost.service(LiveFloatService.class);
        // The window's root view must be attached, not just the service running.
        assertTrue(window.rootLayout.isAttachedToWindow());
        assertTrue(floatSwitch.isChecked());
        // The panel's close button turns the window off; the console's switch follows.
        window.setPanelOpen(true);
        View close = AppHost.findText(window.panel, "关闭悬浮窗");
        assertNotNull(close);
        close.performClick();
        // Both the service flag and the console switch must go off from that one click.
        AppHost.waitFor(() -> !LiveFloatService.running && !floatSwitch.isChecked());
    }

    @Test
    public void aSectionHeaderFoldsAndUnfoldsItsBody() {
        MainActivity activity = AppHost.launch();
        View body = activity.findViewById(R.id.route_body);
        // The starting visibility is read rather than assumed, so the test holds whichever way the
        // section starts.
        int before = body.getVisibility();
        activity.findViewById(R.id.route_header).performClick();
        assertEquals(before == View.VISIBLE ? View.GONE : View.VISIBLE, body.getVisibility());
        activity.findViewById(R.id.route_header).performClick();
        assertEquals(before, body.getVisibility());
    }

    private static LiveFloatService openFloat(MainActivity activity) throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Turns the window on through the activity rather than through the switch.
        activity.setFloatWindow(true);
        AppHost.waitFor(() -> LiveFloatService.running);
        return AppHost.service(LiveFloatService.class);
    }

    @Test
    public void aVoicePickedInTheFloatSwitchesTheCloudVoice() throws Exception {
        MainActivity activity = AccountTest.signInWithACloud();
        LiveFloatService window = openFloat(activity);
        window.setPanelOpen(true);
        // The panel's voice list fills asynchronously, so this waits for the name before clicking
        // it.
        AppHost.waitFor(() -> AppHost.findText(window.panel, "沉舟-低沉-v1-男声-播音") != null);
        AppHost.findText(window.panel, "沉舟-低沉-v1-男声-播音").performClick();
        // Only the slot index's remainder by 1000 is compared, and the window's hint must also
        // confirm the switch.
        AppHost.waitFor(() -> cloudRule.server.settingsOf("demo@example.com").optLong("modelSlotIndex", -1) % 1000 == 1
                && "已切换为「沉舟-低沉-v1-男声-播音」".equals(window.hint));
    }

    @Test
    public void draggingTheBubbleMovesItAndDocksItToTheNearerEdge() throws Exception {
        MainActivity activity = AccountTest.signInWithACloud();
        LiveFloatService window = openFloat(activity);
        int startY = window.windowParams.y;
        long now = android.os.SystemClock.uptimeMillis();
        // Down at (300, 400), then a move to (40, 520): the window follows the finger, so y grows
        // by 520 - 400 = 120.
        window.bubble.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 300, 400, 0));
        window.bubble.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_MOVE, 40, 520, 0));
        assertEquals(startY + 120, window.windowParams.y);
        window.bubble.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 80, android.view.MotionEvent.ACTION_UP, 40, 520, 0));
        // Released at x 40, the bubble is nearer the left edge, so it settles at x 0 with
        // alignRight false.
        AppHost.waitFor(() -> window.windowParams.x == 0);
        assertFalse(window.alignRight);
        // The dragged y is saved as lf_y in live_float_prefs.
        assertEquals(startY + 120, window.getSharedPreferences("live_float_prefs", 0).getInt("lf_y", -1));
    }
}
