/*
 * Creates a named EQ preset on the node, always marked as enabled, and returns the node's JSON
 * reply.
 */
package app.eq;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class CreatePresetCallable implements Callable {
    public final String name;
    public final EqController owner;
    public CreatePresetCallable(final EqController owner, final String name) {
        this.name = name;
        this.owner=owner;

    }

    @Override
    public Object call() throws Exception {
        final JSONObject preset = new JSONObject()
                .put("name", name)
                .put("enabled", true);
        // The preset is posted as a JSON body; any request failure propagates to whoever runs this
        // callable.
        return owner.client.callApi("/audio/proxy/voice-changer/api/eq/preset", "POST", preset.toString(),
                "application/json");
    }
}
