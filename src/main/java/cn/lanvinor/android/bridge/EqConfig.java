/*
 * The cloud equalizer's data for the editor. It is read from the node's EQ state reply, which
 * holds an input and an output side under "config". A node without the state endpoint sends only
 * its preset reply, and that reply carries the single side at its top level. Band frequencies come
 * from "freqs", and preset gains from a "presets" object that maps each name to its gains. Data
 * the editor cannot show throws IllegalArgumentException.
 */
package cn.lanvinor.android.bridge;

import app.eq.EqSettings;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EqConfig {
    public final double[] freqs;
    public final EqSettings input;
    /** Null when the node has a single curve (the preset reply only). */
    public final EqSettings output;
    public final LinkedHashMap<String, double[]> presets = new LinkedHashMap<>();

    public EqConfig(JSONObject state, JSONObject presetReply) {
        JSONObject source = state != null ? state : presetReply;
        if (source == null) throw new IllegalArgumentException("no EQ data");
        freqs = readValues(source.optJSONArray("freqs"));
        if (state != null) {
            JSONObject config = state.optJSONObject("config");
            if (config == null) throw new IllegalArgumentException("no EQ config");
            input = readSide(config.optJSONObject("input"));
            output = readSide(config.optJSONObject("output"));
        } else {
            input = readSide(presetReply);
            output = null;
        }
        JSONObject named = source.optJSONObject("presets");
        if (named != null) {
            for (Iterator<String> names = named.keys(); names.hasNext(); ) {
                String name = names.next();
                double[] gains = readValues(named.optJSONArray(name));
                // A preset may cover fewer bands than the editor, never more.
                if (gains.length > freqs.length) throw new IllegalArgumentException("preset " + name);
                presets.put(name, gains);
            }
        }
    }

    private EqSettings readSide(JSONObject side) {
        if (side == null) throw new IllegalArgumentException("missing EQ side");
        double[] gains = readValues(side.optJSONArray("gains"));
        if (gains.length != freqs.length) throw new IllegalArgumentException("band count");
        return new EqSettings(side.optBoolean("eq_on", side.optBoolean("enabled")), gains);
    }

    private static double[] readValues(JSONArray array) {
        if (array == null || array.length() == 0) throw new IllegalArgumentException("missing values");
        double[] values = new double[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optDouble(i);
            if (Double.isNaN(values[i])) throw new IllegalArgumentException("value " + i);
        }
        return values;
    }
}
