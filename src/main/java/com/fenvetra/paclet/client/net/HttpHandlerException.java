/*
 * Exception for HTTP requests that carries a status code, which callers read directly through the
 * public field.
 */
package com.fenvetra.paclet.client.net;

/**
 * A failed HTTP request. httpStatusCode holds the status the server sent, or 200 when the
 * request failed without a status (the server could not be reached), which callers read as
 * "unreachable".
 */
public class HttpHandlerException extends Exception {

    static final long serialVersionUID = 1L;

    public int httpStatusCode;

    public HttpHandlerException(int httpStatusCode) {
        // The message shows the code; for example, 404 gives "HTTP status 404".
        super("HTTP status " + httpStatusCode);
        this.httpStatusCode = httpStatusCode;
    }

    public HttpHandlerException(Throwable cause) {
        super(cause);
        this.httpStatusCode = 200;
    }

}
