package cn.lanvinor.android;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Android's pipes for the app under Robolectric, whose own createPipe is a plain file: here each
 * pipe is a named pipe of this machine, so a read waits for data and ends only when the writer
 * closes, as on a device. Part of the host, with AppHost.
 */
@Implements(ParcelFileDescriptor.class)
public class HostPipe extends ShadowParcelFileDescriptor {
    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        File fifo = File.createTempFile("pipe", null);
        if (!fifo.delete()) throw new IOException("no temp name");
        try {
            if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) throw new IOException("mkfifo failed");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        fifo.deleteOnExit();
        // The write end opens first (read-write never waits), so the read end finds a writer.
        ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
        ParcelFileDescriptor read = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
        return new ParcelFileDescriptor[]{read, write};
    }
}
