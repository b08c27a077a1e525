/*
 * One click listener class for many main-activity buttons, with the mode choosing the action. The
 * actions cover page switches, filter resets, the float-window and password toggles, mic gain and
 * pitch presets, pitch steps, login, permission modes, voice start and stop, and cloud allocation.
 * Most modes call a single activity method. Allocation runs on the single-thread executor as
 * MainActions action 9. Stopping voice posts a delayed status refresh. Several modes check the
 * busy or streaming flags first, so a repeated tap cannot start overlapping work.
 */
package app.callback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import cn.lanvinor.android.MainActivity;
import cn.lanvinor.android.R;
import cn.lanvinor.android.audio.VoiceService;
import cn.lanvinor.android.ui.LiveFloatService;

import app.eq.ConfigParser;
import app.eq.ModelInfo;
import app.eq.SearchCriteria;

public final class MainClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        String voice = null;
        switch (this.mode) {
            case 0:
                SearchCriteria searchCriteria = activity.modelFilter;
                // Toggles the private voice filter: if it is already selected the filter is
                // cleared to null, otherwise it is set and replaces any other voice choice.
                if (!"private".equals(searchCriteria.voice)) {
                    voice = "private";
                }
                searchCriteria.voice = voice;
                activity.rebuildFilterChips();
                activity.rebuildModelList();
                return;
            case 1:
                this.activity.showPage("models");
                return;
            case 2:
                this.activity.showPage("connection");
                return;
            case 3:
                this.activity.showPage("account");
                return;
            case 4:
                activity.setFloatWindow(!LiveFloatService.floatWindowOn);
                return;
            case 5:
                // Ignored while busy or streaming. setBusy(true) runs before the hand-off so
                // repeat taps are blocked until the result or error task clears it.
                if (!activity.busy && !activity.streaming) {
                    activity.setBusy(true);
                    activity.allocateButton.setText("分配中…");
                    MainActions action = new MainActions(activity, 9);
                    activity.singleExecutor.execute(action);
                    return;
                }
                return;
            case 6:
                this.activity.showPage("models");
                return;
            case 7:
                if (!activity.busy) {
                    if (ConfigParser.isServiceRunning(activity.loginInfo)) {
                        // Flips the current pass-through flag and asks the cloud to apply it, with
                        // a banner matching the new state; without a running service only a hint
                        // banner is shown.
                        boolean passThrough = !activity.pitchState.passThrough;
                        activity.sendParam("passThrough", passThrough ? "true" : "false", passThrough ? "已开启原声对比（直通原声）" : "已恢复 AI 变声输出");
                        return;
                    }
                    activity.showBanner("请先点击「分配云端」");
                    return;
                }
                return;
            case 8:
                this.activity.selectRunMode("preview");
                return;
            case 9:
                this.activity.selectRunMode("inject");
                return;
            case 10:
                // The view's selected state holds the current visibility, so the new visibility is
                // its inverse.
                activity.setPasswordVisible(!view.isSelected());
                return;
            case 11:
                // Gain presets of 100, 150 and 200, in the same units as micGain.
                this.activity.applyMicGain(100);
                return;
            case 12:
                this.activity.applyMicGain(150);
                return;
            case 13:
                this.activity.applyMicGain(200);
                return;
            case 14:
                this.activity.openConnectionSection(R.id.permission_body);
                return;
            case 15:
                // While streaming, the service is stopped and status is refreshed 200 ms later
                // through action 6, so the refresh comes after the stop request; otherwise voice
                // starts.
                if (activity.streaming) {
                    activity.stopService(new Intent(activity, VoiceService.class));
                    activity.mainHandler.postDelayed(new MainActions(activity, 6), 200L);
                    return;
                }
                activity.startVoice();
                return;
            case 16:
                this.activity.fetchModels(true);
                return;
            case 17:
                this.activity.setPitch(-12);
                return;
            case 18:
                this.activity.setPitch(0);
                return;
            case 19:
                this.activity.setPitch(12);
                return;
            case 20:
                // Steps pitch by one semitone. The current pitch is progress minus 24, so minus 25
                // is one lower and minus 23 is one higher; for example, progress 24 (pitch 0)
                // gives -1 or +1.
                activity.setPitch(activity.pitchSeek.getProgress() - 25);
                return;
            case 21:
                activity.setPitch(activity.pitchSeek.getProgress() - 23);
                return;
            case 22:
                // Resets pitch to the default of the model slot found in the configuration;
                // nothing happens when no slot is found.
                ModelInfo model = ConfigParser.findModelSlot(activity.modelConfig);
                if (model != null) {
                    activity.setPitch(model.defaultTune);
                    return;
                }
                return;
            case 23:
                SearchCriteria filter = activity.modelFilter;
                // Resets the filter the same way releasing the cloud does, and also clears the
                // search box and redraws the sort chips.
                filter.text = "";
                filter.voice = null;
                filter.model = null;
                filter.tags.clear();
                filter.sort = "default";
                activity.modelSearchInput.setText("");
                activity.rebuildFilterChips();
                activity.rebuildSortChips();
                activity.rebuildModelList();
                return;
            case 24:
                this.activity.switchPermMode(0);
                return;
            case 25:
                this.activity.switchPermMode(1);
                return;
            case 26:
                this.activity.login();
                return;
            case 27:
                this.activity.switchPermMode(2);
                return;
            case 28:
                Context context = this.activity;
                // Open Shizuku if installed, otherwise its download page
                Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage("moe.shizuku.privileged.api");
                if (launchIntentForPackage != null) {
                    context.startActivity(launchIntentForPackage);
                    return;
                }
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shizuku.rikka.app/zh-hans/download/")));
                return;
            default:
                // Every mode above 28 requests the permission.
                this.activity.requestShizukuPermission();
                return;
        }
    }
}
