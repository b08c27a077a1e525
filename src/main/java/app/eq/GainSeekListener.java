/*
 * Slider listener for one equalizer band. User moves write the band's gain into the view's current
 * settings, then refresh that band's label and the preset chips. Programmatic changes are ignored.
 */
package app.eq;

import android.widget.SeekBar;

public final class GainSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final EqualizerView owner;
    public final int band;

    public GainSeekListener(EqualizerView owner, int band) {
        this.owner = owner;
        this.band = band;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // applySettings moves sliders with setProgress, which reports fromUser false; returning
        // here keeps that from writing gains back.
        if (!fromUser) {
            return;
        }
        EqSettings settings = owner.settings;
        // Progress 0..48 maps to -12..+12 dB in 0.5 dB steps, so 30 gives +3.0 dB; anything
        // outside that range throws.
        if (progress < 0 || progress > 48) {
            throw new IllegalArgumentException();
        }
        double[] gains = settings.gains;
        gains[band] = ((progress * 0.5d) - 12.0d);
        owner.updateBandLabel(band);
        owner.updatePresetHighlight();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // nothing to do
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // nothing to do
    }
}
