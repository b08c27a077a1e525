/*
 * Drives one VoiceWaveView frame per animator tick: it copies the animated value into the view's
 * phase, eases energy toward level and requests a redraw.
 */
package app.eq;

import android.animation.ValueAnimator;

import cn.lanvinor.android.ui.VoiceWaveView;

public final class WaveUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final VoiceWaveView view;

    public WaveUpdateListener(final VoiceWaveView view) {
        this.view = view;
    }
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        view.phase = (float) animation.getAnimatedValue();
        // Energy moves 18% of the remaining gap each tick, so with energy 0 and level 1 it becomes
        // 0.18, then 0.3276.
        view.energy += (view.level - view.energy) * 0.18f;
        view.invalidate();
    }
}
