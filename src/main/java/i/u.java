/*
 * The Opus codec's error, in the form AudioWorker throws it: an error code and a message.
 */
package i;

import io.github.jaredmdobson.concentus.OpusException;

public final class u extends OpusException {
    public u(int code, String message) {
        super(message, code);
    }
}
