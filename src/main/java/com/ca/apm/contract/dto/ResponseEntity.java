package com.ca.apm.contract.dto;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The answer of a contract call whose caller reads the response headers.
 *
 * @param <T> the type of the body the call answers with
 */
public class ResponseEntity<T> {

    private final Map<String, List<String>> headers;

    /**
     * @param headers the response headers; looked up as given, so pass a map that ignores case if
     *                names should be matched regardless of case
     */
    public ResponseEntity(final Map<String, List<String>> headers) {
        this.headers = Collections.unmodifiableMap(headers);
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
