/*
 * Draws eleven rounded bars centred in the view, each scaled by its BAR_WEIGHTS entry and filled
 * with a vertical gradient. While streaming and visible, a repeating ValueAnimator sweeps from 0
 * to 2π every 1.4 s, and its WaveUpdateListener is given this view. onDraw turns phase and energy
 * into a travelling sine ripple across the bars. When not streaming, the bars sit still at 78% of
 * their weights. startAnimation() creates the animator, and stopping, detaching or hiding the view
 * cancels it and drops it.
 */
package cn.lanvinor.android.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.eq.WaveUpdateListener;

public final class VoiceWaveView extends View {
  /**
   * The weights are symmetric around the 1.00 peak at index 5, so the middle bar is the tallest.
   */
  public static final float[] BAR_WEIGHTS =
      new float[] {0.22f, 0.40f, 0.64f, 0.46f, 0.82f, 1.00f, 0.82f, 0.46f, 0.64f, 0.40f, 0.22f};
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final RectF barBounds = new RectF();
  public ValueAnimator animator;
  public float phase;
  public boolean streaming;
  public float energy;
  public float level;

  public VoiceWaveView(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setStyle(Paint.Style.FILL);
  }

  public void setStreaming(boolean value) {
    if (streaming == value) return;
    streaming = value;
    // The animator only starts while the view is shown; onVisibilityAggregated starts it later if
    // the view becomes visible while still streaming.
    if (value && isShown()) {
      startAnimation();
    } else {
      if (animator != null) {
        animator.cancel();
        animator = null;
      }
      // Clearing energy and level here makes the next streaming run start flat instead of from old
      // values.
      energy = level = 0f;
      invalidate();
    }
  }

  public void setLevel(int value) {
    // Maps a 0..100 percentage to 0..1 with clamping; for example, 150 becomes 1 and -5 becomes 0.
    level = Math.max(0f, Math.min(1f, value / 100f));
  }

  @Override public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    if (width > 0 && height > 0) {
      // The gradient spans the full height, so it is rebuilt on every size change; zero sizes skip
      // the rebuild.
      paint.setShader(
          new LinearGradient(0, 0, 0, height, 0xFFFFDF87, 0xFFFF82AC, Shader.TileMode.CLAMP));
    }
  }

  @Override public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float centerX = getWidth() * 0.5f;
    float centerY = getHeight() * 0.5f;
    float density = getResources().getDisplayMetrics().density;
    float barWidth = 4f * density;
    float gapWidth = 4f * density;
    // Example: at density 2, each bar and each gap is 8 px, so 11 bars and 10 gaps span 168 px,
    // which left centres around centerX.
    float total = BAR_WEIGHTS.length * barWidth + (BAR_WEIGHTS.length - 1) * gapWidth;
    float left = centerX - total * 0.5f;
    float maxHeight = getHeight() * 0.86f;
    float minHeight = 3f * density;
    float radius = barWidth * 0.5f;
    for (int i = 0; i < BAR_WEIGHTS.length; i++) {
      // While streaming, each bar is its weight times a ripple in 0.30..1.00 that shifts 0.68 rad
      // per bar, times 0.72 plus 0.55 per unit of energy, capped at 1.05. Example: the centre bar
      // with the sine at 1 and energy 1 gives 1.27, which is capped to 1.05.
      float animation = streaming
          ? Math.min(
              1.05f,
              BAR_WEIGHTS[i]
                  * (0.65f + 0.35f * (float) Math.sin(phase + i * 0.68f))
                  * (0.72f + energy * 0.55f))
          : BAR_WEIGHTS[i] * 0.78f;
      // minHeight keeps a visible 3 dp pill even when the factor is close to zero.
      float height = Math.max(minHeight, maxHeight * animation);
      float x = left + i * (barWidth + gapWidth);
      barBounds.set(x, centerY - height * 0.5f, x + barWidth, centerY + height * 0.5f);
      canvas.drawRoundRect(barBounds, radius, radius, paint);
    }
  }

  public void startAnimation() {
    // Guards against stacking a second animator and listener on repeated calls.
    if (animator != null && animator.isRunning()) return;
    animator = ValueAnimator.ofFloat(0f, (float) (Math.PI * 2));
    animator.setDuration(1400L);
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.setInterpolator(new LinearInterpolator());
    animator.addUpdateListener(new WaveUpdateListener(this));
    animator.start();
  }

  @Override public void onDetachedFromWindow() {
    if (animator != null) {
      animator.cancel();
      animator = null;
    }
    super.onDetachedFromWindow();
  }

@Override public void onVisibilityAggregated(boolean isVisible) {
  super.onVisibilityAggregated(isVisible);
  // A hidden view cancels and drops its animator but keeps streaming set, so becoming visible
  // again restarts it.
  if (isVisible && streaming) {
    startAnimation();
  } else {
    if (animator != null) {
      animator.cancel();
      animator = null;
    }
  }
}

}
