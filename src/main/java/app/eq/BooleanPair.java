/*
 * An immutable pair of nullable Boolean flags with value equality, plus a helper that reads a JSON
 * entry as a Boolean. A null in either field stands for an absent flag, and EMPTY holds two absent
 * flags.
 */
package app.eq;

import java.util.Arrays;

import org.json.JSONObject;

import app.value.AudioValue;

final public class BooleanPair extends AudioValue{
    final public  Boolean firstFlag;
    final public  Boolean secondFlag;
    public static final BooleanPair EMPTY = new BooleanPair(null, null);

    public BooleanPair(final Boolean firstFlag, final Boolean secondFlag) {
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
    }
    /**
     * Returns null for a null object, a missing name or an entry of any non-Boolean type, so
     * numbers or strings such as "true" do not count as flags.
     */
    public static Boolean optBoolean(final JSONObject value, final String name) {
        final Object result = value == null ? null : value.opt(name);
        return result instanceof final Boolean flag ? flag : null;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != BooleanPair.class) return false;
        final BooleanPair other = (BooleanPair) o;
        // Arrays.equals compares element by element with null-aware equality, so two absent flags
        // match.
        return Arrays.equals(new Object[]{firstFlag, secondFlag}, new Object[]{other.firstFlag, other.secondFlag});
    }

    @Override
    public int hashCode() {
        // Mixing in the class hash keeps this hash apart from other value types that hold the same
        // fields.
        return Arrays.hashCode(new Object[]{firstFlag, secondFlag}) * 31 + BooleanPair.class.hashCode();
    }

    @Override
    public String toString() {
        final Object[] values = {firstFlag, secondFlag};
        // Labels of the fields in the string form, in field order
        final String[] names = "a;b".split(";");
        final StringBuilder builder = new StringBuilder(BooleanPair.class.getSimpleName()).append("[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) builder.append(", ");
        }
        return builder.append("]").toString();
    }
}
