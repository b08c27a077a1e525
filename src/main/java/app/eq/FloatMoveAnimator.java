/*
 * Moves the floating window on each animation frame. It interpolates the layout x and y between
 * fixed start and end points and pushes the new layout through the service.
 */
package app.eq;

import android.animation.ValueAnimator;
import android.view.WindowManager;

import cn.lanvinor.android.ui.LiveFloatService;

public final class FloatMoveAnimator implements ValueAnimator.AnimatorUpdateListener {
    public final LiveFloatService service;
    public final int startX, endX, startY, endY;

    public FloatMoveAnimator(LiveFloatService service, int startX, int endX, int startY, int endY) {
        this.service = service;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Frames that arrive after the window is torn down are ignored.
        if (service.rootLayout == null || service.windowParams == null) {
            return;
        }
        // The animator must supply Float values. x = startX + (endX - startX) * value, so a start
        // of 0, an end of 100 and a value of 0.25 give 25.
        float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        WindowManager.LayoutParams layoutParams = service.windowParams;
        layoutParams.x = Math.round(((endX - startX) * floatValue) + startX);
        layoutParams.y = Math.round(((endY - startY) * floatValue) + startY);
        service.updateWindowLayout();
    }
}
