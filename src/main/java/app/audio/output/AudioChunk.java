/*
 * Value object pairing a type code with a byte-array payload, with equality, hash and text built
 * from those two fields in that order.
 */
package app.audio.output;

import java.util.Arrays;

import app.value.AudioValue;

public final class AudioChunk extends AudioValue {

    public final int type;
    public final byte[] payload;

    public AudioChunk(int type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else {
            // Requires the exact same class; both fields are compared deeply, so payloads with the
            // same bytes are equal.
            return Arrays.deepEquals(new Object[] { type, payload }, new Object[] { ((AudioChunk) obj).type, ((AudioChunk) obj).payload });
        }
    }

    @Override
    public int hashCode() {
        // Field hash (the payload's by its bytes) times 31 plus the class hash, matching equals.
        int result = Arrays.deepHashCode(new Object[] { type, payload }) * 31;
        return getClass().hashCode() + result;
    }

    @Override
    public String toString() {
        Object[] values = new Object[] { type, payload };
        // Fixed labels are paired by position with type and payload.
        String[] names = "a;b".length() == 0 ? new String[0] : "a;b".split(";");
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
