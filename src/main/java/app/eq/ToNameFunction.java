/*
 * Maps a ModelInfo to its name; any other argument type fails the cast.
 */
package app.eq;

import java.util.function.Function;

public final class ToNameFunction implements Function {
    @Override
    public final Object apply(Object o) {
        return ((ModelInfo) o).name;
    }

    public ToNameFunction() {
    }
}
