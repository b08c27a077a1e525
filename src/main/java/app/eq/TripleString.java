/*
 * An immutable triple of strings with value equality, a hash that mixes in the class, and a
 * labelled string form. Fields may be null; equality and hashing treat null as a value.
 */
package app.eq;

import java.util.Arrays;

import app.value.AudioValue;

public final class TripleString extends AudioValue{
    public final String key;
    public final String type;
    public final String value;

    public TripleString(String key, String type, String value) {
        this.key = key;
        this.type = type;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != TripleString.class) return false;
        final TripleString other = (TripleString) o;
        // Comparison runs in key, type, value order through Arrays.equals, so nulls compare
        // safely.
        return Arrays.equals(new Object[]{key, type, value}, new Object[]{other.key, other.type, other.value});
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{key, type, value}) * 31 + TripleString.class.hashCode();
    }

    @Override
    public String toString() {
        // The string form uses short labels a, b, c for key, type and value, in that order.
        final Object[] values = {key, type, value};
        // Labels of the fields in the string form, in field order
        final String[] names = "a;b;c".split(";");
        final StringBuilder builder = new StringBuilder(TripleString.class.getSimpleName()).append("[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) builder.append(", ");
        }
        return builder.append("]").toString();
    }
}
