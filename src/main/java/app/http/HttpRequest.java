/*
 * Holds the settings of one HTTP request (target, payload, encoding, timing, redirect and cache
 * choices, cookie and retry count) in final fields set once by a constructor. No setters exist, so
 * an instance never changes after creation. Either constructor can be used, and the shorter one
 * fills in defaults for the cookie and retries.
 */
package app.http;

public class HttpRequest {
    final private String cookie;
    final private String contentType;
    final private boolean followRedirects;
    final private int timeout;
    final private String url;
    final private String charset;
    final private boolean cacheable;
    final private String body;
    final private int retries;

    /**
     * Shorter form for requests without a cookie or retries: cookie becomes null and retries 0.
     */
    public HttpRequest(String url, String body, String contentType, String charset, int timeout, boolean followRedirects, boolean cacheable) {
        cookie = null;
        this.contentType = contentType;
        this.followRedirects = followRedirects;
        this.timeout = timeout;
        this.url = url;
        this.charset = charset;
        this.cacheable = cacheable;
        this.body = body;
        this.retries = 0;
    }

    public String getCookie() {
        return cookie;
    }

    public String getContentType() {
        return contentType;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getUrl() {
        return url;
    }

    public String getCharset() {
        return charset;
    }

    public String getBody() {
        return body;
    }

    public int getRetries() {
        return retries;
    }

    public boolean getFollowRedirects() { return followRedirects; };

    public boolean getCacheable() { return cacheable; }

    /**
     * Full form; every value is stored as given and none is checked, so a null URL, a negative
     * timeout or negative retries pass straight through to the getters.
     */
    public HttpRequest(String url, String body, String contentType, String charset, int timeout, boolean followRedirects, boolean cacheable, String cookie, int retries) {
        this.cookie = cookie;
        this.contentType = contentType;
        this.followRedirects = followRedirects;
        this.timeout = timeout;
        this.url = url;
        this.charset = charset;
        this.cacheable = cacheable;
        this.body = body;
        this.retries = retries;
    }
}
