/*
 * IOException that carries the server's HTTP status code, so callers can branch on values such as
 * 401.
 */
package app.voice;

import java.io.IOException;

/** 带HTTP状态码的接口错误。 */
public final class HttpStatusException extends IOException {
    public final int statusCode;

    public HttpStatusException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

}
