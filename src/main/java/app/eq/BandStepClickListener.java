/*
 * Pages the history dialog. Action 0 loads the page at the stored offset, and any other action
 * steps back five entries, clamped to zero.
 */
package app.eq;

import android.view.View;

public final class BandStepClickListener implements View.OnClickListener{
    public final int action;
    public final HistoryDialog band;
    public final int index;
    public BandStepClickListener(final HistoryDialog band, final int index,final int action) {
        this.action=action;
        this.band = band;
        this.index = index;
    }
    @Override
    public void onClick(View view) {
        switch (action){
            case 0->band.loadPage(index);
            default -> {
                // Going back from offset 3 loads offset 0 rather than a negative offset.
                band.loadPage(Math.max(0, index - 5));
            }
        }
    }
}
