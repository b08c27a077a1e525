/*
 * One click handler for the account card panel and the effects panel, with kind choosing the
 * action. Kind 0 opens the card-activation dialog with a code input, kinds 1 and 2 open the card
 * or order history via activate, and any other kind toggles the effects panel's expanded state.
 * The target is cast to the panel type that kind implies, so a mismatched pair fails with a
 * ClassCastException.
 */
package app.eq;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import cn.lanvinor.android.R;
import cn.lanvinor.android.bridge.AudioPrivacyCompat;

import app.callback.ClickAction;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionClickListener(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0 -> {
                final AccountCardPanel panel = (AccountCardPanel) target;
                // Nothing opens while activation is running, when there is no code, or while
                // another panel dialog is showing; panel.dialog is the single-dialog lock.
                if (panel.activating || panel.code == null) return;
                if (panel.dialog!= null) return;
                final Activity context = panel.activity;
                final View content = context.getLayoutInflater().inflate(R.layout.account_actions, null);
                final EditText codeInput = content.findViewById(R.id.account_card_code);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) AudioPrivacyCompat.disableContentCapture(codeInput);
                final AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.card_activate)
                        .setMessage(context.getString(R.string.card_confirm_note, panel.code))
                        .setView(content)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.card_confirm, null)
                        .create();
                codeInput.requestFocus();
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                // The lock is taken before show, and DialogDismissListener releases it only for
                // this same dialog.
                panel.dialog = alertDialog;
                alertDialog.setOnDismissListener(new DialogDismissListener(panel,alertDialog));
                alertDialog.show();
                // getButton returns a button only after show; replacing the positive listener here
                // keeps the dialog from closing on its own, so ClickAction decides when it
                // dismisses.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(new ClickAction(panel, codeInput, alertDialog, 1));
            }
            // Kind 1 shows card history and kind 2 shows order history, matching the flag activate
            // passes to HistoryDialog.
            case 1 -> ((AccountCardPanel)target).activate(true);
            case 2 -> ((AccountCardPanel)target).activate(false);
            default -> {
                final EffectsPanel effectsPanel = (EffectsPanel) target;
                effectsPanel.expanded = !effectsPanel.expanded;
                effectsPanel.updateExpandLabel();
            }
        }
    }
}
