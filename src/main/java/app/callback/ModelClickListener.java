/*
 * Handles clicks for the model library and effect toggles, with mode deciding how first and second
 * are cast. Mode 0 shows or hides a filter panel and swaps its button label. Mode 1 sets the sort
 * key. Mode 2 switches to or reloads a model in the background. Any other mode forwards an effect
 * switch state to EqController.
 */
package app.callback;

import android.view.View;
import android.widget.TextView;

import app.eq.ConfigParser;
import app.eq.ModelInfo;
import cn.lanvinor.android.MainActivity;
import cn.lanvinor.android.R;
import app.eq.EffectToggle;
import app.eq.EqController;

/**
 * Click listener shared by the model library and effect controls.
 */
public final class ModelClickListener implements View.OnClickListener {
    public final int mode;
    public final Object first;
    public final Object second;

    public ModelClickListener(Object first, Object second, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onClick(View v) { switch (mode) {
        case 0:
            View panel = (View) first;
            TextView filterBtn = (TextView) second;
            // True when the panel is hidden, so each click flips between VISIBLE and GONE.
            boolean shown = panel.getVisibility() != View.VISIBLE;
            panel.setVisibility(shown ? View.VISIBLE : View.GONE);
            filterBtn.setText(shown ? R.string.library_collapse : R.string.library_filter);
            break;
        case 1:
            MainActivity activity = (MainActivity) first;
            // second is a String array and only its first element is used as the sort key.
            activity.modelFilter.sort = ((String[]) second)[0];
            activity.rebuildSortChips();
            activity.rebuildModelList();
            break;
        case 2:
            activity = (MainActivity) first;
            if (activity.busy) break;
            ModelInfo current = ConfigParser.findModelSlot(activity.modelConfig);
            ModelInfo model = (ModelInfo) second;
            // The current model comes from modelConfig and is matched by id, not by object
            // identity.
            boolean isCurrentModel = current != null && current.slotIndex == model.slotIndex;
            // Reselecting the active model while streaming only shows a banner; when not
            // streaming, the same model is reloaded.
            if (isCurrentModel && activity.streaming) {
                activity.showBanner("当前正在使用「" + model.name + "」");
                break;
            }
            // busy is set before BackgroundTask is queued, so the check above drops further clicks
            // until it is cleared.
            activity.setBusy(true);
            String action = (isCurrentModel ? "正在重新加载「" : "正在切换为「");
            activity.showBanner(action + model.name + "」…");
            Runnable r = new BackgroundTask(activity, model, 0);
            activity.singleExecutor.execute(r);
            break;
        default:
            EffectToggle toggle = (EffectToggle) first;
            EqController controller = toggle.owner.controller;
            // Reads the checked state from the toggle's switch; second names the
            // parameter to set.
            Boolean isChecked = toggle.toggle.isChecked();
            controller.setParam((String) second, isChecked);
            break;
    }}
}
