/*
 * Runnable whose mode selects one of three jobs. Mode 0 runs off the UI thread and fetches
 * voice-changer info with a bounded retry that can allocate a cloud port. It then posts either an
 * AllocationResultTask or a copy of itself in mode 1 carrying the error text. Mode 1 records a
 * model-loading error on the activity and refreshes its panels. Any other mode builds an error
 * line from an exception and passes it to an EqController. The target and payload fields are
 * cast to different types in each branch.
 */
package app.callback;

import cn.lanvinor.android.MainActivity;

import app.eq.ConfigParser;
import app.eq.EqController;

import java.io.Serializable;

import org.json.JSONObject;

public final class BackgroundAction implements Runnable {
    public final Object target;
    public final Serializable payload;
    /**
     * In modes 0 and 1 this decides whether a banner is shown. In the default mode it picks which
     * prompt prefix is used.
     */
    public final boolean flag;
    public final int mode;

    public BackgroundAction(Object target, Serializable payload, boolean flag, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
        this.flag = flag;
    }

    @Override
    public final void run() {
        boolean flag = this.flag;
        Serializable payload = this.payload;
        Object target = this.target;
        switch (mode) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                Throwable failure = null;
                Throwable lastError = null;
                int attempt = 0;
                boolean allocated = false;
                JSONObject info;
                // At most three attempts are made. A credential error on attempt 0 sleeps 800 ms
                // and retries. A credential error on attempt 1, when not already allocated and not
                // streaming, may allocate a port, sleep 900 ms and retry. Any other failure,
                // including one on attempt 2 or an interrupted sleep, falls through to the failure
                // exit below.
                while (true) {
                    if (attempt < 3) {
                        try {
                            info = activity.accountSession.getVoiceChangerInfo();
                            break;
                        } catch (Exception e) {
                            lastError = e;
                            String message = e.getMessage();
                            // A null exception message is checked as an empty string.
                            boolean credentialError = ConfigParser.isErrorText(message == null ? "" : message);
                            if (attempt == 0 && credentialError) {
                                try {
                                    Thread.sleep(800L);
                                    attempt++;
                                    continue;
                                } catch (InterruptedException ignored) {
                                }
                            } else if (attempt == 1 && credentialError && !allocated && !activity.streaming) {
                                // outside test mode a port is requested directly, in test mode only for a bound device
                                boolean allocate = !"test".equals(payload);
                                if (!allocate) {
                                    String uuid = "";
                                    try {
                                        JSONObject device = activity.accountSession.callApi(
                                            "/audio/pcb/my-device/", "GET", null, null);
                                        if (device != null) {
                                            uuid = device.optString("uuid", "").trim();
                                        }
                                        // A missing uuid, an empty one or the literal "null"
                                        // counts as no bound device.
                                        allocate = !uuid.isEmpty() && !"null".equalsIgnoreCase(uuid);
                                    } catch (Exception ignored) {
                                    }
                                }
                                if (allocate) {
                                    try {
                                        activity.accountSession.callApi(
                                            "/audio/pcb/allocate-port/", "POST",
                                            "{\"cloud_mode\":\"special_mobile\"}", "application/json");
                                        // The pause gives the newly allocated port time before the
                                        // next attempt. A failure of the call or of the sleep
                                        // skips the retry.
                                        Thread.sleep(900L);
                                        allocated = true;
                                        attempt++;
                                        continue;
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                    }
                    // Reached when an attempt fails with no retry path left; the last exception
                    // becomes the reported failure.
                    info = null;
                    failure = lastError;
                    break;
                }

                if (failure == null) {
                    JSONObject result;
                    // A null response from getVoiceChangerInfo is replaced by an empty object, so
                    // the posted task always receives a JSONObject.
                    if (info == null) {
                        result = new JSONObject();
                    } else {
                        result = info;
                    }
                    activity.runOnMain(new AllocationResultTask(activity, result, 1));
                } else {
                    String error = MainActivity.friendlyError(failure);
                    String text;
                    // Credential-type errors are replaced by a fixed message telling the user to
                    // release the cloud node and allocate it again. Other errors are shown as
                    // their own message text.
                    if (ConfigParser.isErrorText(error)) {
                        text = "云端节点凭证未同步（可能节点刚重启），请先在「我的」释放云端后再重新分配";
                    } else {
                        text = error;
                    }
                    // Re-posts this class in mode 1 with the message as payload and the same flag,
                    // so the UI-side handling runs in the branch below.
                    activity.runOnMain(new BackgroundAction(activity, text, flag, 1));
                }
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                String st = (String) payload;
                activity.modelsLoading = false;
                // The stored error is sanitized, but the banner shows the raw text st, and only
                // when flag is set.
                activity.modelsError = ConfigParser.sanitizeError(st);
                activity.refreshModelSummary();
                activity.refreshBillingUi();
                activity.previewController.refresh();
                if (flag) {
                    activity.showBanner("模型加载失败：" + st);
                }
                return;
            }
            default: {
                EqController effectsController = (EqController) target;
                Exception ex = (Exception) payload;
                String exMsg = ex.getMessage();
                String promptText;
                if (flag) {
                    promptText = "音效读取失败：";
                } else {
                    promptText = "未能确认音效，请刷新：";
                }
                String errText;
                boolean nullCheck;
                // A null message, or one longer than 80 characters, is replaced by a generic
                // "check connection and retry" hint. For example, a 100-character message produces
                // the prefix plus that hint.
                if (exMsg != null) {
                    nullCheck = exMsg.length() > 80;
                } else {
                    nullCheck = true;
                }

                if (nullCheck) {
                    errText = promptText.concat("请检查连接后重试");
                } else {
                    errText = promptText.concat(exMsg);
                }
                // The finished text goes to the controller's onChange consumer instead of being
                // shown here.
                effectsController.onChange.accept(errText);
            }
        }
    }
}
