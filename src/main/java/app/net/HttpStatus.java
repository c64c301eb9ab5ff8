/*
 * Maps numeric HTTP status codes to named constants. fromStatusCode scans every constant in
 * declaration order and returns Other for any unlisted code, e.g. 418 gives Other, and -1 also
 * gives Other. getCode and getValue return the same number.
 */
package app.net;

/**
 * HTTP status codes the installer tells apart. Codes it does not list map to Other.
 */
public enum HttpStatus {
    OK(200), NoContent(204), Unauthorized(401), Forbidden(403), NotFound(404), ProxyAuthenticationRequired(407),
    RequestTimeout(408), Gone(410), RequestEntityTooLarge(413), InternalServerError(500), NotImplemented(501),
    BadGateway(502), ServiceUnavailable(503), GatewayTimeout(504), HttpVersionNotSupported(505), Other(-1);

    private final int code;

    HttpStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public int getValue() {
        return code;
    }

    public static HttpStatus fromStatusCode(int code) {
        for (HttpStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return Other;
    }
}
