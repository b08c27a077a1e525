/*
 * Holds the conversion settings that parseConvertOptions keeps: pitch shift in semitones and a
 * pass-through flag.
 */
package app.eq;

public final class ConvertOptions {
    public final boolean passThrough;
    public final int tranSemitones;

    public ConvertOptions(int tranSemitones, boolean passThrough) {
        this.tranSemitones = tranSemitones;
        this.passThrough = passThrough;
    }
}
