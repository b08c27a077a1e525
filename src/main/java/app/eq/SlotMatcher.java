/*
 * Maps a ModelInfo to 0 when its slot index equals the stored one, else 1. As a sort key, this
 * puts the matching slot first.
 */
package app.eq;

import java.util.function.ToIntFunction;

public final class SlotMatcher implements ToIntFunction {
    public final int slotIndex;

    public SlotMatcher(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    @Override
    public final int applyAsInt(Object o) {
        return ((ModelInfo) o).slotIndex == slotIndex ? 0 : 1;
    }
}
