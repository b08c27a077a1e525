/*
 * Value object holding a frame index, a timestamp and a ByteBuffer. Equality, hash and text all go
 * through toArray, so the three fields are always compared and printed in the same order.
 */
package app.audio.output;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.value.AudioValue;

public final class AudioFrame extends AudioValue {

    public final int index;
    public final long timestamp;
    public final ByteBuffer buffer;

    public AudioFrame(int index, long timestamp, ByteBuffer buffer) {
        this.index = index;
        this.timestamp = timestamp;
        this.buffer = buffer;
    }

    public Object[] toArray() {
        return new Object[] { index, timestamp, buffer };
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same class, not merely an AudioValue.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else {
            // The ByteBuffer takes part through its own equals, which compares remaining bytes.
            return Arrays.equals(toArray(), ((AudioFrame) obj).toArray());
        }
    }

    @Override
    public int hashCode() {
        // The class hash is mixed in, so different value classes with equal fields tend to hash
        // differently.
        int result = Arrays.hashCode(toArray()) * 31;
        return getClass().hashCode() + result;
    }

    @Override
    public String toString() {
        Object[] values = toArray();
        // Fixed labels are paired by position with the toArray values.
        String[] names = "a;b;c".length() == 0 ? new String[0] : "a;b;c".split(";");
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getSimpleName()).append("[");
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
