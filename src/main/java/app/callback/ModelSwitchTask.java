/*
 * Finishes a login by clearing the busy state and passing user and model JSON to onLoggedIn. Kind
 * 0 does only that, while any other kind first clears the password field and restores the login
 * button text.
 */
package app.callback;

import cn.lanvinor.android.MainActivity;
import cn.lanvinor.android.R;

import org.json.JSONObject;

public final class ModelSwitchTask implements Runnable {

    public final MainActivity activity;
    public final JSONObject userInfo;
    public final JSONObject modelInfo;
    public final int kind;

    public ModelSwitchTask(MainActivity activity, JSONObject userInfo, JSONObject modelInfo, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.userInfo = userInfo;
        this.modelInfo = modelInfo;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                JSONObject modelData = this.modelInfo;
                JSONObject userData = this.userInfo;
                MainActivity mainActivity = this.activity;
                mainActivity.setBusy(false);
                mainActivity.onLoggedIn(userData, modelData);
                return;
            }
            default: {
                JSONObject modelData = this.modelInfo;
                JSONObject userData = this.userInfo;
                MainActivity mainActivity = this.activity;
                // UiTask kind 0 uses this branch after a credential login, so the typed password
                // is cleared and the button restored before onLoggedIn runs.
                mainActivity.inputPassword.setText("");
                mainActivity.loginButton.setText(R.string.mi_login);
                mainActivity.setBusy(false);
                mainActivity.onLoggedIn(userData, modelData);
            }
        }
    }
}
