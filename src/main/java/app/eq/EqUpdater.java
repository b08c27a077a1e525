/*
 * A Runnable that reloads the equalizer view with a profile chosen by kind. 0 loads the state's
 * input settings and 1 its output settings. Any other kind zeroes the current settings' gains in
 * place and reapplies them.
 */
package app.eq;

import java.util.Arrays;

public final class EqUpdater implements Runnable {
    public final int kind;
    public final EqualizerView owner;

    public EqUpdater(EqualizerView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                owner.applySettings(owner.state.input);
            }
            case 1 -> {
                owner.applySettings(owner.state.output);
            }
            default -> {
                // settings may be state.input or state.output itself, so this zeroing also changes
                // that stored profile.
                Arrays.fill(owner.settings.gains, 0.0);
                owner.applySettings(owner.settings);
            }
        }
    }
}
