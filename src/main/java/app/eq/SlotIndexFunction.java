/*
 * Extracts a ModelInfo's slot index as an int key.
 */
package app.eq;

import java.util.function.ToIntFunction;

public final class SlotIndexFunction implements ToIntFunction {
    @Override
    public final int applyAsInt(Object o) {
        return ((ModelInfo) o).slotIndex;
    }

    public SlotIndexFunction() {
    }
}
