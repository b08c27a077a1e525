/*
 * Pairs a DSP parameter name with its Switch found under the given root view, and gives the switch
 * a click listener carrying that name. render reads name and alwaysVisible to decide the switch's
 * visibility, checked state and enabled state.
 */
package app.eq;

import android.view.View;
import android.widget.Switch;

import app.callback.ModelClickListener;

/** 音效开关：参数名与对应的 Switch。 */
public final class EffectToggle {
    public final EffectsPanel owner; public final String name; public final boolean alwaysVisible; public final Switch toggle;
    public EffectToggle(EffectsPanel panel, View root, int switchId, String paramName, boolean alwaysVisible) {
        owner = panel; name = paramName; this.alwaysVisible = alwaysVisible;
        toggle = root.findViewById(switchId);
        toggle.setOnClickListener(new ModelClickListener(this, paramName, 3));
    }
}
