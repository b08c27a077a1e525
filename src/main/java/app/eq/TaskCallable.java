/*
 * Background work for the effects controller, chosen by kind. Kind 0 builds a DspConfig from the
 * preset list and then the DSP endpoint and fails unless some effect is reported. Any other kind
 * reads the EQ state and falls back to the preset list when the node lacks a state endpoint,
 * returning both results as a DspSettingPair.
 */
package app.eq;

import java.util.concurrent.Callable;

import org.json.JSONObject;

import app.voice.SessionApiClient;
import app.voice.HttpStatusException;

public final class TaskCallable implements Callable {
    public final int kind;
    public final EqController owner;

    public TaskCallable(final EqController owner, final int kind) {
        this.kind = kind;
        this.owner = owner;
    }
    @Override
    public Object call() throws Exception {
        switch (kind){
            case 0 ->{
                final SessionApiClient client=owner.client;
                // Starts from an empty parse so that a preset request that fails still leaves a
                // base to merge into.
                DspConfig effectState = ConfigParser.parseDsp(null, null);
                try {
                    effectState = ConfigParser.parseDsp(
                            client.callApi(
                                    "/audio/proxy/voice-changer/api/eq/presets",
                                    "GET",
                                    null,
                                    null), null);
                } catch (final Exception ignored) {
                }
                try {
                    effectState = ConfigParser.parseDsp(
                            client.callApi(
                                    "/audio/proxy/voice-changer/api/dsp",
                                    "GET",
                                    null,
                                    null), effectState);
                } catch (final Exception error) {
                    // A DSP failure is ignored when the preset data already enables something, and
                    // rethrown otherwise.
                    if (!effectState.anyEnabled) throw error;
                }
                // Without any enabled effect the result counts as a failure and the call throws.
                if (effectState.anyEnabled) {
                    return effectState;
                } else {
                    throw new IllegalStateException("当前节点未返回音效设置");
                }
            }
            default -> {
                final SessionApiClient client=owner.client;
                JSONObject eqState;
                try {
                    eqState = client.callApi("/audio/proxy/voice-changer/api/eq/state", "GET", null, null);
                } catch (final HttpStatusException error) {
                    // Nodes without the state endpoint fall back to the preset list
                    if (error.statusCode != 404 && error.statusCode != 405) throw error;
                    eqState = null;
                }
                // The presets are fetched only when there is no state; the pair holds the state,
                // or the preset response when the state is null.
                return new DspSettingPair(eqState, eqState == null
                        ? client.callApi("/audio/proxy/voice-changer/api/eq/presets", "GET", null, null)
                        : null);
            }
        }
    }
}
