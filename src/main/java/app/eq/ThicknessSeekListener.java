/*
 * Feeds the thickness seek bar into EqController.setThickness. During a drag, progress changes are
 * ignored, and the dragging flag stops render from moving the thumb. On release, the final
 * position is sent once if the bar is enabled.
 */
package app.eq;

import android.widget.SeekBar;

public final class ThicknessSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final EffectsPanel panel; public final EqController controller;
    public ThicknessSeekListener(EffectsPanel panel, EqController controller) { this.panel = panel; this.controller = controller; }
    @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser is false for setProgress calls from render, so repaints never send
                    // requests. Key presses arrive with fromUser true and send immediately.
                    if (fromUser && !panel.dragging) controller.setThickness(progress);
                }
    @Override public final void onStartTrackingTouch(SeekBar seekBar) { panel.dragging = true; }
    @Override public final void onStopTrackingTouch(SeekBar seekBar) {
                    panel.dragging = false;
                    if (seekBar.isEnabled()) controller.setThickness(seekBar.getProgress());
                }
}
