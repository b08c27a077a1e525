package cn.lanvinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;

import cn.lanvinor.android.ui.LiveFloatService;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import standin.CloudStandIn;

/** The start, the console's pages and the floating live window. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
    private CloudStandIn cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStandIn.start(Paths.get("stubs/cloud-data.json"), 0);
        System.setProperty("api.base.url", cloud.baseUrl());
    }

    @After
    public void stopCloud() {
        cloud.stop();
        System.clearProperty("api.base.url");
    }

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
        assertTrue(window.rootLayout.isAttachedToWindow());
        assertTrue(floatSwitch.isChecked());
        // The panel's close button turns the window off; the console's switch follows.
        window.setPanelOpen(true);
        View close = AppHost.findText(window.panel, "关闭悬浮窗");
        assertNotNull(close);
        close.performClick();
        AppHost.waitFor(() -> !LiveFloatService.running && !floatSwitch.isChecked());
    }
}
