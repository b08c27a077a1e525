/*
 * Snapshot of DSP settings over a flag map. Boolean flags are read through isFlagSet, and the
 * derived fields are computed once in the constructor.
 */
package app.eq;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DspConfig {
    public final List availablePresets;
    public final boolean anyEnabled;
    public final boolean denoise;
    public final boolean eq;
    public final boolean environment;
    public final int environmentGainPercent;
    public final Map flags;
    public final String preset;

    /**
     * anyEnabled is true when any flag or preset exists, whatever the flag values. environment
     * also requires denoise. environment_gain is clamped to 0..1 and stored as a percentage: 0.456
     * gives 46, 1.7 gives 100, and missing gives 0. The unmodifiable wrappers are views over the
     * passed collections.
     */
    public DspConfig(HashMap values, String preset, List availablePresets) {
        this.flags = Collections.unmodifiableMap(values);
        this.anyEnabled = !values.isEmpty() || !availablePresets.isEmpty();
        this.denoise = this.isFlagSet("denoise");
        this.eq = this.isFlagSet("eq");
        this.isFlagSet("agc");
        this.isFlagSet("hpf");
        this.environment = this.denoise && this.isFlagSet("environment");
        this.environmentGainPercent = (int) Math
                .round(Math.max(0.0, Math.min(1.0, ((Number) values.getOrDefault("environment_gain", 0)).doubleValue())) * 100.0);
        this.preset = preset;
        this.availablePresets = Collections.unmodifiableList(availablePresets);
    }

    /**
     * True only when denoise is on, an environment key exists with any value, and denoise_backend
     * is missing or "clear".
     */
    public final boolean usesClearBackend() {
        return this.denoise && this.flags.containsKey("environment") && "clear".equals(this.flags.getOrDefault("denoise_backend", "clear"));
    }

    /**
     * Only Boolean.TRUE counts; a missing or non-Boolean value reads as false.
     */
    public final boolean isFlagSet(String key) {
        return Boolean.TRUE.equals(this.flags.get(key));
    }
}
