/*
 * Two-way PCM contract: write plays bytes, read captures, close releases.
 */
package app.audio.output;

import java.io.IOException;

public interface AudioStream extends AutoCloseable {
    void write(int count, byte[] buffer) throws IOException;

    int read(byte[] buffer) throws IOException;
}
