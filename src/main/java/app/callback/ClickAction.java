/*
 * Click listener with two jobs chosen by mode. Mode 0 toggles a collapsible section, rotating an
 * arrow view and marking another view selected. Any other mode validates a card code typed into an
 * EditText, closes its dialog and queues activation on the AccountCardPanel's executor.
 */
package app.callback;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import cn.lanvinor.android.R;

import app.eq.AccountCardPanel;
import app.eq.TimeFormat;

public final class ClickAction implements View.OnClickListener {
    public final Object target;
    public final View view;
    public final KeyEvent.Callback callback;
    public final int mode;

    public ClickAction(Object target, View view, KeyEvent.Callback callback, int mode) {
        this.mode = mode;
        this.target = target;
        this.view = view;
        this.callback = callback;
    }

    @Override
    public final void onClick(View clicked) {
        switch (this.mode) {
            case 0: {
                View sectionView = (View) this.target;
                // A click hides a visible section and shows any other, with the arrow turned 180°
                // and the callback view selected while expanded.
                boolean isVisible = sectionView.getVisibility() != View.VISIBLE;
                sectionView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                this.view.setRotation(isVisible ? 180.0f : 0.0f);

                ((View) this.callback).setSelected(isVisible);
                break;
            }
            default: {
                AccountCardPanel cardPanel = (AccountCardPanel) this.target;
                EditText inputEdit = (EditText) this.view;

                String cardUuid = TimeFormat.normalizeUuid(inputEdit.getText().toString());

                // An empty result from normalizeUuid counts as a malformed code; the field shows
                // an error and keeps focus.
                if (cardUuid.isEmpty()) {
                    inputEdit.setError(cardPanel.activity.getString(R.string.card_check_format));
                    inputEdit.requestFocus();
                } else {
                    // The field is cleared and the dialog dismissed before the panel state is
                    // checked. If activation is already running, or code is null, the entered card
                    // is not submitted.
                    inputEdit.setText("");
                    ((AlertDialog) this.callback).dismiss();
                    if (!cardPanel.activating && cardPanel.code != null) {
                        cardPanel.setActivating(true);
                        // The activation runs as BackgroundTask mode 4 with the normalized code on
                        // the panel's executor, after setActivating(true) has blocked repeat
                        // submissions.
                        BackgroundTask task = new BackgroundTask(cardPanel, cardUuid, 4);
                        cardPanel.executor.execute(task);
                    }
                }
            }
        }
    }
}
