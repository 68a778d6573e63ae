/*
 * Connects to the configuration server over HTTP and exposes that connection as a MessageClient.
 * The constructor builds one AccAgentContract client from the Configuration and shares it with the
 * connection looper, the sender and the task poller. start() only starts the looper. Polling
 * begins later: the sender calls controllerRegistered() once a controller registration has gone
 * out, which first republishes pending plugin responses and then starts the poller. Mail passed to
 * processMail is handed one message at a time to the receiver.
 */
package com.ca.apm.acc.controller.transport.http;

import com.ca.apm.acc.controller.transport.http.util.Slf4JLogWrapper;
import com.ca.apm.acc.messaging.ConnectionStateChangeCallback;
import com.ca.apm.acc.messaging.MessageClient;
import com.ca.apm.acc.messaging.MessageHandlerFactory;
import com.ca.apm.acc.messaging.MessageSender;
import com.ca.apm.acc.plugin.PluginMessageResilienceManager;
import com.ca.apm.connection.ExponentialAndRetryAfterMaxDelayStrategy;
import com.ca.apm.contract.api.AccAgentContract;
import com.ca.apm.contract.config.EndpointConfigDto;
import com.ca.apm.contract.dto.acc.MailboxMessageDto;
import com.ca.apm.contract.factory.AccContractClientFactory;

