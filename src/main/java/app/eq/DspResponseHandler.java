/*
 * Handles the JSON reply to a DSP change. It always replaces the host's effect state with a fresh
 * parse, refreshes the yaozi pair only when this request still owns the host's current slot and
 * the host is not unavailable, and then compares the requested value with the parsed state,
 * sending a message through host.onChange when they differ.
 */
package app.eq;

import java.util.function.Consumer;

import org.json.JSONObject;

/// Applies the node's DSP response and reports options the node did not accept.
public final class DspResponseHandler implements Consumer {
    public final EqController host;
    public final DspConfig capabilities;
    public final boolean verifyLatest;
    public final int requestToken;
    public final Object value;
    public final String key;

    public DspResponseHandler(EqController host, DspConfig capabilities,
                              boolean verifyLatest, int requestToken, Object value, String key) {
        this.host = host;
        this.capabilities = capabilities;
        this.verifyLatest = verifyLatest;
        this.requestToken = requestToken;
        this.value = value;
        this.key = key;
    }

    @Override
    public final void accept(Object result) {
        JSONObject body = (JSONObject) result;
        // The effect state is replaced even when the token is stale, so the display follows
        // whichever reply arrived most recently.
        host.effectState = ConfigParser.parseDsp(body, capabilities);
        if (verifyLatest && requestToken == host.slot && !host.unavailable) {
            JSONObject dsp = body.optJSONObject("dsp");
            host.yaoziState = new BooleanPair(
                    BooleanPair.optBoolean(dsp, "yaozi"),
                    BooleanPair.optBoolean(dsp, "yaozi_effective"));
        }
        // For example, a request with key denoise and value true whose parsed flag comes back
        // false triggers a message; the agc key gets its own message.
        if (value instanceof Boolean && host.effectState.isFlagSet(key)
                != ((Boolean) value).booleanValue()) {
            host.onChange.accept("agc".equals(key)
                    ? "当前节点固定关闭自动增益" : "云端未接受此项更改，已显示实际状态");
        } else if ("dynamic_pitch_mode".equals(key)
                && !value.equals(host.effectState.flags.getOrDefault("dynamic_pitch_mode", ""))) {
            host.onChange.accept("当前节点不支持此模式");
        }
    }
}
