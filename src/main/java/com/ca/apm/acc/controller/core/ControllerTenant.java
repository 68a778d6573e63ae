package com.ca.apm.acc.controller.core;

import com.ca.apm.acc.controller.msg.ConfigServerMessageHandler;
import com.ca.apm.acc.controller.msg.ConfigServerMessageListener;
import com.ca.apm.acc.controller.msg.PluginPostman;
import com.ca.apm.acc.controller.transport.http.HttpMessageClient;
import com.ca.apm.acc.messaging.ConnectionStateChangeCallback;
import com.ca.apm.acc.messaging.MessageClient;
import com.ca.apm.acc.messaging.MessageHandler;
import com.ca.apm.acc.messaging.MessageHandlerFactory;
import com.ca.apm.acc.messaging.MessageSender;
import com.ca.apm.acc.messaging.PluginPackage;
import com.ca.apm.acc.model.MessageEntity;
import com.ca.apm.acc.osutil.HostDetails;
import com.ca.apm.acc.plugin.Dispatcher;
import com.ca.apm.acc.plugin.IPluginManager;
import com.ca.apm.acc.plugin.PluginMessageResilienceManager;
import com.ca.apm.acc.utils.SecureLoggerFactory;
import com.ca.apm.contract.api.AccAgentContract;
import com.ca.apm.contract.dto.acc.APMMetricCountMessageDto;
import com.ca.apm.contract.dto.acc.AgentLogLevel;
import com.ca.apm.contract.dto.acc.AgentMessageDto;
import com.ca.apm.contract.dto.acc.ControllerMessageDto;
import com.ca.apm.contract.dto.acc.PluginMessageDto;
import com.ca.apm.contract.dto.acc.UmaApplicationPostRestDto;
import com.ca.apm.contract.dto.acc.UmaConfigurationPostRestDto;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.core.env.Environment;
import org.springframework.util.Assert;

// Connects one controller to the ACC config server and registers the controller and its agents there.
public class ControllerTenant implements ConnectionStateChangeCallback {
    private static final Logger LOGGER = SecureLoggerFactory.getLogger(ControllerTenant.class);

    private static final String[] AGENT_LOGGING_PROPS = { "log4j.logger.IntroscopeAgent", "introscope.agent.log.level.root", "introscope.agent.log.level" };

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Environment env;
    IPluginManager pluginManager;
    PluginUpdater pluginUpdater;
    AgentWatcher agentWatcher;

    // Controller Init Args
    private String appVersion;
    private Float messagingApiVersion;
    private String accConfigServerBaseUri;
    private String accConfigServerContext;
    private String accConfigServerBearerToken;
    private boolean accConfigServerTrustSelfSignedCertificates;

    private MessageHandlerFactory receivedMessageHandler;
    private MessageSender messageSender;

    private ConfigServerMessageListener configServerMessageListener;

    private HostDetails hostDetails = null;

    private UUID uuid;

    private MessageClient messageClient;

    private String clientID;

    private ControllerBean controllerBean;

    private AtomicBoolean controllerRegistered = new AtomicBoolean(false);

    private AccAgentContract accAgentContract;