import java.security.KeyManagementException;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpMessageClient implements MessageClient, MailboxMessageCallback, ControllerRegistrationNotifier {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpMessageClient.class);
    /**
     * Named after ConfigServerConnectionLooper's class and wrapped in Slf4JLogWrapper below, so
     * the looper's connection output is logged under that class's category rather than this one's.
     */
    private static final Logger CONNECTION_LOGGER = LoggerFactory.getLogger(ConfigServerConnectionLooper.class);

    /** 3 mins **/
    public static final int CONFIG_SERVER_MAX_RECONNECT_DELAY_SECS = 180;
    /**
     * Passed together with CONFIG_SERVER_MAX_RECONNECT_DELAY_SECS to the looper's
     * ExponentialAndRetryAfterMaxDelayStrategy.
     */
    public static final int CONFIG_SERVER_MAX_RETRY_AFTER_LOGGING_COUNT = 4;


    /**
     * All four collaborators are created once in the constructor and never replaced; the looper,
     * sender and poller all use the same accContract.
     */
    private final HttpMessageSender messageSender;
    private final HttpMessageReceiver messageReceiver;
    private final ConfigServerConnectionLooper configServerConnectionLooper;
    private final ControllerTaskPoller taskPoller;
    private final AccAgentContract accContract;

    public HttpMessageClient(@NotNull final Configuration configuration, final ConnectionStateChangeCallback stateChangeCallback) {
        EndpointConfigDto configDto = EndpointConfigDto.builder()
                .systemToken(configuration.getAccConfigServerBearerToken())
                .apiUrl(configuration.getAccConfigServerBaseUri() + configuration.getAccConfigServerContext())
                .build();
        AccContractClientFactory factory = new AccContractClientFactory(configDto);
        // Secure mode is the negation of the trust flag: trusting self-signed certificates builds
        // a client with isSecure false.
        accContract = factory.agentClient(AccContractClientFactory.ClientSetup.builder()
                .isSecure(!configuration.isAccConfigServerTrustSelfSignedCertificates())
                .build());

        try {
            // The looper is named with the configuration UUID, so several clients can be told
            // apart in the logs; it also receives the state-change callback and the shared
            // contract client.
            this.configServerConnectionLooper =
                    new ConfigServerConnectionLooper(String.format("ConfigServerConnection %s", configuration.getUuid()),
                            new Slf4JLogWrapper(CONNECTION_LOGGER),
                            configuration,
                            new ExponentialAndRetryAfterMaxDelayStrategy(1,
                                    CONFIG_SERVER_MAX_RECONNECT_DELAY_SECS,
                                    CONFIG_SERVER_MAX_RETRY_AFTER_LOGGING_COUNT),
                            stateChangeCallback,
                            accContract);
        } catch (KeyManagementException e) {
            // The KeyManagementException is logged here with its stack trace; the
            // IllegalStateException thrown next carries only a message, so construction fails and
            // no client object exists.
            LOGGER.error("Error creating client for connection. ", e);
            throw new IllegalStateException("Could not start client");
        }

        // Passing this as the ControllerRegistrationNotifier is what later triggers
        // controllerRegistered() after a ControllerMessageDto is sent.
        this.messageSender = new HttpMessageSender(accContract, this);

        this.messageReceiver = new HttpMessageReceiver();

        // The poll interval is converted from seconds to milliseconds, for example 30 seconds
        // becomes 30000; the poller is created here but does not start polling until
        // controllerRegistered().
        this.taskPoller = new ControllerTaskPoller(this,
                accContract,
                configuration.getUuid(),
                TimeUnit.SECONDS.toMillis(configuration.getMessagePollTimeInSeconds()));

        LOGGER.info("Initializing {} with uuid {}", HttpMessageClient.class.getSimpleName(), configuration.getUuid());
    }

    public AccAgentContract getAccContract() {
        return accContract;
    }

    @Override
    public void start() {
        // Only the connection looper starts here; the task poller waits for controller
        // registration.
        this.configServerConnectionLooper.start();
    }

    @Override
    public void stop() {
        // The poller is stopped before the looper, the reverse of the order in which they begin
        // work.
        this.taskPoller.stop();
        this.configServerConnectionLooper.stop();
    }

    public boolean isRunning() {
        // Running, alive and unauthorized state all belong to the looper; this class keeps no
        // connection state of its own.
        return configServerConnectionLooper.isRunning();
    }

    @Override
    public boolean isConnectionAlive() {
        return configServerConnectionLooper.isConnectionAlive();
    }
    
    @Override
    public boolean isConnectionUnauthorized() {
        return configServerConnectionLooper.isConnectionUnauthorized();
    }

    @Override
    public MessageHandlerFactory getMessageReceiver() {
        return messageReceiver;
    }

    @Override
    public MessageSender getMessageSender() {
        return messageSender;
    }

    @Override
    public void processMail(@NotNull final Collection<MailboxMessageDto> mail) {
        // An empty collection logs 0 and dispatches nothing; messages are dispatched in the
        // collection's iteration order, each through the receiver's type switch.
        LOGGER.debug("Received {} messages in mail", mail.size());
        for (MailboxMessageDto each : mail) {
            messageReceiver.processMail(each);
        }
    }

    @Override
    public void onConnectionInterrupted() {
        // Interruptions are forwarded to the looper, which owns reconnection.
        configServerConnectionLooper.onConnectionInterrupted();
    }

    @Override
    public void controllerRegistered() {
        // Pending plugin responses are handed to the sender before the poller starts, so they go
        // out before any new tasks are fetched; this runs on every controller registration the
        // sender reports.
        PluginMessageResilienceManager.getInstance().publishPendingResponseMessages(messageSender);
        taskPoller.startPolling();
    }

    @Getter
    public static class Configuration {
        private final UUID uuid;
        private final String accConfigServerBaseUri;
        private final String accConfigServerContext;
        private final String accConfigServerBearerToken;
        private final String accConfigServerProxyHost;
        private final Integer accConfigServerProxyPort;
        private final String accConfigServerProxyUsername;
        private final String accConfigServerProxyPassword;
        private final String accConfigServerProxyRealm;

        /**
         * When true, the contract client is built with isSecure false.
         */
        private final boolean accConfigServerTrustSelfSignedCertificates;
        /**
         * Converted to milliseconds for ControllerTaskPoller.
         */
        private final long messagePollTimeInSeconds;
        private final boolean pluginMessageResilience;

        public Configuration(@NotNull final UUID uuid,
                             @NotNull final String accConfigServerBaseUri,
                             @NotNull final String accConfigServerContext,
                             @NotNull final String accConfigServerBearerToken,
                             @Nullable final String accConfigServerProxyHost,
                             @Nullable final Integer accConfigServerProxyPort,
                             @Nullable final String accConfigServerProxyUsername,
                             @Nullable final String accConfigServerProxyPassword,
                             @Nullable final String accConfigServerProxyRealm,
                             final boolean accConfigServerTrustSelfSignedCertificates,
                             final long messagePollTimeInSeconds,
                             final boolean pluginMessageResilience) {
            this.uuid = uuid;
            this.accConfigServerBaseUri = accConfigServerBaseUri;
            this.accConfigServerContext = accConfigServerContext;
            this.accConfigServerBearerToken = accConfigServerBearerToken;
            this.accConfigServerProxyHost = accConfigServerProxyHost;
            this.accConfigServerProxyPort = accConfigServerProxyPort;
            this.accConfigServerProxyUsername = accConfigServerProxyUsername;
            this.accConfigServerProxyPassword = accConfigServerProxyPassword;
            this.accConfigServerProxyRealm = accConfigServerProxyRealm;
            this.accConfigServerTrustSelfSignedCertificates = accConfigServerTrustSelfSignedCertificates;
            this.messagePollTimeInSeconds = messagePollTimeInSeconds;
            this.pluginMessageResilience = pluginMessageResilience;
        }

        public static ConfigurationBuilder builder() {
            return new ConfigurationBuilder();
        }
        
        /**
         * Hand-written builder; every setter returns this for chaining.
         */
        public static class ConfigurationBuilder {

            private UUID uuid;
            private String accConfigServerBaseUri;
            private String accConfigServerContext;
            private String accConfigServerBearerToken;
            private boolean accConfigServerTrustSelfSignedCertificates;
            private long messagePollTimeInSeconds;
            private String accConfigServerProxyHost;
            private Integer accConfigServerProxyPort;
            private String accConfigServerProxyUsername;
            private String accConfigServerProxyPassword;
            private String accConfigServerProxyRealm;
            private boolean pluginMessageResilience;
            
            public ConfigurationBuilder uuid(final UUID uuid) {
                this.uuid = uuid;
                return this;
            }
            
            public Configuration build() {
                return new Configuration(uuid, accConfigServerBaseUri, accConfigServerContext, accConfigServerBearerToken, 
                                         accConfigServerProxyHost, accConfigServerProxyPort, accConfigServerProxyUsername, 
                                         accConfigServerProxyPassword, accConfigServerProxyRealm, accConfigServerTrustSelfSignedCertificates, 
                                         messagePollTimeInSeconds, pluginMessageResilience);
            }

            public ConfigurationBuilder accConfigServerBaseUri(final String accConfigServerBaseUri) {
                this.accConfigServerBaseUri = accConfigServerBaseUri;
                return this;
            }
            
            public ConfigurationBuilder accConfigServerContext(final String accConfigServerContext) {
                this.accConfigServerContext = accConfigServerContext;
                return this;
            }
            
            public ConfigurationBuilder accConfigServerBearerToken(final String accConfigServerBearerToken) {
                this.accConfigServerBearerToken = accConfigServerBearerToken;
                return this;
            }
            
            public ConfigurationBuilder accConfigServerProxyHost(final String accConfigServerProxyHost) {
                this.accConfigServerProxyHost = accConfigServerProxyHost;
                return this;
            }
            
            public ConfigurationBuilder accConfigServerProxyPort(final Integer accConfigServerProxyPort) {
                this.accConfigServerProxyPort = accConfigServerProxyPort;
                return this;
            }
            
            public ConfigurationBuilder accConfigServerProxyUsername(final String accConfigServerProxyUsername) {
                this.accConfigServerProxyUsername = accConfigServerProxyUsername;
                return this;
            }
            
            public ConfigurationBuilder accConfigServerProxyPassword(final String accConfigServerProxyPassword) {
                this.accConfigServerProxyPassword = accConfigServerProxyPassword;
                return this;
            }
            
            public ConfigurationBuilder accConfigServerProxyRealm(final String accConfigServerProxyRealm) {
                this.accConfigServerProxyRealm = accConfigServerProxyRealm;
                return this;
            }
            
            public ConfigurationBuilder accConfigServerTrustSelfSignedCertificates(final boolean accConfigServerTrustSelfSignedCertificates) {
                this.accConfigServerTrustSelfSignedCertificates = accConfigServerTrustSelfSignedCertificates;
                return this;
            }
            
            public ConfigurationBuilder pluginMessageResilience(final boolean pluginMessageResilience) {
                this.pluginMessageResilience = pluginMessageResilience;
                return this;
            }
            
            public ConfigurationBuilder messagePollTimeInSeconds(final long messagePollTimeInSeconds) {
                this.messagePollTimeInSeconds = messagePollTimeInSeconds;
                return this;
            }
        }
    }
}
