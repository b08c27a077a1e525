/*
 * Pages the history dialog. Action 0 loads the page at the stored offset, and any other action
 * steps back five entries, clamped to zero.
 */
package app.eq;

import android.view.View;

public final class HistoryPageClickListener implements View.OnClickListener{
    public final int action;
    public final HistoryDialog dialog;
    public final int index;
    public HistoryPageClickListener(final HistoryDialog dialog, final int index,final int action) {
        this.action=action;
        this.dialog = dialog;
        this.index = index;
    }
    @Override
    public void onClick(View view) {
        switch (action){
            case 0->dialog.loadPage(index);
            default -> {
                // Going back from offset 3 loads offset 0 rather than a negative offset.
                dialog.loadPage(Math.max(0, index - 5));
            }
        }
    }
}
