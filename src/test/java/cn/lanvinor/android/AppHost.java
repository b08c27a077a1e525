package cn.lanvinor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import standin.CloudStandIn;
import standin.ShizukuStandIn;

/**
 * Plays Android's part for the app under Robolectric, and no more: it launches MainActivity as the
 * launcher does, and creates, starts and destroys the services the app starts and stops through
 * Android's own calls; HostPipe gives it Android's pipes. Run on its own it is the app's start (see
 * README): it starts the cloud and Shizuku stand-ins, opens the app and keeps it running for
 * app.run.seconds (default 600).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostPipe.class)
public class AppHost {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** Ends what a previous launch left running, as a new process would, and opens the app. */
    public static MainActivity launch() {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The running service of that class, or null. */
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    /** Lets 20 ms pass on the main looper and runs the services' starts and stops once. */
    @SuppressWarnings("unchecked")
    public static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        for (Intent start; (start = app.getNextStartedService()) != null; ) {
            String name = start.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), start).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, controller);
            }
            controller.withIntent(start).startCommand(0, 1);
        }
        for (Intent stop; (stop = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> controller = services.remove(stop.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        services.values().removeIf(controller -> {
            if (!shadowOf(controller.get()).isStoppedBySelf()) return false;
            controller.destroy();
            return true;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first TextView under root that shows exactly text, or null. */
    public static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The index-th SeekBar under root in layout order, or null. */
    public static SeekBar findSeekBar(View root, int index) {
        java.util.List<SeekBar> bars = new java.util.ArrayList<>();
        collectSeekBars(root, bars);
        return index < bars.size() ? bars.get(index) : null;
    }

    private static void collectSeekBars(View view, java.util.List<SeekBar> bars) {
        if (view instanceof SeekBar) bars.add((SeekBar) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectSeekBars(((ViewGroup) view).getChildAt(i), bars);
        }
    }

    /** Steps until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            step();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    @Test
    public void run() throws Exception {
        CloudStandIn cloud = CloudStandIn.start(Paths.get("stubs/cloud-data.json"), 0);
        System.setProperty("api.base.url", cloud.baseUrl());
        ShizukuStandIn.start(RuntimeEnvironment.getApplication());
        launch();
        System.out.println("App running against " + cloud.baseUrl());
        long end = System.currentTimeMillis() + Long.getLong("app.run.seconds", 600L) * 1000L;
        while (System.currentTimeMillis() < end) {
            step();
            Thread.sleep(20);
        }
        cloud.stop();
    }
}
