/*
 * Dialog click handler that hands the view's equalizer profiles to a consumer as JSON. With no
 * output profile it passes the input profile's JSON alone; otherwise it passes an object with
 * "input" and "output" keys. A JSONException shows a long toast, and the callback is not called.
 */
package app.eq;

import android.content.DialogInterface;
import android.widget.Toast;

import cn.lanvinor.android.R;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExportClickListener implements DialogInterface.OnClickListener {
    public final EqualizerView owner;
    public final Consumer callback;

    public ExportClickListener(EqualizerView owner, StateConsumer callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            EqSettings input = owner.state.input;
            EqSettings output = owner.state.output;
            callback.accept(output == null ? EqSettings.toJson(input)
                    : new JSONObject().put("input", EqSettings.toJson(input)).put("output", EqSettings.toJson(output)));
        } catch (JSONException ignored) {
            Toast.makeText(owner.activity, R.string.cloud_eq_invalid, Toast.LENGTH_LONG).show();
        }
    }
}
