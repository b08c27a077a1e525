/*
 * Wires the account card area of an activity: a status text and three buttons for card activation,
 * activated cards and orders. Each button gets an ActionClickListener; activation opens an input
 * dialog, and the other two open a HistoryDialog through activate. The dialog field is a lock
 * shared with those listeners and DialogDismissListener, so at most one panel dialog is open at a
 * time. The code and activating fields gate every action, and setActivating updates the buttons
 * and status to match them.
 */
package app.eq;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import cn.lanvinor.android.R;

import app.voice.SessionApiClient;
import app.callback.ResultConsumer;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class AccountCardPanel {
    /**
     * The open panel dialog, or null; set before showing and cleared on dismiss or reset.
     */
    public AlertDialog dialog;
    public final TextView statusText;
    public final View activateButton;
    public final View ordersButton;
    public final View cardsButton;
    public final Activity activity;
    public final Executor executor;
    public final Consumer onError;
    public final Consumer onSuccess;
    public final SessionApiClient client;
    public boolean activating;
    /**
     * Required for every action; while it is null, the buttons are disabled and the click handlers
     * return early.
     */
    public String code;

    public AccountCardPanel(final Activity activity,
                     final SessionApiClient client,
                     final Executor executor,
                     final ResultConsumer onSuccess,
                     final ResultConsumer onError) {
        this.activity = activity;
        this.client = client;
        this.executor = executor;
        this.onSuccess = onSuccess;
        this.onError = onError;
        this.statusText = activity.findViewById(R.id.account_activate_status);
        this.activateButton = activity.findViewById(R.id.btn_activate_card);
        this.cardsButton = activity.findViewById(R.id.btn_activated_cards);
        this.ordersButton = activity.findViewById(R.id.btn_my_orders);
        // Kind numbers map to ActionClickListener cases: 0 activation, 1 cards, 2 orders.
        activateButton.setOnClickListener(new ActionClickListener(this,0));
        cardsButton.setOnClickListener(new ActionClickListener(this,1));
        ordersButton.setOnClickListener(new ActionClickListener(this,2));
    }
    public void activate(final boolean cards) {
        // Same gate as the activation dialog: busy, no code, or a dialog already open.
        if (dialog != null || activating || code == null) return;
        final HistoryDialog history = new HistoryDialog(this, cards);
        final AlertDialog newDialog = history.dialog;
        dialog = newDialog;
        newDialog.setOnDismissListener(new DialogDismissListener(this,newDialog));
        newDialog.show();
        // The buttons only exist after show, and loadPage needs them, so this order must stay.
        history.neutralButton = newDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        history.negativeButton = newDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        history.loadPage(0);
    }
    /**
     * Clears the code, closes any open dialog and leaves the panel idle, which also disables the
     * buttons.
     */
    public void reset() {
        code = null;
        if (dialog != null) dialog.dismiss();
        dialog = null;
        setActivating(false);
    }
    public void setActivating(final boolean activating) {
        this.activating = activating;
        // Buttons are usable only when no activation is running and a code is present.
        final boolean usable = !activating && code != null;
        activateButton.setEnabled(usable);
        statusText.setText(activating
                ? R.string.card_activating
                : R.string.card_enter);
        cardsButton.setEnabled(usable);
        ordersButton.setEnabled(usable);
    }
}
