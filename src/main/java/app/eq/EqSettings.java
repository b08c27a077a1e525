/*
 * Holds one equalizer profile: an on/off flag and per-band gains in dB. toJson writes it as an
 * "enabled" boolean plus a "gains" array in band order.
 */
package app.eq;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EqSettings {
    public boolean enabled;
    public final double[] gains;

    public EqSettings(boolean enabled, double[] gains) {
        this.enabled = enabled;
        // The caller's array is kept as is, so band edits through it change this profile.
        this.gains = gains;
    }

    public static JSONObject toJson(EqSettings self) throws JSONException {
        JSONArray gains = new JSONArray();
        for (double gain : self.gains)
            gains.put(gain);
        return new JSONObject().put("enabled", self.enabled).put("gains", gains);
    }
}
