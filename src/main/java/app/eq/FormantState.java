/*
 * An immutable value for the formant setting read from a state JSON: whether the node reports
 * formant support, whether the value is usable, and the value itself. fromJson turns raw JSON into
 * this value, matchesModelSlot uses it to decide whether a saved state belongs to a model slot,
 * and toSlot maps the value onto an integer slot.
 */
package app.eq;

import java.util.Arrays;

import org.json.JSONObject;

import app.value.AudioValue;

final public class FormantState extends AudioValue{
    public final boolean formantSupported;
    public final boolean formantValid;
    public final double formant;
    public static final FormantState DEFAULT =new FormantState(false,false,0.0);

    public FormantState(boolean formantSupported, boolean formantValid, double formant) {
        this.formantSupported = formantSupported;
        this.formantValid = formantValid;
        this.formant = formant;
    }
    /**
     * True only when the slot is non-negative, the JSON yields a valid formant and the saved slot
     * index matches.
     */
    public static boolean matchesModelSlot(int modelSlot, JSONObject state) {
        if (modelSlot < 0) return false;
        FormantState current = fromJson(state);
        if (!current.formantValid) return false;
        long savedModelSlot = state.optLong("modelSlotIndex", -1L);
        // The saved index is compared modulo 1000, so a saved 2003 matches model slot 3; a missing
        // index reads as -1 and never matches.
        return savedModelSlot >= 0 && savedModelSlot % 1000L == modelSlot;
    }

    public static FormantState fromJson(JSONObject state) {
        // A null JSON, or a formantSupported entry that is missing or not a boolean, gives
        // DEFAULT.
        if (state == null || !(state.opt("formantSupported") instanceof Boolean supported)) return DEFAULT;
        // A false flag gives the same invalid, zero-formant state as a bad value.
        if (!supported) return new FormantState(true, false, 0.0);
        Object value = state.opt("formant");
        if (value instanceof Number number) {
            double formant = number.doubleValue();
            // Only finite numbers from -2.0 to 2.0 inclusive count as valid; NaN, infinities,
            // out-of-range or non-numeric values give an invalid zero state.
            if (Double.isFinite(formant) && formant >= -2.0 && formant <= 2.0) {
                return new FormantState(true, true, formant);
            }
        }
        return new FormantState(true, false, 0.0);
    }

    public Object[] values() {
        return new Object[]{formantSupported, formantValid, formant};
    }

    public int toSlot() {
        // Maps -2.0..2.0 in steps of 0.05 onto slots 0..80; for example 0.5 gives round(10) + 40 =
        // 50.
        return (int) Math.round(formant * 20.0) + 40;
    }

    @Override
    public boolean equals(Object o) {
        // The exact-class check makes equality depend only on the three fields, compared in
        // values() order.
        if (o == null || o.getClass() != FormantState.class) return false;
        return Arrays.equals(values(), ((FormantState) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values()) * 31 + FormantState.class.hashCode();
    }

    @Override
    public String toString() {
        final Object[] values = values();
        // Labels of the fields in the string form, in field order
        final String[] names = "a;b;c".split(";");
        final StringBuilder builder = new StringBuilder(FormantState.class.getSimpleName()).append("[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) builder.append(", ");
        }
        return builder.append("]").toString();
    }

}
