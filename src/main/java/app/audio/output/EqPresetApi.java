/*
 * Sends an EQ preset as a JSON POST to the voice-changer EQ endpoint through the stored client,
 * which must be a SessionApiClient or the cast fails.
 */
package app.audio.output;

import org.json.JSONObject;

import app.voice.SessionApiClient;

/** EQ 预设接口调用。 */
public final class EqPresetApi {

  public final Object client;

  public EqPresetApi(Object client) {
    this.client = client;
  }

  public JSONObject postEqPreset(JSONObject data) throws Exception {
    return ((SessionApiClient) client).callApi("/audio/proxy/voice-changer/api/eq/preset", "POST",
        data.toString(), "application/json");
  }
}
