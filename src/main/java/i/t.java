/*
 * A thin Opus encoder in the form AudioWorker calls it, doing the work through Concentus's
 * OpusEncoder: mono (b) at 48 kHz (f), bitrate j, complexity A (and the per-layer a.j and y.f, of
 * which the highest applies), frame-duration code E (see p), and a(...) to encode one frame.
 */
package i;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

public final class t {
    public final int b = 1;
    public final int f = 48000;
    public int j = 64000;
    public int A = 10;
    public int E = 2;
    public final Layer a = new Layer();
    public final Layer y = new Layer();
    private final OpusEncoder encoder;

    /** Complexity setting of one codec layer: a.j for SILK, y.f for CELT. */
    public static final class Layer {
        public int j;
        public int f;
    }

    public t() throws u {
        try {
            encoder = new OpusEncoder(f, b, OpusApplication.OPUS_APPLICATION_VOIP);
        } catch (OpusException e) {
            throw new u(-3, e.getMessage());
        }
    }

    /** Encodes frameSize samples from pcm into out and returns the byte count. */
    public int a(short[] pcm, int pcmOffset, int frameSize, byte[] out, int outOffset, int maxBytes,
                 int lsbDepth, int analysisChannels) throws u {
        try {
            encoder.setBitrate(j);
            encoder.setComplexity(Math.max(A, Math.max(a.j, y.f)));
            encoder.setLSBDepth(lsbDepth);
            return encoder.encode(pcm, pcmOffset, frameSize, out, outOffset, maxBytes);
        } catch (OpusException e) {
            throw new u(-3, e.getMessage());
        }
    }
}