    public ControllerTenant(
            final ControllerBean controllerBean,
            final UUID uuid,
            final String accConfigServerBaseUri,
            final String accConfigServerContext,
            final String accConfigServerBearerToken,
            final String appVersion,
            final Float messagingApiVersion,
            final boolean accConfigServerTrustSelfSignedCertificates,
            final IPluginManager pluginManager,
            final PluginUpdater pluginUpdater,
            final AgentWatcher agentWatcher,
            final Environment env
    ) {
        this.controllerBean = controllerBean;
        this.uuid = uuid;
        this.accConfigServerBaseUri = accConfigServerBaseUri;
        this.accConfigServerContext = accConfigServerContext;
        this.accConfigServerBearerToken = accConfigServerBearerToken;
        this.appVersion = appVersion;
        this.messagingApiVersion = messagingApiVersion;
        this.accConfigServerTrustSelfSignedCertificates = accConfigServerTrustSelfSignedCertificates;
        this.pluginManager = pluginManager;
        this.pluginUpdater = pluginUpdater;
        this.agentWatcher = agentWatcher;
        this.env = env;

        // Must run before initializeMessageClient, which asserts that the client ID is non-null.
        this.clientID = getClientID();

        // Create message client
        initializeMessageClient();

        // This dumps all system properties and environment variables at debug level.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("System Properties: {}", System.getProperties());
            LOGGER.debug("Environment Variables: {}", System.getenv());
        }
    }


    /**
     *  Initializes the message client.
     */
    public void initializeMessageClient() {
        Assert.notNull(uuid, "UUID must not be null");
        Assert.notNull(clientID, "Client ID must not be null");

        // Creates the client only once, so later calls keep the existing client and contract.
        if ( messageClient == null ) {
            final HttpMessageClient.Configuration configuration = controllerBean.messageClientConfiguration(
                this.uuid,
                accConfigServerBaseUri,
                accConfigServerContext,
                accConfigServerBearerToken // optional, can be null
            );

            // Set on the shared singleton before the client is built, so the flag applies
            // process-wide rather than per tenant.
            PluginMessageResilienceManager.getInstance().setPluginMessageResilience(configuration.isPluginMessageResilience());
            final HttpMessageClient httpMessageClient = new HttpMessageClient(
                    configuration,
                    this
            );
            messageClient = httpMessageClient;
            accAgentContract = httpMessageClient.getAccContract();
        }
    }


    /**
     * Starts the message client.
     */

    public void start() {
        LOGGER.info("Activating CA APM ACC Controller Service");

        try {
            // The listener is created before the client starts, because plugin messages can arrive
            // as soon as the connection is ready.
            configServerMessageListener = new ConfigServerMessageHandler(this);
            messageClient.start(); // when connected, the 'onConnectionReady' callback is called!
        } catch (IllegalArgumentException e) {
            LOGGER.error("Failed to start CA APM ACC Controller Service", e);
        }
    }


    @Override
    public void onConnectionReady() {
        LOGGER.debug("{} connection is ready", messageClient.getClass().getSimpleName());

        // Keep references to the send and receive queues so they don't require lookups
        messageSender = messageClient.getMessageSender();
        // The sender and receiver must be stored before registerController runs, because it throws
        // when messageSender is null.
        receivedMessageHandler = messageClient.getMessageReceiver();
        receivedMessageHandler.registerHandler(PluginMessageDto.class, new PluginMessageHandler());
        receivedMessageHandler.registerHandler(PluginPackage.class, new PluginPackageHandler());
        // Both handlers are registered before handling starts, so the first plugin message or
        // package is not received without a handler.
        receivedMessageHandler.startHandling();

        registerController();   // Register this controller immediately

        // Runs after the controller registration, so agents re-sent on this connection find the
        // registered flag already set.
        agentWatcher.resetSentUpForAllAgents();
    }


        @Override
        public synchronized void onConnectionInterrupted() {
            // Until the next onConnectionReady, registerController, registerAgent and
            // agentMetricCount throw IllegalStateException, and the plugin handlers see a null
            // sender.
            messageSender = null;
            receivedMessageHandler = null;
            // Clear our reference to the message queues..
        }


    /**
     * Sends a controller registration message to the config server.
     */
    synchronized void registerController() {

        // Cleared first so agent registrations block from this point until the new registration
        // message has gone out. If sendMessage throws, the flag stays false and waiting callers
        // give up after their timeout.
        controllerRegistered.set(false);

        if (messageSender == null) {
            throw new IllegalStateException("Message sender is null");
        }

        LOGGER.info("Attempting to register controller with config server");
        LOGGER.debug("Controller [{}] sending object {}", getUuid(), ControllerMessageDto.class.getName());

        HostDetails details = getHostDetails();
        ControllerMessageDto.ControllerMessageDtoBuilder controllerBuilder = ControllerMessageDto.builder();
        controllerBuilder.id(getUuid());

        // Copied into an ArrayList so the DTO holds its own mutable list rather than the
        // fixed-size array view.
        controllerBuilder.hostNames(new ArrayList<>(Arrays.asList(details.getDNSNames())));
        controllerBuilder.osArch(details.getOsArch());
        controllerBuilder.osName(details.getOsName());
        controllerBuilder.osVersion(details.getOsVersion());
        controllerBuilder.messagingApiVersion(this.messagingApiVersion);

        controllerBuilder.version(appVersion);
        controllerBuilder.buildNo(env.getProperty("com.ca.apm.acc.appBuildNo", "dev-build"));
        // Throws NumberFormatException if the property is set to a non-numeric value. It defaults
        // to 0.0 when the property is absent.
        controllerBuilder.pluginRuntimeVersion(Float.parseFloat(env.getProperty("com.ca.apm.acc.pluginRuntimeVersion", "0.0")));
        controllerBuilder.pluginsUpdatable(Boolean.parseBoolean(env.getProperty("com.ca.apm.acc.controller.autoupdate", "false")));

        List<String> ipAddresses = new ArrayList<>();

        for (InetAddress address : details.getIPs()) {
            // The literal address alone, without the "name/" that InetAddress.toString puts before it.
            ipAddresses.add(address.getHostAddress());
        }
        controllerBuilder.ipAddresses(ipAddresses);

        // Send the registration message
        messageSender.sendMessage("", controllerBuilder.build());
        LOGGER.info("Controller registration message sent to config server");
        controllerRegistered.set(true);

        // Wakes every registerAgent caller blocked in wait(). This is legal only because the
        // method is synchronized on this.
        this.notifyAll(); // wake up all the threads waiting for register controller
    }


    /**
     * Update agent information to backend
     *
     * @param agentRegistration   registered agent properties.
     * @param agentType           agent type (javaagent, ep-agent, apmia, .net, uia or uma)
     * @param isRegistration      set to <code>true</code> if the message is for registration or <code>false</code>
     *                            if the message is for deregistration
     */

    public Optional<AgentMessageDto> registerAgent(final Discover.AgentRegistration agentRegistration, final Discover.AgentType agentType,
        final boolean isRegistration) {

        // Holds the monitor while waiting, because registerController resets and sets the flag and
        // calls notifyAll under the same lock. A reconnect therefore makes agent registrations
        // wait until the controller has been registered again.
        synchronized (this) {
            // this is the block code precondition wait for registration

            long timeout = 30 * 1000;    // 30 seconds in msec
            long startTime = System.currentTimeMillis();

            while (!controllerRegistered.get() && (timeout > 0)) {

                try {
                    // wait() releases the monitor, so registerController can run in the meantime.
                    // The loop re-checks the flag because a wake-up can be spurious or come from a
                    // registration that has since been reset.
                    this.wait(timeout);

                    // if the wake was spurious and we still need to wait...
                    long now = System.currentTimeMillis();
                    // Subtracts only the time spent in this wait, so the 30 s budget is shared
                    // across wake-ups. For example, a wake after 12 s leaves 18000 ms. Once the
                    // budget reaches zero or below, the loop ends.
                    timeout -= (now - startTime);
                    startTime = now;


                } catch (InterruptedException ex) {
                    // Restores the interrupt status for the caller, and the agent is not
                    // registered.
                    Thread.currentThread().interrupt();
                    return Optional.empty();
                }
            }
            // If still not controllerRegistered after the wake, give up..
            if (!this.controllerRegistered.get()) {
                return Optional.empty();
            }
            // else Fall through, the controller is registered at this point, but there is no safety in the exit of this block!
            // Do not make assumptions on the value of the controllerRegistered flag beyond this point!
        }


        // The flag can be true while the sender has already been cleared by
        // onConnectionInterrupted, so this check is still needed after the wait.
        if (messageSender == null) {
            throw new IllegalStateException("Message sender is null");
        }

        AgentMessageDto.AgentMessageDtoBuilder agentMessageDtoBuilder = AgentMessageDto.builder()
                .registration(isRegistration);


        if (!populateAgentFromProperties(agentMessageDtoBuilder,
                agentRegistration.properties,
                agentRegistration.environment,
                agentType)) {
            return Optional.empty();
        }

        AgentMessageDto agentMessageDto = agentMessageDtoBuilder.buildInstance();

        /*
         * Populate the bootstrap agent details
         */
        DiscoverBootstrapAgentDetails.withAgent(agentMessageDto, agentType).populateBootstrapAgentDetails();

        long start = System.currentTimeMillis();
        // The logged duration below covers only this send, not the property processing above.
        messageSender.sendMessage(null, agentMessageDto);
        LOGGER.info("APM [{}] Agent {}|{}|{} registered in {}ms", getAgentTypeAsString(agentType),
                agentMessageDto.getServerName(), agentMessageDto.getProcessName(), agentMessageDto.getAgentName(),
                System.currentTimeMillis()-start);

        return Optional.of(agentMessageDto);
    }


    /**
     * Update agent Metric counts information to backend
     *
     * @param agentRegistration   registered agent properties.
     */

    public Optional<APMMetricCountMessageDto> agentMetricCount(final Discover.AgentRegistration agentRegistration) {

        if (messageSender == null) {
            throw new IllegalStateException("Message sender is null");
        }


        APMMetricCountMessageDto.APMMetricCountMessageDtoBuilder metricCountBuilder = APMMetricCountMessageDto.builder()
                .agentHost(agentRegistration.properties.get("acc.agent.hostname"))
                .agentProcess(agentRegistration.properties.get("acc.agent.processname"))
                .agentName(agentRegistration.properties.get("acc.agent.name"))
                .agentInstallPath(agentRegistration.properties.get("acc.agent.installpath"))
                .agentVersion(agentRegistration.properties.get("acc.agent.version"));

        try {
            // A missing or non-numeric count leaves the metric count unset, and the message is
            // still sent.
            metricCountBuilder.metricCount(Integer.parseInt(agentRegistration.properties.get("acc.agent.metriccount")));
        }
        catch (NumberFormatException nfe) {
            LOGGER.debug("Property {} with value {} cannot be converted into an integer", "acc.agent.metriccount", agentRegistration.properties.get("acc.agent.metriccount"));
        }
        APMMetricCountMessageDto metricCountDto = metricCountBuilder.build();
        // Send the metric count message
        messageSender.sendMessage(null, metricCountDto);
        LOGGER.info("APM Agent {}|{}|{} metric count changed to {}", metricCountDto.getAgentHost(),  metricCountDto.getAgentProcess(), metricCountDto.getAgentName(), metricCountDto.getMetricCount());
        return Optional.of(metricCountDto);
    }

    /**
     * Populates agent config from agent Properties. The values might be from the registration request or bootstrap
     * file.
     *
     * @param props     agent config properties.
     * @return <code>true</code> if population is successful or <code>false</code> if agent config could not be populated.
     */
    private boolean populateAgentFromProperties(final AgentMessageDto.AgentMessageDtoBuilder agentMessageDtoBuilder,
                                                final Map<String, String> props,
                                                final Map<String, String> environment,
                                                final Discover.AgentType agentType) {

        agentMessageDtoBuilder.controllerId(getUuid());

        agentMessageDtoBuilder.serverName(props.get("acc.agent.hostname"));
        agentMessageDtoBuilder.processName(props.get("acc.agent.processname"));
        agentMessageDtoBuilder.agentName(props.get("acc.agent.name"));
        agentMessageDtoBuilder.installPath(props.get("acc.agent.installpath"));
        agentMessageDtoBuilder.agentPid(props.get("acc.agent.pid"));

        // extract version information
        String versionAndBuild = props.get("acc.agent.version");
        // The version property must be non-null and contain a space: text before the first space
        // is the version and the rest is the build. For example, "10.7.0 build 42" gives version
        // "10.7.0" and build "build 42". Without a space, indexOf returns -1 and substring(0, -1)
        // throws.
        int spacePosition = versionAndBuild.indexOf(" ");
        String version = versionAndBuild.substring(0, spacePosition);
        String build = versionAndBuild.substring(spacePosition + 1);
        agentMessageDtoBuilder.version(version);
        agentMessageDtoBuilder.build(build);

        try {
            agentMessageDtoBuilder.metricCount(Long.parseLong(props.get("acc.agent.metriccount")));
        } catch (Exception nfe) {
            agentMessageDtoBuilder.metricCount(null);
        }

        /*
         * The logging properties are checked in order; the first item of the first recognized value is used and all
         * other items are ignored, since a single value is needed for display.
         */

        // obtain the logging configuration for the agent - since this may not be sent on the agent registration or even might not exist, we use an enum type value referred here as UNKNOWN as a default
        AgentLogLevel logLevel = AgentLogLevel.UNKNOWN;
        boolean loggingFound = false;

        for (String loggingProp : AGENT_LOGGING_PROPS) {
            String loggingConfigString = props.get(loggingProp);

            if (loggingConfigString != null) {
                List<String> loggingConfigList = Arrays.asList(loggingConfigString.split(","));
                // A string made only of commas splits into an empty array, because split drops
                // trailing empty strings. For example, "," gives zero items, and that property is
                // skipped.
                if (!loggingConfigList.isEmpty()) {

                    try {
                        // Only the first comma item counts. For example, "INFO, logfile" gives
                        // INFO. Locale.US keeps the upper-casing independent of the default
                        // locale. An unrecognized first item makes the loop fall through to the
                        // next property in AGENT_LOGGING_PROPS order.
                        logLevel = AgentLogLevel.valueOf(loggingConfigList.get(0).toUpperCase(Locale.US));
                        LOGGER.debug("Agent logging level set to \"{}\" from property {}", logLevel, loggingProp);
                        loggingFound = true;
                        break;
                    } catch (IllegalArgumentException e) {
                        LOGGER.warn("Could not identify Agent logging level \"{}\" in property {}", loggingConfigString, loggingProp);
                    }
                }
            }
        }

        if (!loggingFound) {
            LOGGER.warn("Agent logging level not found: {}", props.get("acc.agent.name"));
        }

        agentMessageDtoBuilder.logLevel(logLevel);

        switch (agentType) {
            case JAVA_AGENT:
                agentMessageDtoBuilder.type("JavaAgent");
                break;
            case EP_AGENT:
                agentMessageDtoBuilder.type("ep-agent");
                break;
            case APMIA_AGENT:
                agentMessageDtoBuilder.type("apmia");
                break;
            case DNET_AGENT:
                agentMessageDtoBuilder.type(".NetAgent");
                break;
            case UIA_AGENT:
                agentMessageDtoBuilder.type("uia");
                break;
            case UMA_AGENT:
                agentMessageDtoBuilder.type("uma");
                break;
            // An agent type without a mapping makes the whole registration fail.
            default:
                LOGGER.warn("Unknown agent type!");
                return false;
        }

        agentMessageDtoBuilder.emCollectorHost(props.get("acc.agent.collector"));

        try {
            // A missing or non-numeric port leaves the port unset. Long.parseLong also throws
            // NumberFormatException for null.
            agentMessageDtoBuilder.emCollectorPort(Long.parseLong(props.get("acc.agent.collector.port")));
        } catch (NumberFormatException nfe) {
            // Ignore
        }

        if (agentType == Discover.AgentType.DNET_AGENT) {
            agentMessageDtoBuilder.platformName(props.get("dotnet.runtime"));
            agentMessageDtoBuilder.platformVersion(props.get("dotnet.version"));
        } else {
            agentMessageDtoBuilder.platformName(props.get("java.vendor"));
            agentMessageDtoBuilder.platformVersion(props.get("java.version"));
        }

        agentMessageDtoBuilder.osArch(props.get("os.arch"));
        agentMessageDtoBuilder.osName(props.get("os.name"));
        agentMessageDtoBuilder.osVersion(props.get("os.version"));

        // The agent profile, not just the name, should be sent from the agent properties.
        // The latest agents send the com.wily.introscope.agentProfile property, and older agents send agentProfile
        String profilePropertyName = "com.wily.introscope.agentProfile";
        String profile = props.get(profilePropertyName);
        if (profile != null) {
            // Only the newer property is trimmed. The older agentProfile value is used as sent.
            profile = profile.trim();
        }

        if (profile == null) {
            profilePropertyName = "agentProfile";
            profile = props.get(profilePropertyName);
            if (profile != null) {
                // Writes into the caller's map. That map is later sent as the platform properties,
                // so both keys appear there.
                props.put("com.wily.introscope.agentProfile", profile); // restore property for older agents
                // any old agent that sends agentProfile should have the com.wily.introscope.agentProfile property set.
                LOGGER.debug("Setting com.wily.introscope.agentProfile from agentProfile");
            }
        }

        String userDir = props.get("user.dir");
        try {
            if (profile != null) {
                Path profileAsPath = Paths.get(profile);
                String profilePath;
                if (profileAsPath.isAbsolute()) {
                    agentMessageDtoBuilder.agentProfile(profile);
                    profilePath = profile;
                } else {
                    final char ABS_MARKER_UNIX = '/';
                    char ch = profile.charAt(0);
                    // Catches a leading separator that Path does not treat as absolute, such as
                    // "/cfg/agent.profile" on Windows. The profile is then anchored to the volume
                    // root of user.dir, for example "C:\app" gives "C:\cfg\agent.profile", so the
                    // server can still match it as an absolute path.
                    if (ch == File.separatorChar || ch == ABS_MARKER_UNIX) {
                        // agent reporting absolute path that was invalid on agent but still keeping path absolute so that
                        // on server side we can match by absolute path
                        Path volRoot = Paths.get(userDir).getRoot();
                        Path fullPath = Paths.get(volRoot.toString(), profile);
                        profilePath = fullPath.normalize().toString();
                    } else {
                        // A relative profile is resolved against the agent's user.dir and
                        // normalized. For example, user.dir "/opt/agent" with "../cfg/a.profile"
                        // gives "/opt/cfg/a.profile".
                        profilePath = Paths.get(userDir, profile).normalize().toString();
                    }
                    agentMessageDtoBuilder.agentProfile(profilePath);
                }
                LOGGER.debug("Set profile={}", profilePath);
                // Written under whichever key the profile was read from, so that key in the
                // platform properties matches the agentProfile field.
                props.put(profilePropertyName, profilePath);                                // keep consistent with normalized profile
            }
        } catch (InvalidPathException ipe) {
            LOGGER.error("Caught an InvalidPathException on profile path from agent {}", profile);
            // An unparsable profile path rejects the whole registration rather than sending it
            // without a profile.
            return false;
        }

        // Runs after the agent-reported OS fields are set, so non-empty override values replace
        // them.
        updateAgentOsInfo(agentMessageDtoBuilder);

        agentMessageDtoBuilder.platformProperties(props);
        agentMessageDtoBuilder.environmentVariables(environment);


        /**
         * Now do a quick check and make sure all mandatory properties to be sent to the backend are set
         */

        AgentMessageDto agentMessageDto = agentMessageDtoBuilder.buildInstance();

        if (!isAgentMessageDtoValid(agentMessageDto)) {
            LOGGER.warn("Incomplete registration message received!");
            LOGGER.debug(props.toString());
            return false;
        }

        return true;
    }

    /**
     * Override OS Info on eligible agent registration property bundle.
     *
     * @param agentMessageDtoBuilder    The agent registration property bundle builder.
     */
    private void updateAgentOsInfo(final AgentMessageDto.AgentMessageDtoBuilder agentMessageDtoBuilder) {
        // Only one thread at a time may check and reload the cached OS info; the Discover class is used as the lock.
        synchronized (Discover.class) {
            // OS info is normally cached on startup. If it is missing, it is loaded the first time it is needed.
            if (controllerBean.getCachedAgentOsInfoProperties() == null) {
                LOGGER.info("OS info was not cached on startup. Trying to reload.");
                controllerBean.cacheAgentOsInfo();
            }
        }

        // The cache can still be null if the reload failed. In that case the agent's own OS values
        // are kept.
        if (controllerBean.getCachedAgentOsInfoProperties() != null) {
            String osName = controllerBean.getCachedAgentOsInfoProperties().get("acc.agent.override.osName");
            String osVersion = controllerBean.getCachedAgentOsInfoProperties().get("acc.agent.override.osVersion");
            String osArch = controllerBean.getCachedAgentOsInfoProperties().get("acc.agent.override.osArch");

            if (!StringUtils.isEmpty(osName)) {
                agentMessageDtoBuilder.osName(osName);
            }

            if (!StringUtils.isEmpty(osVersion)) {
                agentMessageDtoBuilder.osVersion(osVersion);
            }

            if (!StringUtils.isEmpty(osArch)) {
                agentMessageDtoBuilder.osArch(osArch);
            }
        } else {
            LOGGER.warn("OS info is not set in registration request.");
        }
    }


    /**
     * Verifies whether an agent message received from an agent is valid.  An agent message is valid if the server
     * name, process name, agent name, install path, version and platform properties are not null.
     *
     * @param agentMessageDto The agent message received from an agent.
     * @return <code>true</code> if the agent message is valid, <code>false</code> otherwise.
     */
    private static boolean isAgentMessageDtoValid(final AgentMessageDto agentMessageDto) {
        // Log level, agent type, collector details, profile and environment variables are not
        // required here.
        if ((agentMessageDto.getServerName() == null) ||
                (agentMessageDto.getProcessName() == null) ||
                (agentMessageDto.getAgentName() == null) ||
                (agentMessageDto.getInstallPath() == null) ||
                (agentMessageDto.getVersion() == null) ||
                (agentMessageDto.getPlatformProperties() == null)) {
            return false;
        }
        return true;
    }

    public String getAgentTypeAsString(final Discover.AgentType type) {
        switch (type) {
            case JAVA_AGENT:
                return "JavaAgent";
            case EP_AGENT:
                return "ep-agent";
            case APMIA_AGENT:
                return "apmia";
            case DNET_AGENT:
                return ".NetAgent";
            case UIA_AGENT:
                return "uia";
            case UMA_AGENT:
                return "uma";
            default:
                return "Unknown";
        }
    }

    @Nullable
    public Dispatcher getPluginDispatcher() {
        if (pluginManager != null)
            return pluginManager.getDispatcher();
        else
            return null;
    }


    /**
     * Calculates the client ID to be used for this tenant
     *
     * @return  the Client ID
     */

    protected String getClientID() {
        // Calculate the clientID based on the Host details and assigned controller UUID
        HostDetails hostDetails = this.getHostDetails();
        String FQDN = hostDetails.getFQDN();
        // For example, "controller.<uuid>" plus "." and the FQDN. The suffix is left out when the
        // FQDN is null or "Unknown Host".
        return "controller." + getUuid() +
                (FQDN == null || "Unknown Host".equals(FQDN) ? "" : ("." + FQDN));
    }

    private HostDetails getHostDetails() {
        if (this.hostDetails == null) {
            this.hostDetails = new HostDetails();
        }
        return this.hostDetails;
    }


    /**
     * Stops the message client.
     */

    public void stop() {
        LOGGER.info("Shutting down CA APM ACC Controller Service");

        if (messageClient != null) {
            messageClient.stop();
        }
    }


    /**
     * Returns <code>true</code> if the messageClient exists and its connection is alive or <code>false</code> otherwise.
     *
     * @return the status of the connection handling
     */

    public boolean isRunning() {
        if (messageClient != null && messageClient.isConnectionAlive()) {
            return true;
        }
        return false;
    }


    /**
     * Returns <code>true</code> if the messageClient exists and reports its connection as unauthorized.
     *
     * @return the status of the current connection
     */

    public boolean isConnectionUnauthorized() {
        return (messageClient != null && messageClient.isConnectionUnauthorized());
    }


    public String getAccUrl() {
        return accConfigServerBaseUri;
    }


    public MessageClient getMessageClient() {
        return messageClient;
    }


    public UUID getUuid() {
        return uuid;
    }


    public void setUuid(final UUID uuid) {
        this.uuid = uuid;
    }

    public void postUmaConfiguration(UmaConfigurationPostRestDto configurationDto) {
        accAgentContract.postUmaConfiguration(configurationDto);
    }

    public void postUmaApplication(final String action, final UmaApplicationPostRestDto applicationDto) {
        accAgentContract.postUmaApplication(action, applicationDto);
    }

    class PluginMessageHandler implements MessageHandler<PluginMessageDto> {
        @Override
        public void handleMessage(final PluginMessageDto data, final MessageEntity rawMessage) {
            // The postman captures the sender current at handling time. After an interruption that
            // sender is null.
            PluginPostman postman = new PluginPostman(messageSender);

            // Let the plugin updater decide whether the plugin message can be processed
            if (! pluginUpdater.pluginOK(messageSender, data, rawMessage, getUuid())) {
                return;
            }

            // If start() has not run, the message is dropped without notice.
            if (configServerMessageListener != null) {
                PluginMessageDto dataWithToken = injectSecurityToken(data);

                configServerMessageListener.onPluginMessage(dataWithToken, postman);
            }
        }

        private PluginMessageDto injectSecurityToken(final PluginMessageDto data) {
            PluginMessageDto pluginMessage = data;

            // Without a bearer token the message is passed on unchanged.
            if (accConfigServerBearerToken != null) {
                String propsJson = data.getJsonMessage();
                try {
                    // The JSON payload must be a flat object readable as Properties. The token,
                    // the trust flag and the base URI, under both URL keys, are added to it.
                    Properties properties = MAPPER.readValue(propsJson, Properties.class);
                    properties.setProperty("com.ca.apm.acc.controller.configurationServer.token", accConfigServerBearerToken);
                    properties.setProperty("com.ca.apm.acc.cs.trustSelfSignedCerts", String.valueOf(accConfigServerTrustSelfSignedCertificates));
                    // A null base URI is written as the text "null".
                    properties.setProperty("acc.broker.url", String.valueOf(accConfigServerBaseUri));
                    properties.setProperty("com.ca.apm.acc.controller.configurationServer.url", String.valueOf(accConfigServerBaseUri));

                    // A new message is built rather than the received one being changed. Every
                    // other field is copied unchanged.
                    PluginMessageDto.PluginMessageDtoBuilder cloneBuilder = PluginMessageDto.builder();
                    cloneBuilder.jmsCorrelationID(data.getJmsCorrelationID());
                    cloneBuilder.jsonMessage(MAPPER.writeValueAsString(properties));
                    cloneBuilder.pluginType(data.getPluginType());
                    cloneBuilder.pluginProtocolVersion(data.getPluginProtocolVersion());
                    cloneBuilder.checksum(data.getChecksum());
                    cloneBuilder.messageId(data.getMessageId());
                    cloneBuilder.deliveryMode(data.getDeliveryMode());
                    pluginMessage = cloneBuilder.build();
                } catch (IOException e) {
                    LOGGER.warn("Security token could not be inserted into plugin properties. Plugin might fail");
                    LOGGER.error("Error de-serializing properties while injecting auth token", e);
                }
            }
            return pluginMessage;
        }
    }


    class PluginPackageHandler implements MessageHandler<PluginPackage> {
        @Override
        public void handleMessage(final PluginPackage data, final MessageEntity rawMessage) {
            // Store the received plugin package
            pluginUpdater.storePlugin(messageSender, data, getUuid());
        }
    }

}
