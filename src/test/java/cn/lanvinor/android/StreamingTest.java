/*
 * Runs the app's whole voice path under Robolectric with simulated audio hardware. A generated
 * sine tone stands in for the microphone, and every byte the app writes to AudioTrack is copied
 * into a shared buffer. After signing in and starting preview streaming, the test reads the newest
 * 0.3 s of playback and checks its pitch from zero crossings and its level from RMS. It then drops
 * a packet at the node and waits for the NACK to be answered. Last, it checks the metrics and
 * studio labels, and that gain and output-channel changes reach the running VoiceService before
 * streaming stops.
 */
package cn.lanvinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.SystemClock;
import android.widget.TextView;

import cn.lanvinor.android.audio.VoiceService;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** The voice change over UDP: microphone, Opus, the stand-in node, playback, NACK and stats. */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
    private static final double TONE_HZ = 440.0;
    /**
     * Peak amplitude of the test sine; the playback check expects the RMS of a pure sine, 8000 /
     * √2 ≈ 5657.
     */
    private static final int TONE_PEAK = 8000;
    @Rule
    public final CloudRule cloudRule = new CloudRule();
    /**
     * Filled from the audio thread through the listener and read by the test thread, so both sides
     * lock on this object.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Channel count of the last written format; playedMono assumes all buffered data shares it.
     */
    private int playedChannels = 1;
    private final ShadowAudioTrack.OnAudioDataWrittenListener player = (track, data, format) -> {
        synchronized (played) {
            playedChannels = format.getChannelCount();
            played.write(data, 0, data.length);
        }
    };

    @Before
    public void setUp() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A one-element array so the anonymous source can advance it; the sample index carries
        // over between reads, so the tone's phase stays continuous across buffers.
        long[] sample = {0};
        // The microphone: a 440 Hz tone, delivered in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes 16-bit little-endian samples; an odd trailing byte of the request is left
                // unfilled.
                for (int i = 0; i + 1 < size; i += 2) {
                    short value = (short) (TONE_PEAK * Math.sin(2 * Math.PI * TONE_HZ * sample[0]++ / 48000.0));
                    data[offset + i] = (byte) value;
                    data[offset + i + 1] = (byte) (value >> 8);
                }
                // Sleeps for as long as the bytes last at 48 kHz mono 16-bit, which is 96 bytes
                // per millisecond. A 1920-byte request (960 samples) therefore takes 20 ms, so
                // capture runs in real time.
                SystemClock.sleep(size / 96);
                // Reports only the even byte count actually filled.
                return size & ~1;
            }
        });
        ShadowAudioTrack.addAudioDataListener(player);
    }

    @After
    public void tearDown() {
        // Removing the listener and the source keeps later tests from sharing this test's audio.
        ShadowAudioTrack.removeAudioDataListener(player);
        ShadowAudioRecord.clearSource();
    }

    /**
     * Keeps only the first channel of each frame. With stereo output, frame i starts at byte 4·i.
     */
    private short[] playedMono() {
        synchronized (played) {
            byte[] bytes = played.toByteArray();
            short[] mono = new short[bytes.length / 2 / playedChannels];
            for (int i = 0; i < mono.length; i++) {
                int at = i * 2 * playedChannels;
                // The & 0xff stops the low byte from sign-extending, and the shifted high byte
                // carries the sample's sign.
                mono[i] = (short) (bytes[at] & 0xff | bytes[at + 1] << 8);
            }
            return mono;
        }
    }

    @Test
    public void toneGoesThroughTheNodeAndPlaysBackWithNackAndStats() throws Exception {
        MainActivity activity = AccountTest.signInWithACloud();
        AccountTest.pickVoice(activity, "林溪-温柔-v2-女声-治愈");
        activity.setRunMode("preview");
        activity.findViewById(R.id.btn_toggle_audio).performClick();
        // Streaming is asynchronous, so this waits for the service to report the streaming phase
        // before checking playback.
        AppHost.waitFor(() -> "streaming".equals(VoiceService.currentStatus().optString("phase")));
        // A few hundred milliseconds of voice come back.
        AppHost.waitFor(() -> playedMono().length > 48000 * 6 / 10);
        short[] mono = playedMono();
        // Uses only the newest 14400 samples (0.3 s at 48 kHz) from the 28800 or more already
        // played.
        int start = mono.length - 48000 * 3 / 10;
        int crossings = 0;
        long energy = 0;
        for (int i = start + 1; i < mono.length; i++) {
            // A sine changes sign twice per cycle. At 440 Hz over 0.3 s that is about 132 cycles,
            // or 264 crossings, and 264 / 2 / 0.3 = 440 Hz, which must fall within 25 Hz.
            if ((mono[i - 1] < 0) != (mono[i] < 0)) crossings++;
            energy += (long) mono[i] * mono[i];
        }
        double seconds = (mono.length - start) / 48000.0;
        assertEquals(TONE_HZ, crossings / 2.0 / seconds, 25.0);
        double rms = Math.sqrt(energy / (double) (mono.length - start));
        // Expects about 5657 and allows ±2000, so gain or codec changes to the level must stay
        // within that band.
        assertEquals(TONE_PEAK / Math.sqrt(2), rms, TONE_PEAK * 0.25);

        // A packet the node loses on its way back is asked for again and arrives.
        cloudRule.server.voiceNode.dropOnce(Integer.MIN_VALUE);
        // Both sides must agree: the node has answered at least one NACK, and the client counts a
        // requested packet as arrived.
        AppHost.waitFor(() -> cloudRule.server.voiceNode.nacksAnswered() > 0
                && VoiceService.currentStatus().optJSONObject("metrics").optLong("downRequestedArrived") > 0);

        // The connection figures shown come from this run.
        AppHost.waitFor(() -> activity.netQualityStats != null && activity.netQualityStats.optLong("recv") > 0);
        JSONObject metrics = VoiceService.currentStatus().optJSONObject("metrics");
        assertTrue(metrics.optLong("received") > 0 && metrics.optLong("sent") > 0);
        // Only the unit suffixes of the loss and jitter labels are checked, not their values.
        assertTrue(((TextView) activity.findViewById(R.id.studio_loss)).getText().toString().endsWith("%"));
        assertTrue(((TextView) activity.findViewById(R.id.studio_jitter)).getText().toString().endsWith(" ms"));

        // Mic gain and the output channel reach the running service.
        activity.findViewById(R.id.btn_gain_150).performClick();
        AppHost.waitFor(() -> VoiceService.currentStatus().optJSONObject("metrics").optInt("micGainPct") == 150);
        activity.findViewById(R.id.chip_out_speaker).performClick();
        AppHost.waitFor(() -> "扬声器".equals(VoiceService.outputDeviceName));
        // Channel 1 is the speaker channel, matching the output pick in RoutingAndBridgeTest where
        // channel 1 selects the built-in speaker.
        assertEquals(1, VoiceService.outputChannel);
        // Stopping here keeps the service from running on into later tests.
        activity.findViewById(R.id.btn_toggle_audio).performClick();
        AppHost.waitFor(() -> !VoiceService.isActive());
    }
}
