package com.ca.apm.contract.factory;

import com.ca.apm.contract.api.AccAgentContract;
import com.ca.apm.contract.config.EndpointConfigDto;
import com.ca.apm.contract.dto.ResponseEntity;

import feign.Client;
import feign.Feign;
import feign.Retryer;
import feign.codec.Decoder;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;

import java.lang.reflect.ParameterizedType;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;

import lombok.Builder;
import lombok.Value;

import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.ssl.SSLContexts;

/**
 * Builds Feign clients of the config server's contract at the configured API URL.
 * <p>
 * Every call carries the system token as a bearer token. Failures come as Feign exceptions: an I/O
 * failure, or an answer with a Retry-After header, as {@link feign.RetryableException}; other error
 * answers as {@link feign.FeignException} subclasses (401 as FeignException.Unauthorized). Calls
 * are not repeated here: the callers do their own back-off.
 * <p>
 * The connections are opened by {@link java.net.HttpURLConnection}, so they go through the proxy
 * that the system properties http(s).proxyHost and http(s).proxyPort name, with the credentials of
 * the default {@link java.net.Authenticator}. Request bodies are buffered, so that a request the proxy
 * answers with 407 can be sent again with the credentials.
 */
public class AccContractClientFactory {

    private final EndpointConfigDto endpointConfig;

    public AccContractClientFactory(final EndpointConfigDto endpointConfig) {
        this.endpointConfig = endpointConfig;
    }

    public AccAgentContract agentClient(final ClientSetup setup) {
        Feign.Builder builder = Feign.builder()
                .client(setup.isSecure() ? new Client.Default(null, null, false) : trustingClient())
                .encoder(new JacksonEncoder())
                .decoder(new ResponseEntityDecoder(new JacksonDecoder()))
                .retryer(Retryer.NEVER_RETRY);
        final String token = endpointConfig.getSystemToken();
        if (token != null) {
            builder.requestInterceptor(template -> template.header("Authorization", "Bearer " + token));
        }
        return builder.target(AccAgentContract.class, endpointConfig.getApiUrl());
    }

    /**
     * A client that trusts a self-signed server certificate (a chain of one) besides those the
     * default trust store trusts; the host name is checked as for any other certificate.
     */
    private static Client trustingClient() {
        try {
            SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(new TrustSelfSignedStrategy()).build();
            return new Client.Default(sslContext.getSocketFactory(), null, false);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not create SSL context", e);
        }
    }

    /**
     * Answers {@link ResponseEntity} return types with the response headers (names matched
     * regardless of case); hands every other type to the given decoder.
     */
    private static class ResponseEntityDecoder implements Decoder {
        private final Decoder delegate;

        ResponseEntityDecoder(final Decoder delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object decode(final feign.Response response, final java.lang.reflect.Type type) throws java.io.IOException {
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == ResponseEntity.class) {
                Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                response.headers().forEach((name, values) -> headers.put(name, new ArrayList<>(values)));
                return new ResponseEntity<>(headers);
            }
            return delegate.decode(response, type);
        }
    }

    /**
     * How a client is set up.
     */
    @Value
    @Builder
    public static class ClientSetup {
        /**
         * <code>false</code> to trust self-signed certificates.
         */
        boolean isSecure;
    }
}
