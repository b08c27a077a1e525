/*
 * Value object pairing a type code with a list of items; equality, hash and text use those two
 * fields in that order.
 */
package app.audio.output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.value.AudioValue;

public final class AudioBatch extends AudioValue {

    public final int type;
    /**
     * Holds the caller's list as passed to the constructor, so later changes to that list show
     * through here.
     */
    public final List<AudioChunk> items;

    public AudioBatch(int type, ArrayList<AudioChunk> items) {
        this.type = type;
        this.items = items;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else {
            // The list takes part through List.equals, which compares elements in order.
            return Arrays.equals(new Object[] { type, items }, new Object[] { ((AudioBatch) obj).type, ((AudioBatch) obj).items });
        }
    }

    @Override
    public int hashCode() {
        // Field hash times 31 plus the class hash, so equal batches hash alike.
        int result = Arrays.hashCode(new Object[] { type, items }) * 31;
        return getClass().hashCode() + result;
    }

    @Override
    public String toString() {
        Object[] values = new Object[] { type, items };
        // Fixed labels are paired by position with type and items.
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
