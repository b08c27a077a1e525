/*
 * Writes an EQ update, choosing the path from what the node supports. Without a state request it
 * resolves gains against the preset response. When the output side differs from what was read, it
 * re-reads the state, checks that the revision and both sides are unchanged, writes both sides
 * with one PUT, and checks the echo. When the output side is unchanged, it resolves only the input
 * gains. The returned input config is what StateUpdateConsumer parses.
 */
package app.eq;

import java.util.concurrent.Callable;

import org.json.JSONObject;

import app.voice.SessionApiClient;
import app.voice.HttpStatusException;
import app.audio.output.EqPresetApi;

public final class ApplyCallable implements Callable {
    public final DspSettingPair state;
    public final JSONObject update;
    public final EqController owner;
    public ApplyCallable(final EqController owner, final DspSettingPair state, final JSONObject update) {
        this.owner=owner;
        this.state = state;
        this.update = update;
    }
    @Override
    public Object call() throws Exception {
        final SessionApiClient client=owner.client;
        final JSONObject requestState = state.requestJson;
        // A null request state means the state endpoint was unavailable, so only the preset-based
        // path exists.
        if (requestState == null) return EqController.applyEq(
                state.responseJson,
                update,
                new EqPresetApi(client));
        final JSONObject requested = requestState.getJSONObject("config");
        final JSONObject requestedOutput = requested.getJSONObject("output");
        final JSONObject actualOutput = update.getJSONObject("output");
        if (!EqController.eqEquals(requestedOutput, actualOutput)) {
            JSONObject result = null;
            try {
                result = client.callApi("/audio/proxy/voice-changer/api/eq/state", "GET", null, null);
            } catch (final HttpStatusException error) {
                if (error.statusCode != 404 && error.statusCode != 405) throw error;
            }
            // The output side changed: only write both sides if nobody else modified the state meanwhile
            if (result == null
                    || result.optLong("revision") != requestState.optLong("revision")
                    || !EqController.eqEquals(requested.getJSONObject("input"), result.getJSONObject("config").getJSONObject("input"))
                    || !EqController.eqEquals(requestedOutput, result.getJSONObject("config").getJSONObject("output"))) {
                throw new IllegalStateException("均衡器已在其他端修改，请重新打开 EQ");
            }
            final JSONObject configured;
            try {
                configured = client.callApi("/audio/proxy/voice-changer/api/eq/state", "PUT", update.toString(),
                        "application/json").getJSONObject("config");
            } catch (final Exception error) {
                // Any failure of the PUT turns into a state error, keeping the cause.
                throw new IllegalStateException("未确认双路写入，可单独调整输入 EQ", error);
            }
            // The node's reply must echo both submitted sides, or the write is reported as
            // inconsistent.
            if (!EqController.eqEquals(configured.getJSONObject("output"), actualOutput) || !EqController.eqEquals(configured.getJSONObject("input"), update.getJSONObject("input"))) {
                throw new IllegalStateException("节点返回的均衡器参数与提交值不一致");
            }
            return configured.getJSONObject("input");
        }
        // With the output side unchanged, only the input side goes through gain resolution.
        return EqController.applyEq(
                requested.getJSONObject("input"),
                update.getJSONObject("input"),
                new EqPresetApi(client));
    }
}
