/*
 * Tests the two JSON shapes that EqConfig accepts. A state reply carries input and output sides
 * plus named presets, while a preset reply carries one gain list with an eq_on flag and fills only
 * the input side. Inputs with no data, or with gain or preset lists whose length differs from the
 * band frequencies, must throw IllegalArgumentException.
 */
package cn.lanvinor.android.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.eq.EqSettings;

import org.json.JSONObject;
import org.junit.Test;

/** What the equalizer editor accepts from the node, and what it refuses. */
public class EqConfigTest {
    @Test
    public void stateReplyGivesBothSidesAndPresetReplyOne() throws Exception {
        JSONObject state = new JSONObject("{\"freqs\":[100,1000],\"presets\":{\"bass\":[3]},"
                + "\"config\":{\"input\":{\"enabled\":true,\"gains\":[1,2]},\"output\":{\"enabled\":false,\"gains\":[0,0]}}}");
        EqConfig both = new EqConfig(state, null);
        assertTrue(both.input.enabled);
        assertArrayEquals(new double[]{1, 2}, both.input.gains, 0);
        assertArrayEquals(new double[]{3}, both.presets.get("bass"), 0);
        // A preset reply goes in the second argument; the output side stays null because this
        // shape carries only one side.
        EqConfig single = new EqConfig(null, new JSONObject("{\"freqs\":[100,1000],\"eq_on\":true,\"gains\":[0,-3]}"));
        assertNull(single.output);
        EqSettings input = single.input;
        assertTrue(input.enabled);
        assertEquals(-3, input.gains[1], 0);
    }

    @Test
    public void unusableDataIsRefused() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> new EqConfig(null, null));
        // Two frequencies but one gain: a band-count mismatch is refused.
        assertThrows(IllegalArgumentException.class, () -> new EqConfig(null, new JSONObject("{\"freqs\":[100,1000],\"gains\":[0]}")));
        // One band, but the config has only an input side, and that side has no enabled flag; this
        // must be refused.
        assertThrows(IllegalArgumentException.class, () -> new EqConfig(new JSONObject(
                "{\"freqs\":[100],\"config\":{\"input\":{\"gains\":[0]}}}"), null));
        // A preset with two gains against one band is refused even though the live gains match.
        assertThrows(IllegalArgumentException.class, () -> new EqConfig(null, new JSONObject(
                "{\"freqs\":[100],\"gains\":[0],\"presets\":{\"long\":[1,2]}}")));
    }
}
