/*
 * TextWatcher that does its work only in onTextChanged, with the mode choosing the reaction. Mode
 * 0 re-checks the login button. Any other mode copies the text into the model search filter and
 * rebuilds the model list.
 */
package app.callback;

import android.text.Editable;
import android.text.TextWatcher;

import cn.lanvinor.android.MainActivity;

public final class TextChangeWatcher implements TextWatcher {
    public final int mode;
    public final MainActivity activity;

    public TextChangeWatcher(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        switch (this.mode) {
            case 0:
                activity.updateLoginButton();
                return;
            default:
                // A null sequence becomes an empty filter, so the filter text is never null; the
                // list is rebuilt on every change.
                activity.modelFilter.text = text == null ? "" : text.toString();
                activity.rebuildModelList();
                return;
        }
    }
}
