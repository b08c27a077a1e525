/*
 * A thin Opus decoder in the form AudioWorker calls it, doing the work through Concentus's
 * OpusDecoder: mono 48 kHz, one 40 ms frame (1920 samples) a call. A null frame conceals a lost
 * one.
 */
package i;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

public final class s {
    private final OpusDecoder decoder;

    public s() {
        try {
            decoder = new OpusDecoder(48000, 1);
        } catch (OpusException e) {
            // 48 kHz mono is always a valid decoder setup.
            throw new IllegalStateException(e);
        }
    }

    /** Decodes length bytes of frame into out and returns the sample count. */
    public int a(byte[] frame, int length, short[] out) throws u {
        try {
            return decoder.decode(frame, 0, length, out, 0, out.length, false);
        } catch (OpusException e) {
            throw new u(-3, e.getMessage());
        }
    }
}
