/*
 * Checks whether the app may draw overlay windows, trying three tests in turn and returning at the
 * first that passes. The platform setting comes first, then the app-ops mode for the system alert
 * window operation, and last a real attempt to add an invisible overlay window. Every failure
 * inside a test is swallowed, so the method answers false instead of throwing. The last test runs
 * only on the main thread, so callers on other threads get false whenever the first two tests
 * fail.
 */
package app.eq;

import android.app.AppOpsManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

public abstract class OverlayUtil {
    public static boolean granted;

    public static boolean canDrawOverlay(Context context) {
        if (context == null) return false;
        try {
            if (Settings.canDrawOverlays(context)) return true;
        } catch (Throwable ignored) {
        }
        // Fallback for cases where the settings query says no or throws: the app-ops mode for this
        // uid and package must be exactly allowed, so default, ignored and error modes all fall
        // through.
        try {
            final AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (manager != null
                    && manager.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                    Process.myUid(),
                    context.getPackageName()) == AppOpsManager.MODE_ALLOWED) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        // The window probe below is attempted only from the main looper; on any other thread the
        // answer is false.
        if (Looper.myLooper() != Looper.getMainLooper()) return false;
        // Last resort: try to add an invisible 1x1 overlay window.
        try {
            final Context app = context.getApplicationContext();
            final WindowManager manager = app.getSystemService(WindowManager.class);
            if (manager == null) return false;
            final View probe = new View(app);
            // A 1x1 overlay that takes neither focus nor touches, so the probe cannot steal input
            // while it briefly exists.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    1,
                    1,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            params.alpha = 0f;
            // If addView succeeds, overlay drawing is permitted; if it throws, the outer catch
            // returns false.
            manager.addView(probe, params);
            try {
                // The probe is removed right away, and a failed removal does not change the
                // result.
                manager.removeViewImmediate(probe);
            } catch (Throwable ignored) {
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

}
