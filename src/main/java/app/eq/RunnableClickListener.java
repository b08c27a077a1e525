/*
 * Adapts a Runnable to a click listener. Every action code runs the callback exactly once per
 * click, so the code changes nothing about the outcome. EffectsPanel.addChip uses action 0 for
 * every chip.
 */
package app.eq;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int action; public final Runnable callback;
    public RunnableClickListener(Runnable callback, int action) { this.action = action; this.callback = callback; }
    @Override public final void onClick(View view) {
        switch (action) {
        case 0:
                    callback.run();
                    break;
        case 1:
                    callback.run();
                    break;
        case 2: {
                    callback.run();
                    break;
        }
        case 3: {
                    callback.run();
                    break;
        }
        default: {
                    callback.run();
        }
        }
    }
}
