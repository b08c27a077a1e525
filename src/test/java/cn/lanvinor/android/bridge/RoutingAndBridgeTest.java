/*
 * Covers three audio-bridge pieces. AudioRoutingUtils maps a requested channel to an index into a
 * device-type list, and clamps gain and channel values. RingBuffer keeps only the newest bytes up
 * to its capacity. An IAudioBridge proxy carries each call through to a local stub implementation
 * and returns its results.
 */
package cn.lanvinor.android.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioDeviceInfo;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Device choice, the bridge's ring of audio, and the bridge's calls across a binder. */
@RunWith(RobolectricTestRunner.class)
public class RoutingAndBridgeTest {
    /**
     * The picks return indexes into this array: 0 built-in mic, 1 USB headset, 2 Bluetooth SCO, 3
     * built-in speaker.
     */
    private static final int[] DEVICES = {AudioDeviceInfo.TYPE_BUILTIN_MIC, AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER};

    @Test
    public void inputAndOutputChannelsPickTheirDeviceOrFallBack() {
        assertEquals(2, AudioRoutingUtils.pickInputDevice(DEVICES, 3, false));
        // The same channel 3 with the flag set gives the USB headset instead of the Bluetooth SCO
        // device.
        assertEquals(1, AudioRoutingUtils.pickInputDevice(DEVICES, 3, true));
        assertEquals(0, AudioRoutingUtils.pickInputDevice(DEVICES, 1, false));
        // When the requested device type is absent, the input pick falls back to index 0.
        assertEquals(0, AudioRoutingUtils.pickInputDevice(new int[]{AudioDeviceInfo.TYPE_BUILTIN_MIC}, 2, false));
        // Output channel 0 selects no specific device and returns -1; channels 1 and 2 give the
        // speaker and the USB headset.
        assertEquals(-1, AudioRoutingUtils.pickOutputDevice(DEVICES, 0));
        assertEquals(3, AudioRoutingUtils.pickOutputDevice(DEVICES, 1));
        assertEquals(1, AudioRoutingUtils.pickOutputDevice(DEVICES, 2));
        // An out-of-range channel such as 7 normalizes to 0, and a gain of 900 clamps to 300.
        assertEquals(0, AudioRoutingUtils.normalizeOutputChannel(7));
        assertEquals(300, AudioRoutingUtils.clampGain(900));
    }

    @Test
    public void monoWidensToStereoAndTheRingKeepsTheNewestBytes() throws Exception {
        byte[] stereo = new byte[8];
        // Five mono bytes hold only two whole 16-bit samples, so the odd fifth byte is dropped;
        // each sample is written to both left and right, giving 8 bytes.
        assertEquals(8, AudioRoutingUtils.monoToStereo(new byte[]{1, 2, 3, 4, 5}, 5, stereo));
        assertArrayEquals(new byte[]{1, 2, 1, 2, 3, 4, 3, 4}, stereo);
        RingBuffer ring = new RingBuffer(4);
        // Six bytes pushed into a 4-byte ring leave only the newest four, 3 to 6.
        ring.push(6, new byte[]{1, 2, 3, 4, 5, 6});
        byte[] out = new byte[8];
        assertEquals(4, ring.read(out, 8, false));
        assertArrayEquals(new byte[]{3, 4, 5, 6}, java.util.Arrays.copyOf(out, 4));
        // Once drained, a non-blocking read returns 0 rather than waiting.
        assertEquals(0, ring.read(out, 8, false));
    }

    @Test
    public void callsCrossTheBinderToTheBridge() throws Exception {
        int[] channel = {-1};
        IAudioBridge.Stub bridge = new IAudioBridge.Stub() {
            @Override public void start(ParcelFileDescriptor captureOut, ParcelFileDescriptor injectIn, int inputChannel) {}
            @Override public void stop() {}
            @Override public void setInputChannel(int value) { channel[0] = value; }
            @Override public String getStatus() { return "{\"running\":true}"; }
            @Override public boolean runCommand(String command) { return "ok".equals(command); }
        };
        // The proxy sends each call through the stub's transaction handling, so argument and
        // result marshalling are exercised on both sides.
        IAudioBridge remote = new IAudioBridge.Proxy(bridge);
        remote.setInputChannel(3);
        assertEquals(3, channel[0]);
        assertEquals("{\"running\":true}", remote.getStatus());
        assertTrue(remote.runCommand("ok"));
    }
}
