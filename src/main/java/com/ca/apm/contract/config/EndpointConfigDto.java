package com.ca.apm.contract.config;

import lombok.Builder;
import lombok.Value;

/**
 * Where the config server's contract is served and the token sent with every call.
 */
@Value
@Builder
public class EndpointConfigDto {
    /**
     * Base URL of the contract's paths.
     */
    String apiUrl;
    /**
     * Sent as a bearer token; may be null, then no Authorization header is sent.
     */
    String systemToken;
}
