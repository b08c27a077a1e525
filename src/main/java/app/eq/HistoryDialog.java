/*
 * Builds and pages the card or order history dialog for an AccountCardPanel. The constructor
 * builds the scrolling vertical layout and the dialog with refresh, next and close buttons but
 * does not show it. The caller shows it, stores its neutral and negative buttons, and then calls
 * loadPage, which shows a loading line and hands the fetch to the panel's executor. The paging
 * listeners call loadPage again with new offsets.
 */
package app.eq;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lanvinor.android.R;

import app.callback.PermissionAndFetchTask;

public final class HistoryDialog {
    public final AccountCardPanel panel;
    public final LinearLayout content;
    public final ScrollView scroll;
    public final AlertDialog dialog;
    public final boolean cardMode;
    public Button neutralButton;
    public Button negativeButton;

    public HistoryDialog(final AccountCardPanel panel, final boolean cardMode) {
        this.panel = panel;
        this.scroll = new ScrollView(panel.activity);
        this.content = new LinearLayout(panel.activity);
        this.cardMode = cardMode;
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(8), dp(20), dp(4));
        scroll.addView(content);
        // The title follows cardMode, and buttons get null listeners here; their real handlers are
        // attached once the buttons exist.
        dialog = new AlertDialog.Builder(panel.activity)
                .setTitle(cardMode ? R.string.cards_title : R.string.orders_title)
                .setView(scroll)
                .setNeutralButton(R.string.history_refresh, null)
                .setNegativeButton(R.string.history_next, null)
                .setPositiveButton(R.string.history_close, null)
                .create();
    }

    /**
     * Converts dp to pixels with the activity's density, rounded; 20 dp at density 2.75 gives 55
     * px.
     */
    public int dp(final int value) {
        return Math.round(value * panel.activity.getResources().getDisplayMetrics().density);
    }

    /**
     * neutralButton and negativeButton must already be set, or this throws a NullPointerException.
     */
    public void loadPage(final int offset) {
        // While a page loads, refresh is disabled, next is hidden and old rows are replaced by a
        // loading line.
        neutralButton.setEnabled(false);
        negativeButton.setVisibility(View.GONE);
        content.removeAllViews();
        content.addView(createText(14, R.color.text_soft, panel.activity.getString(R.string.history_loading)));
        scroll.scrollTo(0, 0);
        // The fetch runs on the panel's executor with the requested offset; the task is given this
        // dialog for the page it loads.
        panel.executor.execute(new PermissionAndFetchTask(this, offset, 2));
    }

    public TextView createText(final int size, final int color, final String value) {
        final TextView textView = new TextView(panel.activity);
        textView.setText(value);
        textView.setTextSize(size);
        textView.setTextColor(panel.activity.getColor(color));
        return textView;
    }

}
