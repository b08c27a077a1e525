/*
 * Click listener for one filter chip that holds a single value. Mode 0 toggles the voice filter,
 * mode 1 the model filter, and any other mode toggles the value in the tag set. Voice and model
 * are single choices: clicking the chosen value clears it to null, and clicking another value
 * replaces it. Tags allow several values at once. After each change the filter chips and the model
 * list are rebuilt so both reflect the new criteria.
 */
package app.callback;

import android.view.View;

import cn.lanvinor.android.MainActivity;

import app.eq.SearchCriteria;

public final class FilterToggleListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final String value;

    public FilterToggleListener(MainActivity activity, String value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        SearchCriteria filter = activity.modelFilter;
        switch (this.mode) {
            case 0:
                // Calling equals on value lets a null current selection count as different; value
                // itself must not be null. For example, clicking "a" while "a" is set clears it,
                // and clicking it while "b" is set selects "a".
                filter.voice = value.equals(filter.voice) ? null : value;
                activity.rebuildFilterChips();
                activity.rebuildModelList();
                return;
            case 1:
                filter.model = value.equals(filter.model) ? null : value;
                activity.rebuildFilterChips();
                activity.rebuildModelList();
                return;
            default:
                // Tags toggle independently: a value already present is removed and a missing one
                // is added.
                if (filter.tags.contains(value)) {
                    filter.tags.remove(value);
                } else {
                    filter.tags.add(value);
                }
                activity.rebuildFilterChips();
                activity.rebuildModelList();
                return;
        }
    }
}
