/*
 * Lets the keyboard Done action submit the login form, under the same enabled-button precondition
 * as tapping the button.
 */
package app.callback;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import cn.lanvinor.android.MainActivity;

/**
 * IME action listener: Done triggers login when the login button is enabled.
 */
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;

    public EditorActionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent ev) {
        if (actionId == EditorInfo.IME_ACTION_DONE && activity.loginButton.isEnabled()) {
            activity.login();
            // Returning true consumes Done. Other actions, or a disabled button, return false so
            // default handling continues.
            return true;
        }
        return false;
    }
}
