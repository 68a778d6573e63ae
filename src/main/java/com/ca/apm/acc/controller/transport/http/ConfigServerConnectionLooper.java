/*
 * Connection looper for the ACC config server that treats the server as reachable when its
 * availability endpoint answers an HTTP GET with a 2xx status. Each connect attempt takes the next
 * base URI from the inherited location provider, fills it into the endpoint format and sends the
 * bearer token when one is configured. A 401 sets a flag that callers can read through
 * isConnectionUnauthorized before the exception is rethrown. disconnect tells the config server
 * the controller is going down, but only while the connection is alive, and it always reports the
 * interruption to the state-change callback; onConnectionReady forwards readiness to that same
 * callback.
 */
package com.ca.apm.acc.controller.transport.http;

import com.ca.apm.acc.controller.transport.http.util.RestTemplateUtil;
import com.ca.apm.acc.messaging.ConnectionStateChangeCallback;
import com.ca.apm.acc.messaging.QueueUtil;
import com.ca.apm.connection.ConnectionLooper;
import com.ca.apm.connection.DelayStrategy;
import com.ca.apm.connection.LogWrapper;
import com.ca.apm.contract.api.AccAgentContract;

import java.net.URI;
import java.security.KeyManagementException;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class ConfigServerConnectionLooper extends ConnectionLooper<URI> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigServerConnectionLooper.class);
    private final ConnectionStateChangeCallback stateChangeCallback;
    private final String accAuthToken;
    private AccAgentContract accAgentContract;
    private final RestTemplate restTemplate;
    private final UUID uuid;
    private final String configServerAvailabilityEndpointFormatter;
    /**
     * Reflects only the most recent connect attempt: it is cleared at the start of each attempt
     * and set when that attempt gets a 401.
     */
    private boolean isConnectionUnauthorized;

    ConfigServerConnectionLooper(@NotNull final String name,
                                 @NotNull final LogWrapper logger,
                                 @NotNull final HttpMessageClient.Configuration configuration,
                                 @NotNull final DelayStrategy delayStrategy,
                                 @NotNull final ConnectionStateChangeCallback stateChangeCallback,
                                 @NotNull final AccAgentContract accAgentContract) throws KeyManagementException {

        // URI.create throws IllegalArgumentException for a malformed base URI, so a bad setting
        // fails construction.
        super(name, logger, URI.create(configuration.getAccConfigServerBaseUri()), delayStrategy);

        this.configServerAvailabilityEndpointFormatter = new StringBuilder("%s")
                .append(configuration.getAccConfigServerContext())
                .append("apm/acc/available")
                .toString();

        this.uuid = configuration.getUuid();

        this.stateChangeCallback = stateChangeCallback;

        this.accAuthToken = configuration.getAccConfigServerBearerToken();

        this.accAgentContract = accAgentContract;

        // The flag picks a RestTemplate that accepts self-signed certificates; otherwise the
        // standard template is used.
        if (configuration.isAccConfigServerTrustSelfSignedCertificates()) {
            this.restTemplate = RestTemplateUtil.createTrustingRestTemplate();
        } else {
            this.restTemplate = RestTemplateUtil.createRestTemplate();
        }

        isConnectionUnauthorized = false;
    }


    @Override
    public void initialize() {
        //intentionally empty
    }

    @Override
    public boolean connect() {
        // Every attempt asks for the next location, so retries can move across the configured base
        // URIs.
        URI baseUri = this.locationProvider.getNextLocation();
        String availabilityEndpoint = String.format(this.configServerAvailabilityEndpointFormatter, baseUri);

        // Logging is skipped while the delay strategy mutes exception logging, which keeps
        // repeated retries from flooding the log.
        if (!getDelayStrategy().exceptionLoggingMuted()) {
            LOGGER.info("Checking ACC availability at {}", availabilityEndpoint);
        }

        MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();

        // With no token configured the request goes out without an Authorization header.
        if (accAuthToken != null) {
            headers.set("Authorization", "Bearer " + accAuthToken);
        }

        HttpEntity<String> request = new HttpEntity<>(headers);

        try {
            // Resetting first means a later success or a non-401 failure clears an earlier
            // unauthorized state.
            isConnectionUnauthorized = false;
            final ResponseEntity<String> response = this.restTemplate.exchange(availabilityEndpoint, HttpMethod.GET, request, String.class);

            HttpStatus status = response.getStatusCode();
            // Only 2xx counts as connected; exceptions other than 401 propagate to the looper
            // unchanged.
            return status.is2xxSuccessful();
        } catch (HttpClientErrorException.Unauthorized e) {
            isConnectionUnauthorized = true;
            // The failure is rethrown so the looper still handles it as a failed attempt, and the
            // flag lets callers tell authorization problems apart.
            throw e;
        }
    }

    @Override
    public void disconnect() {
        if (isConnectionAlive()) {

            try {
                // The queue name is derived from this controller's UUID; any failure is only
                // logged, so the callback below still runs.
                this.accAgentContract.controllerDown(QueueUtil.getQueueName(uuid.toString()));
                LOGGER.info("Notified config server that controller is going down");
            } catch (Exception e) {
                LOGGER.warn("Exception notifying config server that controller is going down", e);
            }
        }
        // Runs whether or not the server was notified, so listeners always learn of the
        // disconnect.
        this.stateChangeCallback.onConnectionInterrupted();
    }

    @Override
    public void onConnectionReady() {
        stateChangeCallback.onConnectionReady();
    }

    public boolean isConnectionUnauthorized() {
        return isConnectionUnauthorized;
    }
}
