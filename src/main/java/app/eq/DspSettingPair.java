/*
 * Holds the two JSON objects the equalizer editor is built from, with toString, equals and
 * hashCode computed over both fields in the order requestJson, responseJson.
 */
package app.eq;

import java.util.Arrays;

import org.json.JSONObject;

import app.value.AudioValue;

/// The two DSP JSON objects the cloud equalizer editor is built from.
public final class DspSettingPair extends AudioValue {
    public final JSONObject requestJson;
    public final JSONObject responseJson;

    public DspSettingPair(JSONObject requestJson, JSONObject responseJson) {
        this.requestJson = requestJson;
        this.responseJson = responseJson;
    }

    @Override
    public final String toString() {
        int i = 0;
        Object[] values = {requestJson, responseJson};
        String[] names;
        // The literal is never empty, so the split always runs and yields the names a and b, in
        // the same order as the values array.
        if ("a;b".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b".split(";");
        }
        StringBuilder builder = new StringBuilder();
        builder.append(DspSettingPair.class.getSimpleName());
        builder.append("[");
        for (; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            // This produces output of the form DspSettingPair[a=<requestJson>, b=<responseJson>],
            // with each object printed through its own toString.
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }

    @Override
    public final boolean equals(Object obj) {
        boolean same = false;
        if (obj != null) {
            Class type = obj.getClass();
            // An exact class match is required rather than instanceof; since the class is final,
            // the two checks are equivalent here.
            if (DspSettingPair.class == type) {
                Object[] values = {requestJson, responseJson};
                DspSettingPair other = (DspSettingPair) obj;
                // Arrays.equals compares the elements pairwise with their own equals, treating two
                // nulls as equal.
                same = Arrays.equals(values, new Object[]{other.requestJson, other.responseJson});
            }
        }
        return same;
    }

    @Override
    public final int hashCode() {
        // The combined element hash is multiplied by 31 and added to the class's hash, so two
        // pairs that are equal by the rule above and whose elements hash consistently produce the
        // same value.
        int hash = Arrays.hashCode(new Object[]{requestJson, responseJson}) * 31;
        return DspSettingPair.class.hashCode() + hash;
    }
}
