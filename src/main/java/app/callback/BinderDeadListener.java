/*
 * Shizuku's binder-dead listener. It keeps a final MainActivity reference for later use and has no
 * behaviour of its own: the one-second status refresh repaints the Shizuku state.
 */
package app.callback;

import rikka.shizuku.Shizuku;

import cn.lanvinor.android.MainActivity;

public final class BinderDeadListener implements Shizuku.OnBinderDeadListener {
    public final MainActivity activity;

    public BinderDeadListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBinderDead() {
    }
}
