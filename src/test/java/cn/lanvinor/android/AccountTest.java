/*
 * Drives the signed-in flows through MainActivity's views against the cloud server that CloudRule
 * starts for each test: signing in, keeping or losing the session, the account page, card
 * activation, and cloud allocation and release. Its static helpers sign in, allocate a cloud and
 * pick a voice, so other test classes reuse them as setup. Each action is a click or a field
 * change. AppHost.waitFor then steps the main looper and services until the app's asynchronous
 * work shows in the views or in ConfigParser's reading of the activity's state.
 */
package cn.lanvinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.eq.ConfigParser;
import app.voice.SessionApiClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-in, session and account jobs, run against the cloud stand-in from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A fresh server for each test, so account changes such as an activated card or a released
     * cloud do not carry into other tests.
     */
    @Rule
    public final CloudRule cloudRule = new CloudRule();

    /**
     * Fills the form, ticks the consent box and taps sign-in, then returns at once; callers must
     * wait for the outcome themselves.
     */
    static MainActivity signIn(String email, String password) {
        MainActivity activity = AppHost.launch();
        ((EditText) activity.findViewById(R.id.input_email)).setText(email);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.check_consent)).setChecked(true);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    /** Signs in and has the cloud allocated, with its models loaded. */
    static MainActivity signInWithACloud() throws InterruptedException {
        MainActivity activity = signIn("demo@example.com", "demo-pass-2026");
        AppHost.waitFor(() -> consoleShown(activity));
        activity.findViewById(R.id.btn_allocate).performClick();
        // Waits for both the running service in loginInfo and the end of model loading, since
        // callers go on to use the model cards.
        AppHost.waitFor(() -> ConfigParser.isServiceRunning(activity.loginInfo) && !activity.modelsLoading);
        return activity;
    }

    /** Picks a voice by its card on the models page and waits for the cloud to confirm it. */
    static void pickVoice(MainActivity activity, String name) throws InterruptedException {
        ((View) AppHost.findText(activity.findViewById(R.id.models_container), name).getParent()).performClick();
        // The pick counts only once the slot ConfigParser finds in modelConfig carries this name,
        // not when the click lands.
        AppHost.waitFor(() -> {
            app.eq.ModelInfo model = ConfigParser.findModelSlot(activity.modelConfig);
            return model != null && name.equals(model.name);
        });
    }

    static boolean consoleShown(MainActivity activity) {
        return activity.findViewById(R.id.console_view).getVisibility() == View.VISIBLE;
    }

    @Test
    public void signInOpensTheConsole() throws Exception {
        MainActivity activity = signIn("demo@example.com", "demo-pass-2026");
        AppHost.waitFor(() -> consoleShown(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.login_view).getVisibility());
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() throws Exception {
        MainActivity activity = signIn("demo@example.com", "not-the-password");
        TextView banner = activity.bannerToast;
        // The banner must show the server's message while the form stays up and the sign-in button
        // is usable again for another try.
        AppHost.waitFor(() -> "邮箱或密码错误".contentEquals(banner.getText()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_view).getVisibility());
        assertTrue(activity.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void restartRestoresTheSessionThroughTokenRefresh() throws Exception {
        MainActivity first = signIn("demo@example.com", "demo-pass-2026");
        AppHost.waitFor(() -> consoleShown(first));
        // With access tokens expired, the second launch can reach the console only by refreshing
        // with the stored refresh token.
        cloudRule.server.expireAccessTokens();
        MainActivity second = AppHost.launch();
        AppHost.waitFor(() -> consoleShown(second));
        assertEquals("demo@example.com", ((TextView) second.findViewById(R.id.account_email)).getText().toString());
    }

    @Test
    public void signOutReturnsToTheLoginForm() throws Exception {
        MainActivity activity = signIn("demo@example.com", "demo-pass-2026");
        AppHost.waitFor(() -> consoleShown(activity));
        activity.findViewById(R.id.btn_logout).performClick();
        AppHost.waitFor(() -> activity.findViewById(R.id.login_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.console_view).getVisibility());
        // A relaunch after sign-out still shows the form, so sign-out must also clear what a
        // launch would restore the session from.
        MainActivity restarted = AppHost.launch();
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.login_view).getVisibility());
    }

    @Test
    public void accountPageShowsTheUsersData() throws Exception {
        MainActivity activity = signIn("demo@example.com", "demo-pass-2026");
        AppHost.waitFor(() -> consoleShown(activity));
        activity.findViewById(R.id.nav_account).performClick();
        AppHost.step();
        assertEquals("演示用户", ((TextView) activity.findViewById(R.id.account_name)).getText().toString());
        assertEquals("demo@example.com", ((TextView) activity.findViewById(R.id.account_email)).getText().toString());
        assertEquals("2036-06-30", ((TextView) activity.findViewById(R.id.account_package_until)).getText().toString());
        // The balance before activation; after the card below it reads 662, that is 62 + 600, and
        // the card is listed as 10 hours, or 600 minutes.
        assertEquals("62 分钟", ((TextView) activity.findViewById(R.id.account_balance)).getText().toString());
    }

    @Test
    public void aRefusedRefreshEndsTheSession() throws Exception {
        // Uses the client on its own, without an activity, so the refusal is seen as the exception
        // loadCurrentUser throws.
        SessionApiClient client = new SessionApiClient(RuntimeEnvironment.getApplication());
        client.login("demo@example.com", "demo-pass-2026");
        cloudRule.server.expireAccessTokens();
        // Replaces the stored refresh token with one the server refuses, so the refresh that
        // follows the expired access token fails.
        client.prefs.edit().putString("refresh", "revoked").apply();
        Exception refused = assertThrows(Exception.class, client::loadCurrentUser);
        assertEquals("登录已过期或刷新失败，请重新登录", refused.getMessage());
        // A refused refresh also drops the stored refresh token.
        assertFalse(client.hasRefreshToken());
    }

    @Test
    public void aCardCodeActivatesAndItsCardIsListed() throws Exception {
        MainActivity activity = signIn("demo@example.com", "demo-pass-2026");
        AppHost.waitFor(() -> consoleShown(activity));
        activity.findViewById(R.id.nav_account).performClick();
        activity.findViewById(R.id.btn_activate_card).performClick();
        AlertDialog input = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.findViewById(R.id.account_card_code)).setText("5F0C7A2E1B3D4E8F9A6B2C4D6E8F0A1B");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> "激活成功".contentEquals(activity.bannerToast.getText()));
        assertEquals("662 分钟", ((TextView) activity.findViewById(R.id.account_balance)).getText().toString());
        activity.findViewById(R.id.btn_activated_cards).performClick();
        // The list opens as a new dialog, so this waits until the latest dialog is not the input
        // prompt and its paging line reads 7 cards, page 1 of 2.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != input
                && AppHost.findText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "共 7 张 · 第 1 / 2 页") != null);
        // The entry shows the code lowercased with only its first and last four characters, then
        // the activation time; on failure the message is the entry itself.
        assertTrue(historyEntry("按需卡"), historyEntry("按需卡").startsWith("10 小时\n卡密　5f0c••••0a1b\n激活　2"));
    }

    /** The status and detail lines of the first entry titled title in the latest dialog, or null. */
    private static String historyEntry(String title) {
        // Goes from the title TextView to its header row, whose second child is the status, and
        // from the header's parent to its second child, the detail; the two are joined with a
        // newline, the shape the tests' patterns match.
        View found = AppHost.findText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), title);
        if (found == null) return null;
        ViewGroup header = (ViewGroup) found.getParent();
        return ((TextView) header.getChildAt(1)).getText() + "\n" + ((TextView) ((ViewGroup) header.getParent()).getChildAt(1)).getText();
    }

    @Test
    public void anAllocatedCloudIsReleasedAndMyOrdersFollow() throws Exception {
        MainActivity activity = signInWithACloud();
        assertTrue(ConfigParser.hasCloud(activity.loginInfo));
        activity.findViewById(R.id.nav_account).performClick();
        activity.findViewById(R.id.btn_my_orders).performClick();
        AppHost.waitFor(() -> historyEntry("套餐订单  #1003") != null);
        // While the cloud is held, the order is in progress, with a start time in yyyy-MM-dd HH:mm
        // form and no end line.
        assertTrue(historyEntry("套餐订单  #1003"), historyEntry("套餐订单  #1003").matches("进行中\n开始　\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\n已用　.*"));
        // Closes the orders dialog first so the release confirmation becomes the latest dialog to
        // click.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        activity.findViewById(R.id.btn_release).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // busy is checked as well, so the button states are read only after the release work has
        // finished.
        AppHost.waitFor(() -> !ConfigParser.hasCloud(activity.loginInfo) && !activity.busy);
        assertTrue(activity.findViewById(R.id.btn_allocate).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_release).isEnabled());
        activity.findViewById(R.id.btn_my_orders).performClick();
        AppHost.waitFor(() -> historyEntry("套餐订单  #1003") != null);
        // After release the same order reads completed and gains an end line between start and
        // usage.
        assertTrue(historyEntry("套餐订单  #1003"), historyEntry("套餐订单  #1003").matches("已完成\n开始　.*\n结束　.*\n已用　.*"));
    }

    @Test
    public void anExpiredPackageWithNoBalanceGetsNoCloud() throws Exception {
        MainActivity activity = signIn("lapsed@example.com", "lapsed-pass-2026");
        AppHost.waitFor(() -> consoleShown(activity));
        activity.findViewById(R.id.btn_allocate).performClick();
        // This account gets the server's refusal as a banner, and loginInfo still shows no cloud.
        AppHost.waitFor(() -> "套餐已用完，请先激活卡密".contentEquals(activity.bannerToast.getText()));
        assertFalse(ConfigParser.hasCloud(activity.loginInfo));
    }
}
