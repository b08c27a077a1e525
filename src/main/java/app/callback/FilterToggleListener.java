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

import java.util.Set;

public final class FilterToggleListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final String value;

    public FilterToggleListener(MainActivity mainActivity, String str, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.value = str;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                SearchCriteria searchCriteria = mainActivity.modelFilter;
                String str = searchCriteria.voice;
                String str2 = this.value;
                // Calling equals on value lets a null current selection count as different; value
                // itself must not be null. For example, clicking "a" while "a" is set clears it,
                // and clicking it while "b" is set selects "a".
                boolean equals = str2.equals(str);
                String str3 = str2;
                if (equals) {
                    str3 = null;
                }
                searchCriteria.voice = str3;
                mainActivity.rebuildFilterChips();
                mainActivity.rebuildModelList();
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                SearchCriteria searchCriteria2 = mainActivity2.modelFilter;
                String str4 = searchCriteria2.model;
                String str5 = this.value;
                boolean equals2 = str5.equals(str4);
                String str6 = str5;
                if (equals2) {
                    str6 = null;
                }
                searchCriteria2.model = str6;
                mainActivity2.rebuildFilterChips();
                mainActivity2.rebuildModelList();
                return;
            default:
                MainActivity mainActivity3 = this.activity;
                SearchCriteria searchCriteria3 = mainActivity3.modelFilter;
                // Tags toggle independently: a value already present is removed and a missing one
                // is added.
                boolean contains = searchCriteria3.tags.contains(this.value);
                Set set = searchCriteria3.tags;
                String str7 = this.value;
                if (contains) {
                    set.remove(str7);
                } else {
                    set.add(str7);
                }
                mainActivity3.rebuildFilterChips();
                mainActivity3.rebuildModelList();
                return;
        }
    }
}
