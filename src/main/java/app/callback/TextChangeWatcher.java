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

    public TextChangeWatcher(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    private final void handleEditable(Editable editable) {}

    private final void resetEditable(Editable editable) {}

    private final void handleSequence(CharSequence charSequence, int i, int i2, int i3) {}

    private final void resetSequence(CharSequence charSequence, int i, int i2, int i3) {}

    @Override
    public final void afterTextChanged(Editable editable) {
        int i = this.mode;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        int i4 = this.mode;
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                int[] iArr = MainActivity.coverResIds;
                mainActivity.updateLoginButton();
                return;
            default:
                // A null sequence becomes an empty filter, so the filter text is never null; the
                // list is rebuilt on every change.
                mainActivity.modelFilter.text = charSequence == null ? "" : charSequence.toString();
                mainActivity.rebuildModelList();
                return;
        }
    }
}
