/*
 * Releases the account panel's single-dialog lock when the dialog it was created for is dismissed.
 */
package app.eq;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final AccountCardPanel panel;
    public final AlertDialog dialog;

    public DialogDismissListener(final AccountCardPanel panel, final AlertDialog dialog) {
        this.panel = panel;
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The identity check keeps a late dismissal of an old dialog from clearing the lock that a
        // newer dialog holds.
        if (panel.dialog == dialog) panel.dialog = null;
    }
}
