package http;

/**
 * A finished HTTP exchange: the status code (or an own error code) and the body text.
 */
public final class HttpResult<C, B> {
    public final C code;
    public final B body;

    private HttpResult(C code, B body) {
        this.code = code;
        this.body = body;
    }

    public static <C, B> HttpResult<C, B> of(C code, B body) {
        return new HttpResult<>(code, body);
    }
}
