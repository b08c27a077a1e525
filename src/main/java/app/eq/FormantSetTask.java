/*
 * Validates a formant level from 0 to 80, converts it to a two-decimal shift string, sends it with
 * updateSetting, and returns a FormantState parsed from a reply that matches targetIndex. If the
 * update reply does not match, it rereads the voice-changer info, and it throws if that reply
 * still does not match.
 */
package app.eq;

import java.util.Locale;
import java.util.concurrent.Callable;

import app.voice.SessionApiClient;

import org.json.JSONObject;

/// Sets the voice formant and returns the state the node confirmed.
public final class FormantSetTask implements Callable {
    public final EqController host;
    public final int formantLevel;
    public final int targetIndex;

    public FormantSetTask(EqController host, int formantLevel, int targetIndex) {
        this.host = host;
        this.formantLevel = formantLevel;
        this.targetIndex = targetIndex;
    }

    @Override
    public final Object call() throws Exception {
        if (formantLevel < 0 || formantLevel > 80) {
            throw new IllegalArgumentException("声音粗细超出范围");
        }
        // Maps the 0..80 level to a formant shift of -2.00..2.00.
        String value = String.format(Locale.US, "%.2f", (formantLevel - 40) / 20.0);
        SessionApiClient client = host.client;
        JSONObject response = client.updateSetting("formant", value);
        // The reply to the update must refer to the intended model slot; if it does not, the
        // current info is fetched once before giving up.
        if (!FormantState.matchesModelSlot(targetIndex, response)) {
            response = client.getVoiceChangerInfo();
        }
        if (!FormantState.matchesModelSlot(targetIndex, response)) {
            throw new IllegalStateException("当前声音未确认粗细设置，请刷新声音库");
        }
        return FormantState.fromJson(response);
    }
}
