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

    public MainClickListener(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        String str = null;
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                SearchCriteria searchCriteria = mainActivity.modelFilter;
                // Toggles the private voice filter: if it is already selected the filter is
                // cleared to null, otherwise it is set and replaces any other voice choice.
                if (!"private".equals(searchCriteria.voice)) {
                    str = "private";
                }
                searchCriteria.voice = str;
                mainActivity.rebuildFilterChips();
                mainActivity.rebuildModelList();
                return;
            case 1:
                int[] iArr = MainActivity.coverResIds;
                this.activity.showPage("models");
                return;
            case 2:
                int[] iArr2 = MainActivity.coverResIds;
                this.activity.showPage("connection");
                return;
            case 3:
                int[] iArr3 = MainActivity.coverResIds;
                this.activity.showPage("account");
                return;
            case 4:
                MainActivity mainActivity2 = this.activity;
                int[] iArr4 = MainActivity.coverResIds;
                mainActivity2.getClass();
                mainActivity2.setFloatWindow(!LiveFloatService.floatWindowOn);
                return;
            case 5:
                MainActivity mainActivity3 = this.activity;
                // Ignored while busy or streaming. setBusy(true) runs before the hand-off so
                // repeat taps are blocked until the result or error task clears it.
                if (!mainActivity3.busy && !mainActivity3.streaming) {
                    mainActivity3.setBusy(true);
                    mainActivity3.allocateButton.setText("分配中…");
                    MainActions action = new MainActions(mainActivity3, 9);
                    mainActivity3.singleExecutor.execute(action);
                    return;
                }
                return;
            case 6:
                int[] iArr5 = MainActivity.coverResIds;
                this.activity.showPage("models");
                return;
            case 7:
                MainActivity mainActivity4 = this.activity;
                if (!mainActivity4.busy) {
                    if (ConfigParser.isServiceRunning(mainActivity4.loginInfo)) {
                        // Flips the current pass-through flag and asks the cloud to apply it, with
                        // a banner matching the new state; without a running service only a hint
                        // banner is shown.
                        boolean z = !mainActivity4.pitchState.passThrough;
                        mainActivity4.sendParam("passThrough", z ? "true" : "false", z ? "已开启原声对比（直通原声）" : "已恢复 AI 变声输出");
                        return;
                    }
                    mainActivity4.showBanner("请先点击「分配云端」");
                    return;
                }
                return;
            case 8:
                int[] iArr6 = MainActivity.coverResIds;
                this.activity.selectRunMode("preview");
                return;
            case 9:
                int[] iArr7 = MainActivity.coverResIds;
                this.activity.selectRunMode("inject");
                return;
            case 10:
                int[] iArr8 = MainActivity.coverResIds;
                MainActivity mainActivity5 = this.activity;
                mainActivity5.getClass();
                // The view's selected state holds the current visibility, so the new visibility is
                // its inverse.
                mainActivity5.setPasswordVisible(!view.isSelected());
                return;
            case 11:
                int[] iArr9 = MainActivity.coverResIds;
                // Gain presets of 100, 150 and 200, in the same units as micGain.
                this.activity.applyMicGain(100);
                return;
            case 12:
                int[] iArr10 = MainActivity.coverResIds;
                this.activity.applyMicGain(150);
                return;
            case 13:
                int[] iArr11 = MainActivity.coverResIds;
                this.activity.applyMicGain(200);
                return;
            case 14:
                int[] iArr12 = MainActivity.coverResIds;
                this.activity.openConnectionSection(R.id.permission_body);
                return;
            case 15:
                MainActivity mainActivity6 = this.activity;
                // While streaming, the service is stopped and status is refreshed 200 ms later
                // through action 6, so the refresh comes after the stop request; otherwise voice
                // starts.
                if (mainActivity6.streaming) {
                    mainActivity6.stopService(new Intent(mainActivity6, VoiceService.class));
                    mainActivity6.mainHandler.postDelayed(new MainActions(mainActivity6, 6), 200L);
                    return;
                }
                mainActivity6.startVoice();
                return;
            case 16:
                int[] iArr13 = MainActivity.coverResIds;
                this.activity.fetchModels(true);
                return;
            case 17:
                int[] iArr14 = MainActivity.coverResIds;
                this.activity.setPitch(-12);
                return;
            case 18:
                int[] iArr15 = MainActivity.coverResIds;
                this.activity.setPitch(0);
                return;
            case 19:
                int[] iArr16 = MainActivity.coverResIds;
                this.activity.setPitch(12);
                return;
            case 20:
                MainActivity mainActivity7 = this.activity;
                // Steps pitch by one semitone. The current pitch is progress minus 24, so minus 25
                // is one lower and minus 23 is one higher; for example, progress 24 (pitch 0)
                // gives -1 or +1.
                mainActivity7.setPitch(mainActivity7.pitchSeek.getProgress() - 25);
                return;
            case 21:
                MainActivity mainActivity8 = this.activity;
                mainActivity8.setPitch(mainActivity8.pitchSeek.getProgress() - 23);
                return;
            case 22:
                MainActivity mainActivity9 = this.activity;
                // Resets pitch to the default of the model slot found in the configuration;
                // nothing happens when no slot is found.
                ModelInfo findModelSlot = ConfigParser.findModelSlot(mainActivity9.modelConfig);
                if (findModelSlot != null) {
                    mainActivity9.setPitch(findModelSlot.defaultTune);
                    return;
                }
                return;
            case 23:
                MainActivity mainActivity10 = this.activity;
                SearchCriteria searchCriteria2 = mainActivity10.modelFilter;
                // Resets the filter the same way releasing the cloud does, and also clears the
                // search box and redraws the sort chips.
                searchCriteria2.text = "";
                searchCriteria2.voice = null;
                searchCriteria2.model = null;
                searchCriteria2.tags.clear();
                searchCriteria2.sort = "default";
                mainActivity10.modelSearchInput.setText("");
                mainActivity10.rebuildFilterChips();
                mainActivity10.rebuildSortChips();
                mainActivity10.rebuildModelList();
                return;
            case 24:
                int[] iArr17 = MainActivity.coverResIds;
                this.activity.switchPermMode(0);
                return;
            case 25:
                int[] iArr18 = MainActivity.coverResIds;
                this.activity.switchPermMode(1);
                return;
            case 26:
                int[] iArr19 = MainActivity.coverResIds;
                this.activity.login();
                return;
            case 27:
                int[] iArr20 = MainActivity.coverResIds;
                this.activity.switchPermMode(2);
                return;
            case 28:
                int[] iArr21 = MainActivity.coverResIds;
                Context context = this.activity;
                // Open Shizuku if installed, otherwise its download page
                Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage("moe.shizuku.privileged.api");
                if (launchIntentForPackage != null) {
                    context.startActivity(launchIntentForPackage);
                    return;
                }
                context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://shizuku.rikka.app/zh-hans/download/")));
                return;
            default:
                int[] iArr22 = MainActivity.coverResIds;
                // Every mode above 28 requests the permission.
                this.activity.requestShizukuPermission();
                return;
        }
    }
}
