/*
 * Applies a new formant value by building a new JSONObject with every top-level key of modelConfig
 * plus "formant". It then replaces activity.modelConfig with the copy, pushes it to
 * LiveFloatService and refreshes the pitch state.
 */
package app.callback;

import cn.lanvinor.android.MainActivity;
import cn.lanvinor.android.ui.LiveFloatService;

import java.util.Iterator;
import java.util.function.DoubleConsumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies a new formant value to a copy of the model config.
 */
public final class FormantConsumer implements DoubleConsumer {
    public final MainActivity activity;

    public FormantConsumer(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(double norm) {
        MainActivity act = activity;
        JSONObject cfg;
        try {
            // Shallow copy: nested values are shared, but the previous top-level object is not
            // modified.
            cfg = new JSONObject();
            for (Iterator<String> it = act.modelConfig.keys(); it.hasNext(); ) {
                String k = it.next();
                cfg.put(k, act.modelConfig.opt(k));
            }
            // JSONObject.put throws for NaN or infinite values; the catch then returns with
            // modelConfig and the float window unchanged.
            cfg.put("formant", norm);
            act.modelConfig = cfg;
        } catch (JSONException ignored) {
            return;
        }
        LiveFloatService.setInfo(act.loginInfo, cfg);
        act.syncPitchState();
    }
}
