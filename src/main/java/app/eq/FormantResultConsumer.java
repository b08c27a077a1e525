/*
 * Applies a formant result for one request to the effects controller. Results from stale requests
 * are dropped, and the user is told when the slot the cloud reports differs from the one asked
 * for.
 */
package app.eq;

import java.util.function.Consumer;

public final class FormantResultConsumer implements Consumer {
    public final int requestId;
    public final EqController owner;
    public final int targetSlot;
    public FormantResultConsumer(final EqController owner, final int requestId, final int targetSlot) {
        this.owner=owner;
        this.requestId = requestId;
        this.targetSlot = targetSlot;
    }
    @Override
    public void accept(final Object o) {
        FormantState state=(FormantState) o;
        // Only the result whose id still matches the controller's current slot counter is
        // shown.
        if (requestId != owner.slot) return;
        owner.onGain.accept(state.formant);
        // For example, a target slot 50 and a returned formant of 0.4 (slot 48) trigger the
        // notice.
        if (state.toSlot()!= targetSlot) {
            owner.onChange.accept("已显示云端实际的声音粗细");
        }
    }
}
