/*
 * Receives effect results on the controller. Kind 0 stores a full DspConfig and bumps the version.
 * Any other kind merges a returned EQ config into the current state, or tells the user when the
 * reply has no EQ fields.
 */
package app.eq;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class StateUpdateConsumer implements Consumer {
    public final int kind;
    public final EqController owner;
    public StateUpdateConsumer(final EqController owner, final int kind) {
        this.kind=kind;
        this.owner = owner;
    }

    @Override
    public void accept(final Object o) {
        switch (kind){
            case 0->{
                owner.effectState = (DspConfig) o;
                owner.bumpVersion();
            }
            default -> {
                final JSONObject config=(JSONObject) o;
                // A config counts as EQ state only if it has eq_on, enabled or preset; null or any
                // other object triggers the refresh notice.
                if (config != null && (config.has("eq_on") || config.has("enabled") || config.has("preset"))) owner.effectState = ConfigParser.parseDsp(config, owner.effectState);
                else
                    owner.onChange.accept("云端未返回 EQ 状态，请刷新确认");
            }
        }
    }
}
