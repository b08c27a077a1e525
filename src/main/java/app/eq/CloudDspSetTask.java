/*
 * Validates one cloud DSP option against the node's capability snapshot, posts it to the
 * voice-changer DSP endpoint, and returns the JSON reply once its "dsp" object shows the option.
 * Checks run in a fixed order: the key must be in the snapshot's flags, then key-specific rules
 * apply, and every key other than environment_gain and dynamic_pitch_mode needs a Boolean value.
 * If the POST reply does not confirm the option, a GET rereads the state, and if that also fails
 * to confirm it the call throws IllegalStateException.
 */
package app.eq;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/// Sends one cloud DSP option to the node and returns the response that confirms it.
public final class CloudDspSetTask implements Callable {
    public final EqController host;
    public final DspConfig capabilities;
    public final String key;
    public final Object value;
    /**
     * When true, the option must not only be present in the returned dsp object but also hold a
     * Boolean there.
     */
    public final boolean strictType;

    public CloudDspSetTask(EqController host, DspConfig capabilities,
                           String key, Object value, boolean strictType) {
        this.host = host;
        this.capabilities = capabilities;
        this.key = key;
        this.value = value;
        this.strictType = strictType;
    }

    @Override
    public final Object call() throws Exception {
        Map<String, Object> flags = capabilities.flags;
        // The snapshot's flags define the supported keys, so an unknown key fails before any
        // network call.
        if (!flags.containsKey(key)) {
            throw new IllegalStateException("当前节点不支持此项设置");
        }
        // Only turning environment on is gated; sending false passes here and then meets the
        // Boolean check in the final branch.
        if (key.equals("environment") && !capabilities.usesClearBackend()
                && Boolean.TRUE.equals(value)) {
            throw new IllegalStateException("请先开启云端降噪");
        }
        if (key.equals("environment_gain")) {
            if (!capabilities.usesClearBackend() || !capabilities.environment) {
                throw new IllegalStateException("请先开启环境音");
            }
            // Any Number from 0 to 1 inclusive passes, for example 0.5; 1.2 fails, and NaN or an
            // infinity is rejected by the finiteness test, since comparisons with NaN are always
            // false.
            if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue())
                    || ((Number) value).doubleValue() < 0
                    || ((Number) value).doubleValue() > 1) {
                throw new IllegalArgumentException("环境音强度超出范围");
            }
        } else if (key.equals("dynamic_pitch_mode")) {
            // List.contains uses equals, so the value must be one of these four strings exactly; a
            // different case or a non-String value fails.
            if (!capabilities.isFlagSet("dynamic_pitch")
                    || !Arrays.asList("natural", "balanced", "strong", "extreme")
                    .contains(value)) {
                throw new IllegalArgumentException("防破音模式不可用");
            }
        } else {
            // denoise_backend is refused here even with a Boolean value.
            if (!(value instanceof Boolean) || key.equals("denoise_backend")) {
                throw new IllegalArgumentException("无效的云端音效选项");
            }
        }
        // For example, key denoise with value false on a node whose flags include environment
        // yields the body {"denoise":false,"environment":false}.
        JSONObject body = new JSONObject().put(key, value);
        // Turning denoise off also switches environment off when the node supports it.
        if (key.equals("denoise") && Boolean.FALSE.equals(value)
                && flags.containsKey("environment")) {
            body.put("environment", false);
        }
        // The DSP state is read again when the POST response does not confirm the option.
        JSONObject response = host.client.callApi("/audio/proxy/voice-changer/api/dsp", "POST",
                body.toString(), "application/json");
        JSONObject dsp = response.optJSONObject("dsp");
        if (dsp == null || !dsp.has(key) || (strictType && !(dsp.opt(key) instanceof Boolean))) {
            response = host.client.callApi("/audio/proxy/voice-changer/api/dsp", "GET", null, null);
            dsp = response.optJSONObject("dsp");
        }
        if (dsp == null || !dsp.has(key) || (strictType && !(dsp.opt(key) instanceof Boolean))) {
            throw new IllegalStateException("云端没有确认此选项");
        }
        // This is the POST reply, or the GET reply when the POST did not confirm the option.
        return response;
    }
}
