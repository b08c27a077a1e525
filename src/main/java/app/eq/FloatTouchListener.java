/*
 * Handles dragging, tapping and long-pressing the floating bubble. Per-gesture state lives in
 * one-element arrays passed in by the creator, which can share them with the long-press action, so
 * the state persists across separate touch events. A press records start positions and schedules
 * the long press; movement beyond a small threshold cancels it and drags the window within screen
 * bounds. A release either toggles the panel or, after a drag, docks the bubble to the nearer side
 * and saves that side, then schedules auto-hide.
 */
package app.eq;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import cn.lanvinor.android.ui.LiveFloatService;

import app.callback.DeferredTask;

public final class FloatTouchListener implements View.OnTouchListener {

    public final LiveFloatService service;
    public final Runnable longPressAction;
    public final int[] downWindowPos;
    public final float[] downRawPos;
    /**
     * Element 0 of each array holds the flag: moved is set once the drag threshold is passed, and
     * longPressed is cleared on every press and checked on release.
     */
    public final boolean[] moved, longPressed;

    public FloatTouchListener(LiveFloatService service, float[] downRawPos, int[] downWindowPos, boolean[] moved, boolean[] longPressed, DeferredTask longPressAction) {
        this.service = service;
        this.downRawPos = downRawPos;
        this.downWindowPos = downWindowPos;
        this.moved = moved;
        this.longPressed = longPressed;
        this.longPressAction = longPressAction;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        if (service.windowParams == null || service.rootLayout == null) {
            // Without a window the event isn't consumed.
            return false;
        }
        int action = motionEvent.getActionMasked();
        Handler handler = service.mainHandler;
        // On a press, a dimmed bubble is restored to alpha 0.94 and repositioned, and any running
        // move animation is cancelled so it doesn't fight the finger.
        if (action == MotionEvent.ACTION_DOWN) {
            handler.removeCallbacks(service.autoHide);
            if (service.dimmed) {
                service.dimmed = false;
                if (service.bubble != null) {
                    service.bubble.animate().alpha(0.94f).setDuration(140L).start();
                }
                service.repositionBubble(true);
            }
            ValueAnimator animator = service.animator;
            if (animator != null) {
                animator.cancel();
            }
            downRawPos[0] = motionEvent.getRawX();
            downRawPos[1] = motionEvent.getRawY();
            downWindowPos[0] = service.windowParams.x;
            downWindowPos[1] = service.windowParams.y;
            moved[0] = false;
            longPressed[0] = false;
            // The long-press action fires after the system timeout unless movement or release
            // removes it first.
            handler.postDelayed(longPressAction, ViewConfiguration.getLongPressTimeout());
        } else if (action == MotionEvent.ACTION_MOVE) {
            float dx = motionEvent.getRawX() - downRawPos[0];
            float dy = motionEvent.getRawY() - downRawPos[1];
            // The threshold compares |dx| + |dy| with dp(6.0f); for example, dx 4 and dy 3 sum to
            // 7.
            if (!moved[0] && Math.abs(dx) + Math.abs(dy) > service.dp(6.0f)) {
                moved[0] = true;
                handler.removeCallbacks(longPressAction);
            }
            if (moved[0]) {
                int[] screen = service.getScreenSize();
                int width = service.rootLayout.getWidth() > 0 ? service.rootLayout.getWidth() : service.dp(46.0f);
                int height = service.rootLayout.getHeight() > 0 ? service.rootLayout.getHeight() : service.dp(46.0f);
                WindowManager.LayoutParams layoutParams = service.windowParams;
                // Clamps x to 0..screenWidth - width and y to dp(24.0f)..screenHeight - height;
                // the inner max keeps each bound valid when the view is larger than the screen.
                // For example, a screen of 1080, a width of 120, a start x of 900 and a dx of 300
                // give 1200, which is clamped to 960.
                layoutParams.x = Math.max(0, Math.min(Math.max(0, screen[0] - width), downWindowPos[0] + Math.round(dx)));
                layoutParams.y = Math.max(service.dp(24.0f), Math.min(Math.max(service.dp(24.0f), screen[1] - height), downWindowPos[1] + Math.round(dy)));
                service.updateWindowLayout();
            }
        } else {
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                return false;
            }
            // Release and cancel both drop a pending long press. Only a release without
            // movement toggles the panel, and after a long press nothing but auto-hide scheduling
            // happens.
            handler.removeCallbacks(longPressAction);
            if (!longPressed[0]) {
                if (!moved[0] && action == MotionEvent.ACTION_UP) {
                    service.setPanelOpen(!service.panelOpen);
                } else if (moved[0]) {
                    // Snap to the nearer screen edge and remember the position
                    int[] screen = service.getScreenSize();
                    int width = service.rootLayout.getWidth() > 0 ? service.rootLayout.getWidth() : service.dp(46.0f);
                    int bubbleWidth = (service.bubble == null || service.bubble.getWidth() <= 0) ? service.dp(46.0f) : service.bubble.getWidth();
                    // The bubble's centre is compared with the middle of the screen. When
                    // right-aligned the bubble sits at the layout's right end, so its centre is x
                    // + rootWidth - bubbleWidth / 2. For example, x 500, root 400 and bubble 120
                    // give 840, which is more than 540 on a 1080 screen, so the bubble stays
                    // right.
                    service.alignRight = service.alignRight ? service.windowParams.x + width - (bubbleWidth / 2) > screen[0] / 2 : service.windowParams.x + (bubbleWidth / 2) > screen[0] / 2;
                    service.savedY = service.windowParams.y;
                    // Gravity follows the chosen side, and side and y are saved as "lf_right" and
                    // "lf_y" before LiveFloatTask 18 repositions the bubble.
                    service.rootLayout.setGravity(service.alignRight ? Gravity.END : Gravity.START);
                    service.getApplicationContext().getSharedPreferences("live_float_prefs", Context.MODE_PRIVATE).edit().putBoolean("lf_right", service.alignRight).putInt("lf_y", service.savedY).apply();
                    service.rootLayout.post(new LiveFloatTask(service, 18));
                }
            }
            service.scheduleAutoHide();
        }
        return true;
    }
}
