/*
 * Runs one of eleven activity actions chosen by mode. These are opening system settings screens,
 * confirming release of the cloud service, logging out, showing licence and agreement dialogs,
 * opening permission sections or pages, and clearing the model category filter. The busy,
 * streaming and isServiceRunning checks enforce an order: stop streaming, then release the
 * service, then log out.
 */
package app.callback;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import app.eq.ConfigParser;
import cn.lanvinor.android.MainActivity;
import cn.lanvinor.android.R;

/**
 * Small category of click actions.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public ActionClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) { switch (mode) {
        case 0:
            // startActivity throws when no settings screen resolves; the catch shows a
            // manual-navigation banner.
            try {
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
            } catch (Exception e) {
                activity.showBanner("无法打开开发者选项，请在手机设置中手动进入");
            }
            break;
        case 1:
            try {
                PowerManager pm = activity.getSystemService(PowerManager.class);
                // Already exempt: the banner is shown and break leaves the switch from inside the
                // try.
                if (pm != null && pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                    activity.showBanner("已加入电池优化白名单");
                    break;
                }
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(i);
            } catch (Exception e) {
                // Falls back to the general battery-optimization list; if that also fails, the
                // banner explains the manual path.
                try {
                    activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                } catch (Exception e2) {
                    activity.showBanner("请在手机设置 → 应用管理中将电池优化设为「不限制」");
                }
            }
            break;
        case 2:
            // Release is only offered while idle and the cloud service is running.
            if (activity.busy || activity.streaming) break;
            if (!ConfigParser.isServiceRunning(activity.loginInfo)) break;
            // The dialog only confirms; the release itself runs in ReleaseClickListener mode 0.
            new AlertDialog.Builder(activity)
                    .setTitle("释放云端服务")
                    .setMessage("释放后将停止节点占用与按需计费，下次变声需重新分配。确定释放？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定释放", new ReleaseClickListener(activity, 0))
                    .show();
            break;
        case 3:
            // Logout: only while idle and after the cloud service has been released.
            if (activity.busy || activity.streaming) {
                activity.showBanner("请先停止变声再退出登录");
                break;
            }
            if (ConfigParser.isServiceRunning(activity.loginInfo)) {
                activity.showBanner("请先释放云端服务，再退出登录");
                break;
            }
            // Logout is also refused while the account panel is activating a card.
            if (activity.accountPanel.activating) {
                activity.showBanner(activity.getString(R.string.card_activating));
                break;
            }
            // busy is set before MainActions mode 10 is queued on singleExecutor, so busy-guarded
            // actions are refused until it is cleared.
            activity.accountPanel.reset();
            activity.setBusy(true);
            activity.singleExecutor.execute(new MainActions(activity, 10));
            break;
        case 4:
            activity.showInfoDialog("开源许可",
                    "【MicMask 原版开源项目】\n"
                    + "Taocrypt / MicMask · GNU GPL v3\n"
                    + "本客户端的虚拟麦克风和悬浮窗功能参考了 MicMask。迷音Ai 为独立客户端。\n"
                    + "项目源码 https://github.com/Taocrypt/MicMask\n"
                    + "开源许可 https://github.com/Taocrypt/MicMask/blob/main/LICENSE\n\n"
                    + "【Concentus / Opus】\n"
                    + "BSD 3-Clause License — Pure Java Opus codec used for 48 kHz voice framing and packet-loss concealment.\n\n"
                    + "【Shizuku API 13.1.5】\n"
                    + "MIT License — RikkaApps Shizuku API / Provider / AIDL / Shared libraries used for privileged audio routing bridge.\n\n"
                    + "【AndroidX Annotation 1.3.0】\n"
                    + "Apache License 2.0 — Copyright The Android Open Source Project.");
            break;
        case 5:
            activity.showInfoDialog("用户许可协议",
                    "1. 开启变声后，麦克风采集的语音数据将编码发送至您账号在管理平台（203.0.113.1）分配的专属云端节点进行实时 AI 变声处理。\n\n"
                    + "2. 云端服务按平台套餐或按需余额计费，停止变声不会自动释放云端节点；结束使用后请及时在「我的」页面手动释放云端服务。\n\n"
                    + "3. 「传给其他 App」功能依赖用户主动授权的 Shizuku 通道注册虚拟麦克风，请合法合规使用，不得用于欺诈、骚扰或违法用途。\n\n"
                    + "4. 本应用为纯原生 Android 客户端，不保存您的通话录音内容；账号密码仅用于登录换取令牌，虚拟麦克风通道在停止变声后自动卸载并恢复系统状态。");
            break;
        case 6:
            // Modes 6 and 7 open a permission section by the resource id of its body view.
            activity.openConnectionSection(R.id.tone_body);
            break;
        case 7:
            activity.openConnectionSection(R.id.route_body);
            break;
        case 8:
            activity.showPage("models");
            break;
        case 9:
            activity.showPage("studio");
            break;
        default:
            // Clears the gender filter, then rebuilds the filter chips before the list so both show the
            // cleared filter.
            activity.modelFilter.voice = null;
            activity.rebuildFilterChips();
            activity.rebuildModelList();
            break;
    }}
}
