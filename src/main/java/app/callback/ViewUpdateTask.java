/*
 * UI and audio work unit whose mode picks one of six jobs. Mode 0 applies polled network stats.
 * Mode 1 waits for the voice service to stop before switching run mode. Mode 2 pumps audio from a
 * ring buffer to an output stream, and mode 3 reads PCM from an input stream into the service's
 * sink. Mode 4 renders a page of cards or orders into a HistoryDialog, and the default mode
 * finishes an effects save. The index field acts as a poll token, retry counter, session id, page
 * offset or request id depending on mode, and a stale token or session turns the work into a
 * no-op.
 */
package app.callback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Process;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanvinor.android.MainActivity;
import cn.lanvinor.android.R;
import cn.lanvinor.android.audio.VoiceService;
import cn.lanvinor.android.bridge.RingBuffer;
import cn.lanvinor.android.bridge.ShellAudioService;

import app.eq.AccountCardPanel;
import app.eq.AppendClickListener;
import app.eq.HistoryPageClickListener;
import app.eq.EqController;
import app.eq.HistoryDialog;
import app.eq.TimeFormat;
import app.eq.TripleString;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ViewUpdateTask implements Runnable {
    public final Object target;
    public final Object payload;
    /**
     * Its meaning depends on mode: poll token, retry count, audio session, page offset or request
     * id.
     */
    public final int index;
    public final int mode;

    /**
     * Always builds a mode-4 task rendering a history page at the given offset.
     */
    public ViewUpdateTask(HistoryDialog historyDialog, JSONObject result, int offset) {
        this.mode = 4;
        this.target = historyDialog;
        this.payload = result;
        this.index = offset;
    }

    public ViewUpdateTask(Object target, int index, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.index = index;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity mainActivity = (MainActivity) this.target;
                // Stats are applied only while the activity is resumed and was last seen
                // streaming.
                if (mainActivity.resumed && mainActivity.lastStreaming) {
                    int token = mainActivity.previewController.version;
                    int index = this.index;
                    // A response from an earlier poll carries an old token and is dropped here, so
                    // it cannot overwrite newer stats.
                    if (index == token) {
                        JSONObject newStats = VoiceService.currentStatus();
                        // The live service status must still report the streaming phase before the
                        // metrics are stored.
                        if ("streaming".equals(newStats.optString("phase"))) {
                            JSONObject payloadJson = (JSONObject) this.payload;
                            mainActivity.netQualityStats = payloadJson;
                            // elapsedRealtime is monotonic, so the stats age is unaffected by
                            // wall-clock changes.
                            mainActivity.lastStatsTime = SystemClock.elapsedRealtime();
                            mainActivity.previewController.onYaoziStatus(index, payloadJson);
                            JSONObject metricsJson = newStats.optJSONObject("metrics");
                            mainActivity.updateNetQuality(metricsJson);
                        }
                    }
                }
                break;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) this.target;
                if (mainActivity.isDestroyed()) {
                    // The switching flag is cleared even when the activity is gone, so it cannot
                    // stay set.
                    mainActivity.switchingMode = false;
                    break;
                }

                boolean voiceActive = VoiceService.isActive() || VoiceService.instance != null;
                String desiredMode = (String) this.payload;

                // While the voice service is still active, this task re-posts itself every 120 ms
                // with index+1. Starting from 0, that is at most 20 re-posts, about 2.4 s, before
                // it proceeds anyway.
                if (voiceActive && this.index < 20) {
                    mainActivity.mainHandler.postDelayed(new ViewUpdateTask(mainActivity, this.index + 1, desiredMode, 1), 120L);
                } else {
                    mainActivity.switchingMode = false;
                    // When the activity is busy, the switch is abandoned, but switchingMode has
                    // already been cleared.
                    if (!mainActivity.busy) {
                        mainActivity.setRunMode(desiredMode);
                        mainActivity.refreshFromService();
                        // After the wait limit the service may still be active, in which case it
                        // is not started again.
                        if (!VoiceService.isActive()) {
                            mainActivity.startVoice();
                        }
                    }
                }
                break;
            }
            case 2: {
                ShellAudioService shellAudioService = (ShellAudioService) this.target;
                int session = this.index;
                OutputStream outputStream = (OutputStream) this.payload;
                // Runs the pump thread at audio priority to reduce dropouts.
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                byte[] buffer = new byte[3840];
                try {
                    // The loop ends as soon as another session becomes current, so an old pump
                    // stops by itself.
                    while (shellAudioService.isSessionCurrent(session)) {
                        // A count of zero or less means no bytes were delivered this round.
                        int count = shellAudioService.ringBuffer.read(buffer, 3840, false);
                        if (count <= 0) {
                            Object lock = shellAudioService.lock;
                            // Under the lock, the session is re-checked and the thread waits up to
                            // 50 ms only if the ring is really empty. The wait needs the monitor
                            // of lock, which this block holds.
                            synchronized (lock) {
                                if (!shellAudioService.isSessionCurrent(session)) {
                                    return;
                                }
                                RingBuffer ring = shellAudioService.ringBuffer;
                                int available;
                                // available is read under the ring's own monitor, separately from
                                // the service lock.
                                synchronized (ring) {
                                    available = ring.available;
                                }
                                if (available == 0) {
                                    shellAudioService.lock.wait(50L);
                                }
                            }
                        } else {
                            outputStream.write(buffer, 0, count);
                        }
                    }
                } catch (InterruptedException e1) {
                    // pass
                } catch (Exception e2) {
                    // Errors are reported together with this session id.
                    shellAudioService.onStreamError(session, e2);
                }
                break;
            }
            case 3: {
                ShellAudioService shellAudioService = (ShellAudioService) this.target;
                int session = this.index;
                InputStream inputStream = (InputStream) this.payload;
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                byte[] buffer = new byte[3840];
                int carry = 0;
                try {
                    while (shellAudioService.isSessionCurrent(session)) {
                        // Reading starts after any carried byte, so a split sample is completed by
                        // the next read.
                        int read = inputStream.read(buffer, carry, 3840 - carry);
                        if (read < 0) {
                            // A negative read means end of stream, which is reported through
                            // onStreamError like any other failure.
                            throw new EOFException("音频处理通道关闭");
                        }
                        int total = carry + read;
                        // Clearing the low bit keeps whole 2-byte samples: carry 0 plus read 7
                        // gives total 7 and even 6, while carry 1 plus read 7 gives 8.
                        int even = total & ~1;
                        if (even > 0) {
                            // remember when a 16-bit sample last exceeded the voice threshold
                            for (int k = 0; k < even; k += 2) {
                                // Little-endian 16-bit PCM. The low byte is masked to avoid sign
                                // extension, and the high byte supplies the sign. Bytes 0x7C,0x01
                                // give 380.
                                short sample = (short) (buffer[k] & 0xff | buffer[k + 1] << 8);
                                // One sample beyond ±380 is enough to update the voice timestamp;
                                // 380 itself does not count.
                                if (sample > 380 || sample < -380) {
                                    shellAudioService.lastVoiceTime = SystemClock.elapsedRealtime();
                                    break;
                                }
                            }
                            // Only the even-length prefix is pushed, so the sink never receives
                            // half a sample.
                            shellAudioService.inputSink.push(even, buffer);
                        }
                        // an odd trailing byte is carried over to the next read
                        if ((total & 1) == 1) {
                            // The odd byte moves to index 0, and the next read fills from offset 1
                            // to complete the pair.
                            buffer[0] = buffer[total - 1];
                            carry = 1;
                        } else {
                            carry = 0;
                        }
                    }
                } catch (Exception e) {
                    shellAudioService.onStreamError(session, e);
                }
                break;
            }
            case 4: {
                HistoryDialog history = (HistoryDialog) this.target;
                AccountCardPanel panel = history.panel;
                AlertDialog panelDialog = panel.dialog;
                Dialog histDialog = history.dialog;
                // Renders only if the panel's current dialog is still this history dialog and it
                // is showing. A result that arrives after the dialog was closed or replaced is
                // dropped.
                if (panelDialog == histDialog && histDialog.isShowing()) {
                    Activity activity = panel.activity;
                    if (!activity.isDestroyed() && !activity.isFinishing()) {
                        ViewGroup content = history.content;
                        // Clears the previous page or loading view before the new content is
                        // added.
                        content.removeAllViews();
                        JSONObject result = (JSONObject) this.payload;
                        boolean cardMode = history.cardMode;
                        JSONArray array;
                        if (result == null) {
                            array = null;
                        } else {
                            // The result array key is "cards" in card mode and "orders" otherwise;
                            // a missing key is handled the same as a failed request.
                            array = result.optJSONArray(cardMode ? "cards" : "orders");
                        }

                        history.neutralButton.setEnabled(true);
                        // The neutral button retries on failure and refreshes on success,
                        // reloading the same offset through mode 0 of its listener.
                        history.neutralButton.setText(array == null ? R.string.history_retry : R.string.history_refresh);
                        int offset = this.index;
                        history.neutralButton.setOnClickListener(new HistoryPageClickListener(history, offset, 0));
                        if (array == null) {
                            content.addView(history.createText(14, R.color.text_soft,
                                    activity.getString(panel.client.hasRefreshToken() ? R.string.history_failed : R.string.history_expired)));
                        } else {
                            // When the server omits total, the length of this page is used.
                            int total = result.optInt("total", array.length());
                            // Card pages after the first turn the neutral button into a "previous"
                            // button that uses listener mode 1.
                            if (cardMode && offset > 0) {
                                history.neutralButton.setText(R.string.history_previous);
                                history.neutralButton.setOnClickListener(new HistoryPageClickListener(history, offset, 1));
                            }
                            // The more button shows only when this page is non-empty and more
                            // items remain. With total 12, offset 5 and 5 rows, 10<12 so it shows;
                            // at offset 10 with 2 rows, 12 is not less than 12, so it stays
                            // hidden.
                            if (cardMode && array.length() > 0 && array.length() + offset < total) {
                                history.negativeButton.setVisibility(View.VISIBLE);
                                history.negativeButton.setOnClickListener(new AppendClickListener(history, offset, array));
                            }
                            if (array.length() == 0) {
                                content.addView(history.createText(14, R.color.text_soft,
                                        activity.getString(cardMode ? R.string.no_cards : R.string.no_orders)));
                            } else {
                                // The card header shows page offset/5+1 of ceil(total/5). With
                                // total 12 and offset 5, that is page 2 of 3. Order mode shows
                                // only the row count.
                                content.addView(history.createText(13, R.color.text_soft,
                                        cardMode
                                        ? activity.getString(R.string.cards_page, total, offset / 5 + 1, (total + 4) / 5)
                                        : activity.getString(R.string.orders_recent, array.length())));

                                for (int j = 0; j < array.length(); j++) {
                                    JSONObject row = array.optJSONObject(j);
                                    // Entries that are not JSON objects are skipped.
                                    if (row != null) {
                                        String masked = "—";
                                        TripleString entry;
                                        if (cardMode) {
                                            String ptype = row.optString("package_type");
                                            String prefix;
                                            // Known package types map to their own label, and any
                                            // other value gets the generic package label.
                                            switch (ptype) {
                                                case "weekly":
                                                    prefix = "包周";
                                                    break;
                                                case "yearly":
                                                    prefix = "包年";
                                                    break;
                                                case "daily":
                                                    prefix = "包天";
                                                    break;
                                                case "monthly":
                                                    prefix = "包月";
                                                    break;
                                                case "ondemand":
                                                    prefix = "按需";
                                                    break;
                                                default:
                                                    prefix = "套餐";
                                                    break;
                                            }
                                            String title = prefix.concat("quota".equals(row.optString("card_type"))
                                                    ? "配额卡" : "卡");
                                            String normalized = TimeFormat.normalizeUuid(row.optString("card_uuid"));
                                            if (!normalized.isEmpty()) {
                                                // Keeps the first and last four characters with a
                                                // fixed mask between them, so a 32-character id
                                                // shows as its first four, "••••", then its last
                                                // four.
                                                masked = normalized.substring(0, 4) + "••••"
                                                        + normalized.substring(normalized.length() - 4);
                                            }
                                            String detail = "卡密　" + masked + "\n激活　"
                                                    + TimeFormat.formatIsoTime(row.optString("activated_at"));
                                            entry = new TripleString(title,
                                                    TimeFormat.formatDuration(row.optLong("package_seconds", -1L)), detail);
                                        } else {
                                            String orderType = row.optString("order_type");
                                            // "package" and "ondemand" get their own labels; any
                                            // other order type is labelled as a cloud order.
                                            String prefix = !orderType.equals("package")
                                                    ? !orderType.equals("ondemand") ? "云端订单"
                                                    : "按需订单" : "套餐订单";
                                            long orderId = row.optLong("id", -1L);
                                            String status = row.optString("status");
                                            String statusLabel;
                                            switch (status) {
                                                case "active":
                                                    statusLabel = "进行中";
                                                    break;
                                                case "completed":
                                                    statusLabel = "已完成";
                                                    break;
                                                case "stopping":
                                                    statusLabel = "停止中";
                                                    break;
                                                default:
                                                    statusLabel = "—";
                                                    break;
                                            }
                                            String time = "开始　"
                                                    + TimeFormat.formatIsoTime(row.optString("start_time"));
                                            String endPart = TimeFormat.formatIsoTime(row.optString("end_time"));
                                            // The end line is added only when formatIsoTime
                                            // returns something other than the dash placeholder.
                                            if (!"—".equals(endPart)) {
                                                time = time + "\n结束　" + endPart;
                                            }
                                            String subtitle = time + "\n已用　"
                                                    + TimeFormat.formatDuration(row.optLong("used_seconds", -1L));
                                            // Remaining time is listed only for on-demand orders
                                            // whose remaining-seconds field is present and not
                                            // null.
                                            if ("ondemand".equals(row.optString("order_type"))
                                                    && !row.isNull("ondemand_remaining_seconds")) {
                                                subtitle = subtitle + "\n剩余　"
                                                        + TimeFormat.formatDuration(row.optLong("ondemand_remaining_seconds", -1L));
                                            }
                                            // The #id suffix appears only for positive ids; a
                                            // missing id reads as -1 and adds nothing.
                                            String idSuffix = orderId > 0L ? "  #" + orderId : "";
                                            entry = new TripleString(prefix + idSuffix, statusLabel, subtitle);
                                        }

                                        LinearLayout card = new LinearLayout(activity);
                                        card.setOrientation(LinearLayout.VERTICAL);
                                        card.setBackgroundResource(R.drawable.bg_card);
                                        card.setPadding(history.dp(12), history.dp(12), history.dp(12), history.dp(12));
                                        // Each card spans the width and wraps its height.
                                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        lp.topMargin = history.dp(10);
                                        content.addView(card, lp);

                                        LinearLayout header = new LinearLayout(activity);
                                        header.setGravity(Gravity.CENTER_VERTICAL);
                                        TextView titleView = history.createText(15, R.color.text_primary, entry.key);
                                        titleView.setTypeface(Typeface.DEFAULT_BOLD);
                                        // Zero width with weight 1 lets the title take the
                                        // remaining row width, leaving the status at the end.
                                        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

                                        TextView statusView = history.createText(13, R.color.accent_mint, entry.type);
                                        statusView.setGravity(Gravity.END);
                                        // The status text is capped at 124dp so a long label
                                        // cannot squeeze out the title.
                                        statusView.setMaxWidth(history.dp(124));
                                        header.addView(statusView);

                                        card.addView(header);

                                        TextView contentView = history.createText(13, R.color.text_soft, entry.value);
                                        contentView.setLineSpacing(history.dp(3), 1.0f);
                                        contentView.setPadding(0, history.dp(6), 0, 0);
                                        card.addView(contentView);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            default: {
                EqController effects = (EqController) this.target;
                int token = this.index;
                Runnable action = (Runnable) this.payload;
                // Applies only if the request id still matches and the activity is alive; a save
                // overtaken by a newer request changes nothing.
                if (token == effects.requestId && !effects.activity.isDestroyed() && !effects.activity.isFinishing()) {
                    effects.saving = false;
                    // Clearing the busy flag also bumps the controller's version.
                    if (effects.yaoziBusy) {
                        effects.yaoziBusy = false;
                        effects.bumpVersion();
                    }
                    // The caller's action runs before render, so render sees its changes.
                    action.run();
                    effects.render();
                }
                break;
            }
        }
    }
}
