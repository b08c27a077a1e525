/*
 * Loads the history page that follows the current one in the owning dialog.
 */
package app.eq;

import android.view.View;

import org.json.JSONArray;

public final class AppendClickListener implements View.OnClickListener {
    public final HistoryDialog owner;
    public final int offset;
    public final JSONArray items;

    public AppendClickListener(final HistoryDialog owner, final int offset, final JSONArray items) {
        this.owner = owner;
        this.offset = offset;
        this.items = items;
    }
    @Override
    public void onClick(View view) {
        // The next offset is the current offset plus the number of items shown, so offset 10 with
        // 5 items loads offset 15.
        owner.loadPage((offset + items.length()));
    }
}
