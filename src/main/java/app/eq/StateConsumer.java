/*
 * Continues an EQ edit once the new settings arrive. It checks that the controller is unchanged,
 * then starts the write through ApplyCallable and hands its result to StateUpdateConsumer.
 */
package app.eq;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class StateConsumer implements Consumer {
    public final int expectedRevision;
    public final EqController owner;
    public final DspSettingPair current;
    public StateConsumer(final EqController owner,final int expectedRevision,final DspSettingPair current) {
        this.owner=owner;
        this.expectedRevision = expectedRevision;
        this.current = current;
    }
    @Override
    public void accept(final Object o) {
        // If the revision changed or the controller is no longer editable, nothing is written
        // and the user is asked to reopen EQ.
        if (expectedRevision != owner.requestId || !owner.isEditable()) {
            owner.onChange.accept("节点或服务状态已变化，请重新打开 EQ");
            return;
        }
        // The received JSON becomes the update, applied against the captured DspSettingPair.
        owner.runRequest(false,new ApplyCallable(owner,current,(JSONObject) o), new StateUpdateConsumer(owner,1));
    }
}
