/*
 * Sits between two file descriptors: read pulls bytes from the first, and write forwards each
 * chunk to the second. When local playback is enabled, write also plays the chunk through an
 * AudioOutput. setEnabled creates or closes that AudioOutput under the pipe's lock, while write
 * works under the output's own lock. A concurrent disable therefore just leaves the track null,
 * and the write skips playback.
 */
package app.audio.output;

import android.content.Context;
import android.media.AudioTrack;
import android.os.ParcelFileDescriptor;

import cn.lanvinor.android.bridge.AudioRoutingUtils;

import java.io.IOException;

public final class AudioPipe implements AudioStream {
    public final ParcelFileDescriptor.AutoCloseInputStream input;
    public final ParcelFileDescriptor.AutoCloseOutputStream outputStream;
    public final Context appContext;
    public final Object lock = new Object();
    public volatile boolean enabled;
    public volatile int route;
    public volatile AudioOutput output;

    public AudioPipe(Context context, ParcelFileDescriptor output, ParcelFileDescriptor local,
                     boolean enabled, int route) {
        // A null context leaves appContext null, so every later enable attempt stays off.
        appContext = context == null ? null : context.getApplicationContext();
        input = new ParcelFileDescriptor.AutoCloseInputStream(output);
        outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(local);
        this.route = AudioRoutingUtils.normalizeOutputChannel(route);
        if (enabled) setEnabled(true);
    }

    @Override
    public void write(int len, byte[] body) throws IOException {
        // Forwarding happens first and does not depend on playback state, so the descriptor
        // receives every chunk even when local playback is off or failing.
        outputStream.write(body, 0, len);
        AudioOutput out = output;
        // output is read once into out so a concurrent setEnabled(false) cannot null it in the
        // middle of a write.
        if (!enabled || out == null || len <= 0) return;
        synchronized (out.lock) {
            AudioTrack track = out.track;
            if (track == null || track.getState() != AudioTrack.STATE_INITIALIZED) return;
            byte[] pcm = body;
            int bytes = len;
            if (out.stereo) {
                // A trailing odd byte is dropped before doubling; for example, len 961 needs 960*2
                // = 1920 bytes. The buffer grows only when it is too small, and the helper's
                // return value is taken as the byte count to play.
                int need = (len & ~1) * 2;
                if (out.pcmBuffer.length < need) out.pcmBuffer = new byte[need];
                bytes = AudioRoutingUtils.monoToStereo(body, len, out.pcmBuffer);
                pcm = out.pcmBuffer;
            }
            try {
                // The write does not block, and its returned count is not checked, so bytes the
                // track cannot take right away are not retried.
                track.write(pcm, 0, bytes, AudioTrack.WRITE_NON_BLOCKING);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public int read(byte[] body) throws IOException {
        return input.read(body);
    }

    public void setEnabled(boolean on) {
        synchronized (lock) {
            // Enabling reuses an existing output. If opening fails, playback stays off with no
            // output, and a later call can try again.
            if (on) {
                if (output != null) {
                    enabled = true;
                    return;
                }
                if (appContext == null) {
                    enabled = false;
                    return;
                }
                try {
                    output = new AudioOutput(appContext, route);
                    enabled = true;
                } catch (Throwable ignored) {
                    output = null;
                    enabled = false;
                }
            } else {
                enabled = false;
                // output is cleared before close so that write, which reads it without this lock,
                // stops picking up the old instance.
                AudioOutput old = output;
                output = null;
                if (old != null) old.close();
            }
        }
    }

    @Override
    public void close() {
        // Playback is stopped first so the AudioTrack is released before the descriptors close.
        setEnabled(false);
        try {
            input.close();
        } catch (Exception ignored) {
        }
        try {
            outputStream.close();
        } catch (Exception ignored) {
        }
    }
}
