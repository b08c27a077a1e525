/*
 * Runnable with three jobs chosen by mode. Mode 0 fetches network metrics and posts a mode-0
 * ViewUpdateTask tagged with index. Mode 1 shows a permission result banner, where index 0 means
 * granted. Any other mode loads one page of activated cards, or the recent orders, for a
 * HistoryDialog and hands the result, or null on failure, to a mode-4 ViewUpdateTask on the UI
 * thread.
 */
package app.callback;

import android.app.Activity;

import cn.lanvinor.android.MainActivity;

import app.eq.AccountCardPanel;
import app.eq.HistoryDialog;
import app.voice.SessionApiClient;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class PermissionAndFetchTask implements Runnable {
    public final int mode;
    public final Object target;
    public final int index;

    public PermissionAndFetchTask(Object target, int index, int mode) {
        this.mode = mode;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void run() {
        int i = this.index;
        switch (mode) {
            case 0: {
                MainActivity mainActivity = (MainActivity) target;
                // The in-flight flag is cleared in finally, so a new request can start even when
                // the fetch throws; the exception itself still propagates.
                AtomicBoolean coverRequestInFlight = mainActivity.coverRequestInFlight;
                try {
                    SessionApiClient sessionApiClient = mainActivity.accountSession;
                    JSONObject json = sessionApiClient.fetchNetworkMetrics(true);
                    // Index i travels as the poll token, and the update task ignores it once it no
                    // longer matches pollToken.
                    ViewUpdateTask viewUpdateTask = new ViewUpdateTask(mainActivity, i, json, 0);
                    mainActivity.runOnMain(viewUpdateTask);
                } finally {
                    coverRequestInFlight.set(false);
                }
                break;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) target;
                // Nothing is shown once the activity is destroyed.
                if (!mainActivity.isDestroyed()) {
                    String msgToShow;
                    // Index carries the permission result: 0 is granted and any other value is
                    // denied.
                    boolean granted = (i == 0);
                    if (granted) {
                        msgToShow = "Shizuku 已授权，可以启动虚拟麦克风";
                    } else {
                        msgToShow = "Shizuku 授权被拒绝，请在 Shizuku 应用中允许本应用";
                    }
                    mainActivity.showBanner(msgToShow);
                    mainActivity.refreshFromService();
                }
                break;
            }
            default: {
                HistoryDialog historyDialog = (HistoryDialog) target;

                AccountCardPanel panel = historyDialog.panel;
                // json stays null on any failure, including a negative offset, and the update task
                // then shows failure or expired text with a retry button.
                JSONObject json = null;
                String path;

                try {
                    if (historyDialog.cardMode) {
                        SessionApiClient sessionApiClient = panel.client;
                        if (i < 0) {
                            throw new IllegalArgumentException("Invalid card offset");
                        }
                        // Cards are paged five at a time from offset i, so i=10 requests the third
                        // page.
                        path = "/audio/packages/my-activated-cards/?limit=5&offset=" + i;
                        json = sessionApiClient.callApi(path, "GET", null, null);
                    } else {
                        // Orders are not paged; only the latest five are requested.
                        path = "/audio/orders/my-orders/?limit=5";
                        json = panel.client.callApi(path, "GET", null, null);
                    }
                } catch (Exception e) {
                }
                Activity activity = panel.activity;
                // The HistoryDialog constructor fixes mode 4, and i is passed as the page offset.
                ViewUpdateTask viewUpdateTask = new ViewUpdateTask(historyDialog, json, i);
                activity.runOnUiThread(viewUpdateTask);
                break;
            }
        }
    }
}
