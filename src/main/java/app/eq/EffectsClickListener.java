/*
 * Routes clicks from the panel buttons by action code. EffectsPanel wires 0 to the natural button,
 * which sets thickness 40, 1 to refresh, and 2 to the EQ tune button. Any value other than 0 or 1
 * takes the default branch.
 */
package app.eq;

import android.view.View;

public final class EffectsClickListener implements View.OnClickListener {
    public final int action; public final EqController controller;
    public EffectsClickListener(EqController controller, int action) { this.action = action; this.controller = controller; }
    @Override public final void onClick(View view) {
        switch (action) {
        case 0:
                    controller.setThickness(40);
                    break;
        case 1:
                    controller.refresh();
                    break;
        default:
                    // requestId is read at click time and handed to the dialog handler.
                    controller.runRequest(true, new TaskCallable(controller, 1), new CloudEqualizerDialog(controller, controller.requestId));
        }
    }
}
