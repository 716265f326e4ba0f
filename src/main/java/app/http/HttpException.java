/*
 * An IOException that also carries an HTTP status code, an optional reason text and an optional
 * cause, so I/O error handling can read the status.
 */
package app.http;

import java.io.IOException;

public class HttpException extends IOException {
    int statusCode;
    String reason;

    public HttpException(int statusCode) {
        this.statusCode = statusCode;
        this.reason = null;
    }

    public String getReason() {
        return reason;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        // Reason and cause show as the text null when not given; the one-argument constructor
        // gives HttpException(404,null,null).
        return "HttpException(" + statusCode + "," + reason + "," + super.getCause() + ")";
    }

    public HttpException(int statusCode, String reason) {
        this.statusCode = statusCode;
        this.reason = reason;
    }

    public HttpException(int statusCode, String reason, Throwable cause) {
        this.statusCode = statusCode;
        this.reason = reason;
        initCause(cause);
    }
}
