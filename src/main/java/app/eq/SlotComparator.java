/*
 * Comparator with three modes. Mode 0 sorts strings ascending, ignoring case. Mode 1 sorts
 * ModelInfo by name descending, ignoring case. Any other mode sorts ModelInfo by slot index
 * descending, because modes 1 and 2 compare the second argument against the first.
 */
package app.eq;

import java.util.Comparator;

public final class SlotComparator implements Comparator {
    public final int mode;

    public SlotComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object o, Object o2) {
        switch (mode) {
            case 0 -> {
                return ((String) o).compareToIgnoreCase((String) o2);
            }
            case 1 -> {
                return ((ModelInfo) o2).name.compareToIgnoreCase(((ModelInfo) o).name);
            }
            default -> {
                return Integer.compare(((ModelInfo) o2).slotIndex, ((ModelInfo) o).slotIndex);
            }
        }
    }
}
