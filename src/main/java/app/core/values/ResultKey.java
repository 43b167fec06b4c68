package app.core.values;

/**
 * The names under which the HTTP steps store their outcome (status code, body, error text) in the
 * run's ResultSink.
 */
public enum ResultKey {
    /**
     * Renaming a constant does not change its key; the string argument is what the ResultSink
     * uses.
     */
    GET_CODE("GET_CODE"),
    GET_RESULT("GET_RESULT"),
    GET_ERROR("GET_ERROR"),
    POST_CODE("POST_CODE"),
    POST_RESULT("POST_RESULT"),
    POST_ERROR("POST_ERROR"),
    PUT_CODE("PUT_CODE"),
    PUT_RESULT("PUT_RESULT"),
    PUT_ERROR("PUT_ERROR"),
    DELETE_CODE("DELETE_CODE"),
    DELETE_RESULT("DELETE_RESULT"),
    DELETE_ERROR("DELETE_ERROR"),
    PATCH_CODE("PATCH_CODE"),
    PATCH_RESULT("PATCH_RESULT"),
    PATCH_ERROR("PATCH_ERROR");

    /** Key used in the ResultSink. */
    public final String key;

    ResultKey(String key) {
        this.key = key;
    }
}
