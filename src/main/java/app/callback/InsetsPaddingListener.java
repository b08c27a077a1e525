/*
 * Pads the view by only the top and bottom system-window insets, with left and right set to zero.
 * It returns the same insets object it received, not a consumed copy.
 */
package app.callback;

import android.view.View;
import android.view.WindowInsets;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        int paddingLeft = 0;
        int paddingRight = 0;
        int paddingTop = insets.getSystemWindowInsetTop();
        int paddingBottom = insets.getSystemWindowInsetBottom();
        v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        return insets;
    }
}
