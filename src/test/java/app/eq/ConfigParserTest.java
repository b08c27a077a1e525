/*
 * Checks ConfigParser's parsing of model names, the selected slot, the packet loss figure and
 * error text shown to the user.
 */
package app.eq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the model list, the voice pick and the connection figures rest on. */
public class ConfigParserTest {
    /**
     * Each name gets a slotIndex equal to its position, and modelSlotIndex holds the selection.
     */
    private static JSONObject info(long selected, String... names) throws Exception {
        JSONArray slots = new JSONArray();
        for (int i = 0; i < names.length; i++) slots.put(new JSONObject().put("slotIndex", i).put("name", names[i]));
        return new JSONObject().put("modelSlots", slots).put("modelSlotIndex", selected);
    }

    @Test
    public void modelNamesSplitIntoSpeakerVoiceModelAndTagsAndShortNamesArePrivate() throws Exception {
        @SuppressWarnings("unchecked")
        List<ModelInfo> models = ConfigParser.parseModelSlots(info(-1, "spk-soft-v2-f-calm", "只有名字", " "));
        // The blank name is dropped, leaving two models; a name with no dashes is marked private.
        assertEquals(2, models.size());
        ModelInfo full = models.get(0);
        assertEquals("soft", full.gender);
        assertEquals("v2", full.generation);
        assertEquals(List.of("f", "calm"), new ArrayList<>(full.tags));
        assertTrue(models.get(1).isPrivate);
    }

    @Test
    public void theSelectedSlotIsReadModuloAThousand() throws Exception {
        // 1766000000001 modulo 1000 is 1, which selects slot 1; ...007 gives 7, for which no slot
        // exists, and -1 selects nothing.
        assertEquals(1, ConfigParser.findModelSlot(info(1766000000001L, "a-b-c-d", "e-f-g-h")).slotIndex);
        assertNull(ConfigParser.findModelSlot(info(1766000000007L, "a-b-c-d")));
        assertNull(ConfigParser.findModelSlot(info(-1, "a-b-c-d")));
    }

    @Test
    public void lossRatePrefersTheReportedRateElseCountsLosses() throws Exception {
        // A reported loss_rate wins over the counts.
        assertEquals(0.25, ConfigParser.packetLossRate(new JSONObject().put("recv", 10).put("lost", 1).put("loss_rate", 0.25)), 1e-9);
        // Without a rate, the result is lost divided by recv plus lost: 5 / 100 = 0.05.
        assertEquals(0.05, ConfigParser.packetLossRate(new JSONObject().put("recv", 95).put("lost", 5)), 1e-9);
        // With both counts 0 there is nothing to divide, so the result is NaN.
        assertTrue(Double.isNaN(ConfigParser.packetLossRate(new JSONObject().put("recv", 0).put("lost", 0))));
    }

    @Test
    public void messagesThatNameAnEndpointAreHidden() {
        // A message that contains a host and port is replaced by a generic network message, while
        // plain text passes through unchanged.
        assertEquals("云端连接异常，请检查网络后重试", ConfigParser.sanitizeError("connect to 10.0.0.7:9000 failed"));
        assertEquals("邮箱或密码错误", ConfigParser.sanitizeError("邮箱或密码错误"));
    }
}
