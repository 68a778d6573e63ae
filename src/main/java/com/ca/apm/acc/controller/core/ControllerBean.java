/*
 * Keeps one ControllerTenant per pair of configuration-server id and tenant id, routes agent
 * registrations, metric counts and watcher messages to the right tenant, and saves its lookup maps
 * to a JSON file named after the discovery port. afterPropertiesSet prepares Gson, the JVM proxy
 * settings and the RestTemplate. A context refresh then calls start, which loads the saved maps,
 * recreates tenants under their saved UUIDs, and starts discovery and the agent watchers.
 * registerAgent turns each candidate url into a serverId and each token into a tenantId through
 * REST lookups, then gets or creates the tenant and records the agent's pid. The shared maps are
 * synchronized wrappers, and most methods that change several of them at once are synchronized on
 * this bean.
 */
package com.ca.apm.acc.controller.core;

import com.ca.apm.acc.controller.transport.http.HttpMessageClient;
import com.ca.apm.acc.controller.transport.http.util.RestTemplateUtil;
import com.ca.apm.acc.copyright.Copyright;
import com.ca.apm.acc.messaging.plugins.KeyValuePairs;
import com.ca.apm.acc.osutil.HostDetails;
import com.ca.apm.acc.plugin.Dispatcher;
import com.ca.apm.acc.plugin.IPluginManager;
import com.ca.apm.acc.plugin.PluginException;
import com.ca.apm.acc.plugin.PluginMessageResilienceManager;
import com.ca.apm.acc.plugin.impl.DefaultPluginShell;
import com.ca.apm.acc.plugin.impl.ScriptPlugin;
import com.ca.apm.acc.utils.SecureLoggerFactory;
import com.ca.apm.contract.dto.acc.APMMetricCountMessageDto;
import com.ca.apm.contract.dto.acc.AgentMessageDto;
import com.ca.apm.contract.dto.acc.AgentStateChangeMessageDto;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.ContextStoppedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.core.task.TaskExecutor;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

@ConfigurationProperties(prefix = "com.ca.apm.acc.controller")
@Copyright("Copyright (c) 2017 CA. All rights reserved.")
public class ControllerBean implements InitializingBean {
    private static final Logger LOGGER = SecureLoggerFactory.getLogger(ControllerBean.class);
    /**
     * The %d is filled with the discovery port in getConfigFile, so controllers on different ports
     * in one directory keep separate files; port 51914 gives AccControllerConfig-51914.json.
     */
    private static final String DEFAULT_CONFIG_FILE_NAME_PATTERN = "AccControllerConfig-%d.json";
    private static final String DEFAULT_CONFIG_BASE_DIR = "./bin";
    /**
     * Schemes accepted for agentManager.url values in registerAgent; the scheme is lowercased
     * before this check, so an upper-case HTTPS also passes.
     */
    private static final List<String> SUPPORTED_URI_SCHEMAS = Arrays.asList("http", "https", "ws", "wss");
    private static final Pattern WEBSOCKET_SCHEMA_PREFIX_PATTERN = Pattern.compile("^ws(?<sec>s?)://");
    /**
     * Removes one trailing slash; registerAgent applies it after resolving a URI against the root,
     * so the base url ends with the port instead of a slash.
     */
    private static final Pattern TRAILING_SOLIDUS_PATTERN = Pattern.compile("/$");
    /**
     * Matches a key of four pipe-separated parts whose last part is all digits, i.e.
     * server|process|agent|tenantId; "h|p|a|7" matches and "h|p|a" does not, and loadConfiguration
     * migrates keys that fail to match.
     */
    private static final Pattern SPA_TENANT_ID_PATTERN = Pattern.compile("[^|]+\\|[^|]+\\|[^|]+\\|[0-9]+");

    @Autowired
    private Environment env;

    @Autowired
    private TaskExecutor taskExecutor;

    @Autowired
    private TaskScheduler taskScheduler;

    @Autowired
    private ApplicationContext context;

    /**
     * Passed into every ControllerTenant and used by cacheAgentOsInfo to find the script
     * directory.
     */
    @Autowired
    IPluginManager pluginManager;

    @Autowired
    PluginUpdater pluginUpdater;

    @Autowired
    AgentWatcher agentWatcher;

    @Value("${com.ca.apm.acc.appVersion}")
    private String appVersion;

    @Value("${com.ca.apm.acc.messagingApiVersion:1.0}")
    private Float messagingApiVersion;

    @Value("${com.ca.apm.acc.controller.configurationServer.url:https://localhost:8443}")
    private String accConfigServerBaseUri;

    @Value("${com.ca.apm.acc.controller.configurationServer.context:/apm/appmap/acc/}")
    private String accConfigServerContext;

    @Value("${com.ca.apm.acc.controller.configurationServer.token:dummyToken}")
    private String accConfigServerBearerToken;

    @Value("${com.ca.apm.acc.controller.configurationServer.proxy.host:}")
    private String accConfigServerProxyHost;

    /**
     * The #{null} default leaves the port null when the property is unset.
     */
    @Value("${com.ca.apm.acc.controller.configurationServer.proxy.port:#{null}}")
    private Integer accConfigServerProxyPort;

    @Value("${com.ca.apm.acc.controller.configurationServer.proxy.user.name:}")
    private String accConfigServerProxyUsername;

    @Value("${com.ca.apm.acc.controller.configurationServer.proxy.password:}")
    private String accConfigServerProxyPassword;

    @Value("${com.ca.apm.acc.controller.configurationServer.proxy.realm:}")
    private String accConfigServerProxyRealm;

    @Value("${com.ca.apm.acc.cs.trustSelfSignedCerts:false}")
    private boolean accConfigServerTrustSelfSignedCertificates;

    /**
     * Poll interval handed to every tenant's message client through messageClientConfiguration.
     */
    @Value("${com.ca.apm.acc.cs.http.polltime.seconds:10}")
    private long messagePollTimeInSeconds;

    @Value("${com.ca.apm.acc.controller.pluginMessage.storeAndForward:true}")
    private boolean pluginMessageResilience;

    /**
     * Directory that holds the config file and is set as the plugin message resilience root; an
     * empty value is replaced by the current directory in getConfigDir.
     */
    @Value("${com.ca.apm.acc.cs.agentInstallHome:./bin}")
    private String agentInstallHome;

    /**
     * Created in startDiscovery, cleared in stopDiscovery, and replaceable through
     * setAgentDiscovery.
     */
    private Discover agentDiscovery;

    @Value("${com.ca.apm.acc.controller.discoverAgentPort:51914}")
    private int discoverAgentPort;

    /**
     * Running tenants by (serverId, tenantId); only createControllerTenant adds entries, while
     * checkControllerTenants and stop remove them. This map is not saved: start rebuilds it from
     * controllerUuidMap.
     */
    Map<ControllerTenantKey, ControllerTenant> controllerTenantMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Agent pid to the tenant key it registered under; agentMetricCount, sendAgentWatcherMessage
     * and agentDown find the running tenant through it.
     */
    Map<String, ControllerTenantKey> agentPidControllerTenantMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Keys are server|process|agent|tenantId and values are the pid last registered under that
     * key; getManagedAgents rebuilds its agents from these keys.
     */
    Map<String, String> agentSPAagentPidMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Tenant key to the UUID the tenant was created with; it is saved so a restart recreates each
     * tenant under the same UUID.
     */
    Map<ControllerTenantKey, UUID> controllerUuidMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Base url to the serverId returned by that url's commandCenter endpoint; it caches the lookup
     * and lets start find a url for a saved serverId.
     */
    Map<String, String> urlServerIdMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Tenant key to its known bearer tokens; index 0 is the token in use, and
     * getTenantTokenAndRotateTokens reorders the stored list in place.
     */
    Map<ControllerTenantKey, List<String>> tenantIdTokensMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * server|process|agent key, with no tenant part, to the tenant that agent last registered
     * with; kept in memory only and read by getControllerTenantForSpa.
     */
    Map<String, ControllerTenant> controllerTenantBySpa = Collections.synchronizedMap(new HashMap<>());

    /**
     * Built in afterPropertiesSet and used by accRestGetRequestJson for the commandCenter and
     * information lookups.
     */
    RestTemplate restTemplate;
    /**
     * Stays null until cacheAgentOsInfo succeeds, and keeps its previous value when a later call
     * fails.
     */
    private Map<String, String> cachedAgentOsInfoProperties;
    /**
     * Gson with complex map key serialization, so maps keyed by ControllerTenantKey are written as
     * key/value pairs and not through toString; it reads and writes the config file and parses the
     * OS info reply.
     */
    private Gson gson;
    private HostDetails hostDetails;

    @Override
    public void afterPropertiesSet() throws Exception {
        gson = new GsonBuilder().enableComplexMapKeySerialization().create();
        setAdditionalSystemProperties();
        initHttpProxy();
        // The trusting variant is chosen only when trustSelfSignedCerts is true.
        restTemplate = accConfigServerTrustSelfSignedCertificates ?
                RestTemplateUtil.createTrustingRestTemplate() : RestTemplateUtil.createRestTemplate();

        LOGGER.debug("System Properties: {}", System.getProperties());
        LOGGER.debug("Environment Variables: {}", System.getenv());

        LOGGER.debug("agentInstallHome {}", agentInstallHome);
        LOGGER.debug("accConfigServerTrustSelfSignedCertificates {}", accConfigServerTrustSelfSignedCertificates);
        LOGGER.debug("pluginMessageResilience {}", pluginMessageResilience);
    }

    /**
     * Ties the service to the Spring context: a refresh starts it and a context stop stops it.
     */
    @EventListener
    public void onApplicationEvent(final ContextRefreshedEvent e) {
        start();
    }

    @EventListener
    public void onApplicationEvent(final ContextStoppedEvent e) {
        stop();
    }

    /**
     * Applies the configured proxy to the whole JVM through the standard http and https proxy
     * properties, with an empty nonProxyHosts list. When a username is set, a default
     * Authenticator answers proxy challenges only; for any other requestor type it returns null,
     * so server challenges get no credentials from it.
     */
    private void initHttpProxy() {
        System.setProperty("http.proxyHost", accConfigServerProxyHost);
        System.setProperty("http.proxyPort", "" + accConfigServerProxyPort);
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("https.proxyHost", accConfigServerProxyHost);
        System.setProperty("https.proxyPort", "" + accConfigServerProxyPort);
        System.setProperty("https.nonProxyHosts", "");
        if (accConfigServerProxyUsername != null && !accConfigServerProxyUsername.isEmpty()) {
            final String username = accConfigServerProxyUsername;
            final String pass = accConfigServerProxyPassword;

            Authenticator.setDefault(new Authenticator() {
                @Override
                @Nullable
                protected PasswordAuthentication getPasswordAuthentication() {
                    if (getRequestorType() == RequestorType.PROXY) {
                        return new PasswordAuthentication(username, pass.toCharArray());
                    } else {
                        return null;
                    }
                }
            });
        }
    }

    /**
     * Loads the saved maps first, because each tenant is recreated from controllerUuidMap with a
     * url found by reverse lookup in urlServerIdMap and with the current head token. Discovery
     * starts next, and the parent agent watcher is scheduled only if discovery started.
     * agentWatcher.start runs either way, unless an IllegalArgumentException, such as an invalid
     * config directory from getConfigDir, ends the method early.
     */
    public void start() {
        try {
            LOGGER.info("Activating APM ACC Controller Service");

            loadConfiguration();

            for (@SuppressWarnings({"rawtypes", "CodeBlock2Expr", "Anonymous2MethodRef"}) Map.Entry<ControllerTenantKey, UUID> e : controllerUuidMap.entrySet()) {
                final ControllerTenantKey controllerTenantKey = e.getKey();

                final String serverId = controllerTenantKey.serverId;
                final String tenantId = controllerTenantKey.tenantId;
                // urlServerIdMap maps url to serverId, so this takes the first url whose value
                // equals the serverId; when several urls share one server, the one chosen depends
                // on the hash map's iteration order.
                final Optional<String> accUrlOpt = urlServerIdMap.entrySet().stream()
                        .filter(entry -> Objects.equals(serverId, entry.getValue()))
                        .map(Map.Entry::getKey)
                        .findFirst();
                if (accUrlOpt.isPresent()) {
                    final String accUrl = accUrlOpt.get();
                    // A shift of 0 leaves the token order as stored and returns its head.
                    final String token = getTenantTokenAndRotateTokens(controllerTenantKey, 0);
                    if (token == null) {
                        LOGGER.error("No token for tenant {}:{} - ControllerTenant create failed", serverId, tenantId);
                        continue;
                    }
                    // This is the same UUID as e.getValue(); reusing the saved UUID keeps the
                    // tenant's identity across restarts.
                    final UUID extUuid = controllerUuidMap.get(new ControllerTenantKey(serverId, tenantId));
                    LOGGER.info("Recreating Controller Tenant {} for url: {}, serverId: {}, tenant: {}", extUuid, accUrl, serverId, tenantId);
                    final Optional<ControllerTenant> controllerTenant = createControllerTenant(accUrl, token, serverId, tenantId, extUuid);
                    if (controllerTenant.isPresent()) {
                        LOGGER.info("ControllerTenant created");
                    } else {
                        LOGGER.warn("ControllerTenant create failed");
                    }
                } else {
                    LOGGER.error("Cannot find accUrl for ControllerTenant {} {}:{} - ControllerTenant create failed", e.getValue(), serverId, tenantId);
                }
            }

            final boolean isStarted = startDiscovery();
            if (isStarted) {
                final String agentPid = getAgentPid();
                if (agentPid != null) {
                    LOGGER.info("Controller started by Agent with pid: {}", agentPid);
                    scheduleAgentProcessWatcher(agentPid);
                }
            }

            agentWatcher.start(this);
        } catch (IllegalArgumentException e) {
            LOGGER.error("Failed to start CA APM ACC Controller Service", e);
        }
    }

    /**
     * Runs 5 seconds after each previous run ends. Each tenant whose connection is unauthorized
     * and that has at least two tokens is stopped, removed, and recreated under the same UUID and
     * url with the next token; tenants with a single token are left alone. Tokens [A,B,C] rotated
     * by 1 become [C,A,B], so C is used next.
     */
    @Scheduled(fixedDelay = 5 * 1000)
    public synchronized void checkControllerTenants() {
        // Matches are collected into a list first, so controllerTenantMap is not modified while
        // its entry stream is still running.
        final List<Map.Entry<ControllerTenantKey, ControllerTenant>> controllerTenant2Restarts = controllerTenantMap.
                entrySet().stream().filter(
                        // get unauthorized tenants
                        // if we have more than one token
                        e -> e.getValue().isConnectionUnauthorized()
                                && tenantIdTokensMap.get(e.getKey()) != null
                                && tenantIdTokensMap.get(e.getKey()).size() > 1
                ).collect(Collectors.toList());
        if (!controllerTenant2Restarts.isEmpty()) {
            LOGGER.warn("Found not running ControllerTenants due to authorization failure - restarting");
            controllerTenant2Restarts.forEach(e -> {
                final ControllerTenant eValue = e.getValue();
                final ControllerTenantKey eKey = e.getKey();
                final UUID ctUuid = eValue.getUuid();
                final String ctAccUrl = eValue.getAccUrl();
                final String ctServerId = eKey.serverId;
                final String ctTenantId = eKey.tenantId;
                // stop and remove
                LOGGER.info("Restarting ControllerTenant due to authorization failure using next available token: {} (tenant {}, server {})", ctUuid, ctTenantId, ctAccUrl);
                try {
                    eValue.stop();
                    // Removal happens only when stop does not throw; if stop throws, the old
                    // tenant stays in the map and createControllerTenant returns that same
                    // instance instead of building a new one.
                    controllerTenantMap.remove(eKey);
                } catch (Exception ex) {
                    LOGGER.warn("ControllerTenant stop failed: {}", ctUuid, ex);
                }
                // start with new token and new list priority
                String token = getTenantTokenAndRotateTokens(eKey, 1);
                if (token == null) {
                    LOGGER.error("No token for tenant {}:{} - ControllerTenant create failed", ctServerId, ctTenantId);
                } else {
                    createControllerTenant(ctAccUrl, token, ctServerId, ctTenantId, ctUuid);
                    // Saves the rotated token order so the next start begins with the same token.
                    storeConfiguration();
                }
            });
        }
    }

    /**
     * If discovery cannot start, stopApplication shuts down the whole application and this returns
     * false.
     */
    private synchronized boolean startDiscovery() {
        this.agentDiscovery = new Discover(this, agentWatcher, false, taskExecutor, getDiscoverAgentPort());

        final boolean isStarted = this.agentDiscovery.start();
        if (isStarted) {
            LOGGER.info("Discovery service created and started");
            return true;
        } else {
            stopApplication();
            return false;
        }
    }

    /**
     * Clearing the field makes a second call do nothing.
     */
    private synchronized void stopDiscovery() {
        if (this.agentDiscovery != null) {
            this.agentDiscovery.stop();
            this.agentDiscovery = null;
        }
    }

    /**
     * Returns null when no plugin manager was injected.
     */
    @Nullable
    public Dispatcher getPluginDispatcher() {
        if (pluginManager != null) {
            return pluginManager.getDispatcher();
        }
        return null;
    }

    /**
     * Stops discovery, then every tenant; a tenant that throws is logged and the others are still
     * stopped before the map is cleared. The saved and persisted maps stay as they are, so start
     * can recreate the tenants.
     */
    public void stop() {
        LOGGER.info("Shutting down CA APM ACC Controller Service");
        stopDiscovery();

        this.controllerTenantMap.forEach((k, controllerTenant) -> {
            LOGGER.info("Stopping ControllerTenant {}", k);
            try {
                controllerTenant.stop();
            } catch (Exception e) {
                LOGGER.warn("ControllerTenant stop failed", e);
            }
        });
        this.controllerTenantMap.clear();
    }

    /**
     * Called when discovery cannot start; SpringApplication.exit closes the application context
     * after the service has been stopped.
     */
    public void stopApplication() {
        LOGGER.info("Shutting down CA APM ACC Controller Application");
        stop();

        SpringApplication.exit(context);
    }

    /**
     * Exposes the log directory and file name as system properties, resolving a relative
     * logging.file.name against user.dir; "logs/acc.log" with user.dir /opt/x gives directory
     * /opt/x/logs and name acc.log.
     */
    private void setAdditionalSystemProperties() {
        if (env != null) {
            final String file = env.getProperty("logging.file.name");
            final Path logPath = Paths.get(file);

            final File logFile = logPath.isAbsolute() ?
                    logPath.toFile() : Paths.get(System.getProperty("user.dir"), file).toFile();
            System.setProperty("acc.controller.logs.dir", logFile.getParent());
            System.setProperty("acc.controller.logs.fileName", logFile.getName());
        }
    }

    /**
     * When enabled (the default is true), the ParentAgentProcessWatcher first runs 60 seconds from
     * now and then repeats at the configured interval in milliseconds, 300000 by default. It is
     * also registered as an agent status listener, so it learns of agent state changes.
     */
    private void scheduleAgentProcessWatcher(final String agentPid) {
        final boolean taskEnabled = Boolean.parseBoolean(
                env.getProperty("acc.controller.parent.process.watcher.task.enabled", "true"));

        if (taskEnabled) {
            final ParentAgentProcessWatcher parentWatcher =
                    new ParentAgentProcessWatcher(agentPid, this);

            final long future = System.currentTimeMillis() + 60 * 1000;
            taskScheduler.scheduleAtFixedRate(parentWatcher, new Date(future),
                    Long.parseLong(env.getProperty("acc.controller.parent.process.watcher.interval", "300000")));  // 5 minutes
            agentWatcher.addAgentStatusListener(parentWatcher);
        }
    }

    private int getDiscoverAgentPort() {
        return discoverAgentPort;
    }

    /**
     * Must be set before start, because the port names the config file and is passed to Discover.
     */
    void setDiscoverAgentPort(final int discoverAgentPort) {
        this.discoverAgentPort = discoverAgentPort;
    }

    public void setTaskExecutor(final TaskExecutor te) {
        taskExecutor = te;
    }

    public Discover getAgentDiscovery() {
        return agentDiscovery;
    }

    public void setAgentDiscovery(final Discover agentDiscovery) {
        this.agentDiscovery = agentDiscovery;
    }

    /**
     * start treats a non-null value as the pid of the agent that started this controller and
     * watches that process.
     */
    @Nullable
    public String getAgentPid() {
        return env != null ? env.getProperty("acc.agent.pid") : null;
    }

    /**
     * The lookup key has no tenant part, so this returns the tenant from that agent's most recent
     * registration.
     */
    public synchronized Optional<ControllerTenant> getControllerTenantForSpa(String serverName, String processName, String agentName) {
        final String spa = createSpa(serverName, processName, agentName);
        return Optional.ofNullable(controllerTenantBySpa.get(spa));
    }

    /**
     * Builds an ordered list of candidate connections: the agent's agentManager.url values sorted
     * by their numeric suffix, all using the agent's agentManager.credential, followed by the
     * controller's own url and token when both are set. Candidates are tried in turn. For the
     * first one that works, this resolves serverId and tenantId, gets or creates the tenant,
     * updates the pid maps, saves them if they changed, and delegates to the tenant. An exception
     * moves on to the next candidate; if none succeeds, the result is empty.
     */
    public synchronized Optional<AgentMessageDto> registerAgent(final Discover.AgentRegistration ar, final Discover.AgentType agtType, final boolean isRegistration) {
        String agentPid = null;

        //
        // Get all urls and token for registration
        //

        final List<ServerConnection> serverConnections = new ArrayList<>();
        final String arToken = ar.properties.get("agentManager.credential");
        if (StringUtils.hasText(arToken)) {
            // The part of the key after the prefix is parsed as an integer for sorting, so url.10
            // sorts after url.2.
            for (final String key : ar.properties.keySet().stream()
                    .filter(k -> k.startsWith("agentManager.url."))
                    .sorted(Comparator.comparing(k -> Integer.valueOf(k.substring("agentManager.url.".length()))))
                    .collect(Collectors.toList())) {
                try {
                    final URI kUri = new URI(ar.properties.get(key));
                    if (kUri.getScheme() == null || !SUPPORTED_URI_SCHEMAS.contains(kUri.getScheme().toLowerCase())) {
                        LOGGER.warn("Ignoring url {} - no schema or unsupported schema", ar.properties.get(key));
                        continue;
                    }
                    // Resolving against the root drops the path, query and fragment and keeps
                    // scheme, host and port; the trailing slash is then removed and ws or wss is
                    // mapped to http or https. A wss url with port 8443 and path /a/b becomes an
                    // https url with the same host and port and no path.
                    String accUrl = TRAILING_SOLIDUS_PATTERN.matcher(kUri.resolve("/").toASCIIString()).replaceFirst("");
                    accUrl = WEBSOCKET_SCHEMA_PREFIX_PATTERN.matcher(accUrl).replaceFirst("http${sec}://");
                    serverConnections.add(new ServerConnection(accUrl, arToken));
                } catch (URISyntaxException e) {
                    LOGGER.warn("Ignoring URL {} - invalid URL", ar.properties.get(key));
                    String accUrl = ar.properties.get(key);
                    accUrl = "http://" + accUrl.split(":")[0] + ":8088";
                    serverConnections.add(new ServerConnection(accUrl, arToken));
                }
            }
        } else {
            LOGGER.debug("No token provided on agent registration - using controller connection url and token");
        }

        // The controller's own connection is always tried after every agent-provided url.
        if (StringUtils.hasText(accConfigServerBaseUri) && StringUtils.hasText(accConfigServerBearerToken)) {
            serverConnections.add(new ServerConnection(accConfigServerBaseUri, accConfigServerBearerToken));
        }

        agentPid = ar.properties.get("acc.agent.pid");
        LOGGER.info("Registration/Heartbeat AgentPid: {}", agentPid);

        for (final ServerConnection serverConnection : serverConnections) {
            final String accUrl = serverConnection.accUrl;
            final String token = serverConnection.token;

            LOGGER.debug("Validating agent registration url {}", accUrl);
            try {
                boolean dirtyConf = false;

                final String serverId;
                // The serverId is fetched once per url and then cached; the first commandCenter
                // entry's serverId is used, and a missing one makes this candidate fail.
                if (!urlServerIdMap.containsKey(accUrl)) {
                    final JsonNode commandCenterRespJson = accRestGetRequestJson(accUrl + accConfigServerContext + "/apm/acc/private/commandCenter/", token);
                    final JsonNode serverIdNode = commandCenterRespJson.at("/_embedded/commandCenter/0/serverId");
                    if (serverIdNode.isMissingNode()) {
                        throw new IllegalStateException("No CommandCenter instance found on Acc server");
                    }
                    serverId = serverIdNode.asText();
                    urlServerIdMap.put(accUrl, serverId);

                    dirtyConf = true;
                } else {
                    serverId = urlServerIdMap.get(accUrl);
                }

                final String tenantId;
                // The tenant is found by token: the first tenant key whose token list contains
                // this token supplies the tenantId. Otherwise the information endpoint is queried
                // and the token is appended to that tenant's list, which is how one tenant gathers
                // several tokens for rotation.
                final Optional<Map.Entry<ControllerTenantKey, List<String>>> ctTokenEntry = tenantIdTokensMap.entrySet()
                        .stream()
                        .filter(e -> e.getValue() != null)
                        .filter(e -> e.getValue().contains(token))
                        .findFirst();
                if (!ctTokenEntry.isPresent()) {
                    final JsonNode tenantRespJson = accRestGetRequestJson(accUrl + accConfigServerContext + "/information", token);
                    // asInt returns 0 when the field is missing, so such a reply maps to tenant
                    // "0".
                    tenantId = String.valueOf(tenantRespJson.at("/user/internalTenantId").asInt());
                    ControllerTenantKey ctKey = new ControllerTenantKey(serverId, tenantId);
                    List<String> ctTokens = tenantIdTokensMap.get(ctKey);
                    if (ctTokens == null) {
                        ctTokens = new ArrayList<>();
                    }
                    ctTokens.add(token);
                    tenantIdTokensMap.put(ctKey, ctTokens);

                    dirtyConf = true;
                } else {
                    tenantId = ctTokenEntry.get().getKey().tenantId;
                }

                final String agentSPA = createSpa(ar);

                // A null UUID means an existing tenant for the key is reused as it is, and a new
                // one gets a random UUID.
                final Optional<ControllerTenant> optionalControllerTenant = createControllerTenant(accUrl, token, serverId, tenantId, null);
                if (!optionalControllerTenant.isPresent()) {
                    return Optional.empty();
                }

                final ControllerTenant controllerTenant = optionalControllerTenant.get();
                controllerTenantBySpa.put(agentSPA, controllerTenant);

                // Host h, process p and agent a under tenant 7 give the key h|p|a|7.
                final String agentSPAAndTenantId = agentSPA + "|" + tenantId;
                final String previousAgentPid = agentSPAagentPidMap.get(agentSPAAndTenantId);

                // the SPA|tenant key now maps to a different pid, so the old pid's tenant mapping is outdated
                if (previousAgentPid != null && !Objects.equals(agentPid, previousAgentPid)) {
                    agentPidControllerTenantMap.remove(previousAgentPid);
                }

                agentSPAagentPidMap.put(agentSPAAndTenantId, agentPid);
                agentPidControllerTenantMap.put(agentPid, new ControllerTenantKey(serverId, tenantId));

                // Saves only when a lookup added something new or the pid changed, so heartbeats
                // from an already known agent do not rewrite the file.
                if (dirtyConf || !Objects.equals(agentPid, previousAgentPid)) {
                    storeConfiguration();
                }

                return controllerTenant.registerAgent(ar, agtType, isRegistration);
            } catch (Exception e) {
                LOGGER.warn("Ignoring agent registration url {} because of exception: {}", accUrl, e.getMessage());
                LOGGER.info("Exception", e);
            }
        }

        // The N/A fallbacks are used only for this log message.
        final String agentSPA = createSpa(
                ar.properties.getOrDefault("acc.agent.hostname", "N/A"),
                ar.properties.getOrDefault("acc.agent.processname", "N/A"),
                ar.properties.getOrDefault("acc.agent.name", "N/A")
        );
        LOGGER.error("Cannot register agent \"{}\" - no valid accUrl/token provided", agentSPA);

        return Optional.empty();
    }

    @NotNull
    private static String createSpa(final Discover.AgentRegistration ar) {
        final String serverName = ar.properties.get("acc.agent.hostname");
        final String processName = ar.properties.get("acc.agent.processname");
        final String agentName = ar.properties.get("acc.agent.name");
        return createSpa(serverName, processName, agentName);
    }

    @NotNull
    private static String createSpa(final String serverName, final String processName, final String agentName) {
        return serverName + '|' + processName + '|' + agentName;
    }

    /**
     * Get-or-create keyed by (serverId, tenantId): an existing tenant is returned unchanged even
     * if accUrl or token differ. A new tenant uses extUuid or a random UUID, is started before
     * being added to the map, and the maps are then saved. The Optional returned is never empty.
     */
    private synchronized Optional<ControllerTenant> createControllerTenant(final String accUrl, final String token, final String serverId, final String tenantId, final UUID extUuid) {
        final ControllerTenantKey controllerTenantKey = new ControllerTenantKey(serverId, tenantId);
        ControllerTenant controllerTenant = controllerTenantMap.get(controllerTenantKey);
        if (controllerTenant == null) {
            final UUID uuid = extUuid == null ? UUID.randomUUID() : extUuid;
            controllerUuidMap.put(controllerTenantKey, uuid);
            controllerTenant = new ControllerTenant(this, uuid, accUrl, accConfigServerContext,
                    token, appVersion, messagingApiVersion,
                    accConfigServerTrustSelfSignedCertificates,
                    pluginManager, pluginUpdater, agentWatcher, env);

            controllerTenant.start();
            controllerTenantMap.put(controllerTenantKey, controllerTenant);

            storeConfiguration();
        }
        return Optional.of(controllerTenant);
    }

    /**
     * Finds the tenant through the agent's pid; an agent that has not registered, or whose tenant
     * is not running, gets an empty result.
     */
    public Optional<APMMetricCountMessageDto> agentMetricCount(final Discover.AgentRegistration ar) {
        String agentPid;
        agentPid = ar.properties.get("acc.agent.pid");
        LOGGER.info("MetricCount AgentPid: {}", agentPid);
        final ControllerTenantKey controllerTenantKey = agentPidControllerTenantMap.get(agentPid);
        final ControllerTenant controllerTenant = controllerTenantKey == null ? null : controllerTenantMap.get(controllerTenantKey);
        if (controllerTenant != null) {
            return controllerTenant.agentMetricCount(ar);
        } else {
            LOGGER.error("Cannot find ControllerTenant for agentPid: {}", agentPid);
            return Optional.empty();
        }
    }

    /**
     * May be null; see cacheAgentOsInfo.
     */
    public Map<String, String> getCachedAgentOsInfoProperties() {
        return cachedAgentOsInfoProperties;
    }

    /**
     * The parameters shadow the fields of the same names, so each tenant's own uuid, url, context
     * and token are used. The proxy, certificate trust, poll interval and store-and-forward
     * settings come from this bean.
     */
    public HttpMessageClient.Configuration messageClientConfiguration(final UUID uuid, final String accConfigServerBaseUri,
                                                    final String accConfigServerContext, final String accConfigServerBearerToken) {
        return HttpMessageClient.Configuration.builder()
                .uuid(uuid)
                .accConfigServerBaseUri(accConfigServerBaseUri)
                .accConfigServerContext(accConfigServerContext)
                .accConfigServerBearerToken(accConfigServerBearerToken)
                .accConfigServerProxyHost(accConfigServerProxyHost)
                .accConfigServerProxyPort(accConfigServerProxyPort)
                .accConfigServerProxyUsername(accConfigServerProxyUsername)
                .accConfigServerProxyPassword(accConfigServerProxyPassword)
                .accConfigServerProxyRealm(accConfigServerProxyRealm)
                .accConfigServerTrustSelfSignedCertificates(accConfigServerTrustSelfSignedCertificates)
                .messagePollTimeInSeconds(messagePollTimeInSeconds)
                .pluginMessageResilience(pluginMessageResilience)
                .build();
    }

    // fetches extended os details through the osinfo script and caches them
    public void cacheAgentOsInfo() {
        LOGGER.info("Caching OS info");
        // Runs osinfo.groovy from the plugin manager's directory with a 30 second timeout, parses
        // the reply as JSON KeyValuePairs, and replaces the cached properties with its map.
        final int scriptTimeout = 30;
        final String scriptName = "osinfo.groovy";
        try {
            LOGGER.debug("Calling out to {} to fetch extended os info", scriptName);
            @SuppressWarnings("deprecation")
            final DefaultPluginShell sp = new ScriptPlugin(scriptTimeout * 1000L);
            final IPluginManager pluginManager = this.pluginManager;
            LOGGER.trace("plugin manager is {}", pluginManager);
            final String pluginsDir = pluginManager.getDirectory();
            LOGGER.debug("plugins dir {}", pluginsDir);
            sp.setDirectory(Paths.get(pluginsDir));
            sp.setContent(scriptName);
            final String response = sp.invoke(null);
            LOGGER.debug("Response is: {}", response);
            final KeyValuePairs osInfo = gson.fromJson(response, KeyValuePairs.class);
            // A null reply makes fromJson return null, so getProperties throws a
            // NullPointerException, which is handled below.
            cachedAgentOsInfoProperties = osInfo.getProperties();
        } catch (PluginException e) {
            LOGGER.warn("There was an error invoking os details plugin during caching OS info: ", e);
        } catch (java.lang.IllegalArgumentException e) {
            LOGGER.warn("IllegalArgumentException invoking os details plugin during caching OS info: ", e);
        } catch (NullPointerException e) {
            LOGGER.warn("NullPointerException invoking os details plugin during caching OS info: ", e);
        }
    }

    /**
     * Sends a GET that accepts JSON, adds the bearer header only when a token is given, rejects
     * non-2xx statuses, and parses the body into a tree; JSON parse errors are rethrown as
     * IllegalStateException.
     */
    private JsonNode accRestGetRequestJson(final String url, final String token) {
        try {
            final MultiValueMap<String, String> avHeaders = new LinkedMultiValueMap<>();
            avHeaders.add("Accept", "application/json");
            if (token != null) {
                avHeaders.add("Authorization", "Bearer " + token);
            }
            final HttpEntity<String> avEntity = new HttpEntity<>(avHeaders);

            final ResponseEntity<String> response = restTemplate.exchange(
                    url, HttpMethod.GET, avEntity, String.class
            );
            final HttpStatus status = response.getStatusCode();
            LOGGER.debug("Got HTTP status code {} for {}", status, url);
            if (!status.is2xxSuccessful()) {
                throw new IllegalStateException("Invalid response for HTTP GET: " + response.getStatusCode().getReasonPhrase());
            }
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonBody = mapper.readTree(response.getBody());
            LOGGER.debug("{}", jsonBody);
            return jsonBody;
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Nullable
    public synchronized String getTenantTokenAndRotateTokens(ControllerTenantKey controllerTenantKey, int shiftDistance) {
        final List<String> tokens = tenantIdTokensMap.get(controllerTenantKey);
        if (tokens == null || tokens.isEmpty()) {
            return null;
        } else {
            Collections.rotate(tokens, shiftDistance);
            return tokens.get(0);
        }
    }

    private File getConfigDir() {
        // An empty agentInstallHome is replaced by "." and the field keeps that value. Missing
        // directories are created, and an IllegalArgumentException is thrown if the directory
        // still does not exist; start catches it.
        if (!StringUtils.hasLength(agentInstallHome)) {
            agentInstallHome = ".";
        }
        File configDir = new File(agentInstallHome);
        configDir.mkdirs();
        if (!configDir.exists()) {
            throw new IllegalArgumentException("Invalid configuration directory: " + configDir);
        }
        return configDir;
    }

    private File getConfigFile() {
        return new File(getConfigDir(), String.format(DEFAULT_CONFIG_FILE_NAME_PATTERN, getDiscoverAgentPort()));
    }

    /**
     * Called from start; it also gives PluginMessageResilienceManager the config directory. The
     * maps are loaded only when the saved hostname equals the current one, so a file from another
     * host is ignored and tenants get new UUIDs. Any read or parse error resets all five maps to
     * empty.
     */
    synchronized private void loadConfiguration() {
        File configFile = getConfigFile();

        PluginMessageResilienceManager.getInstance().setAgentInstallRootHome(getConfigDir());

        if (configFile.exists()) {
            try (FileReader reader = new FileReader(configFile)) {
                final ControllerTenantUUIDsConfiguration configuration = gson.fromJson(reader, ControllerTenantUUIDsConfiguration.class);
                HostDetails hostDetails = getHostDetails();
                if (Objects.equals(hostDetails.getHostName(), configuration.hostname)) {
                    // If the JSON lacks one of these maps, copying null into a HashMap throws, and
                    // the catch below resets every map.
                    agentPidControllerTenantMap = Collections.synchronizedMap(new HashMap<>(configuration.agentPidControllerTenantMap));
                    agentSPAagentPidMap = Collections.synchronizedMap(new HashMap<>(configuration.agentSPAagentPidMap));
                    controllerUuidMap = Collections.synchronizedMap(new HashMap<>(configuration.controllerTenantsUUIDMap));
                    tenantIdTokensMap = Collections.synchronizedMap(new HashMap<>(configuration.tenantIdTokensMap));
                    urlServerIdMap = Collections.synchronizedMap(new HashMap<>(configuration.urlServerIdMap));

                    // migrate SPA keys without tenant to SPA|tenant keys
                    final Set<String> updatedSPAkeys = new HashSet<>();
                    final Map<String, String> updateMap = new HashMap<>();
                    // Converts keys saved without a tenant part: key k for pid p becomes
                    // k|tenantId of p's tenant key, so "h|p|a" with pid 42 on tenant 7 becomes
                    // "h|p|a|7". Keys whose pid has no tenant are dropped. Removals and insertions
                    // wait until after the loop so the map is not changed while it is being
                    // iterated.
                    agentSPAagentPidMap.forEach((spaKey, pid) -> {
                        if (!SPA_TENANT_ID_PATTERN.matcher(spaKey).matches()) {
                            updatedSPAkeys.add(spaKey);
                            if (agentPidControllerTenantMap.containsKey(pid)) {
                                final ControllerTenantKey controllerTenantKey = agentPidControllerTenantMap.get(pid);

                                final String migratedSPAkey = spaKey + "|" + controllerTenantKey.tenantId;
                                updateMap.put(migratedSPAkey, pid);
                                LOGGER.debug("Configuration load: migrating SPA pid key from {} to {}",
                                        spaKey, migratedSPAkey);
                            } else {
                                LOGGER.warn("Configuration load: cannot migrate SPA pid key {} - pid {} is not known",
                                        spaKey, pid);
                            }
                        }
                    });
                    updatedSPAkeys.forEach(k -> agentSPAagentPidMap.remove(k));
                    agentSPAagentPidMap.putAll(updateMap);
                    // end of migration code

                    LOGGER.info("Controller Tenants UUIDs loaded. Number of tenants: {}, tokens: {}, server urls: {}",
                            controllerUuidMap.size(), tenantIdTokensMap.size(), urlServerIdMap.size());
                } else {
                    LOGGER.warn("Loaded Controller Tenants UUIDs configuration does not match with current hostname - new UUIDs will be generated");
                }
            } catch (Exception e) {
                agentPidControllerTenantMap = Collections.synchronizedMap(new HashMap<>());
                agentSPAagentPidMap = Collections.synchronizedMap(new HashMap<>());
                controllerUuidMap = Collections.synchronizedMap(new HashMap<>());
                tenantIdTokensMap = Collections.synchronizedMap(new HashMap<>());
                urlServerIdMap = Collections.synchronizedMap(new HashMap<>());
                LOGGER.warn("Cannot read Controller Tenants UUIDs configuration - new UUIDs will be generated", e);
            }
        }
    }

    @SuppressWarnings("RedundantThrows")
    synchronized public void storeConfiguration() {
        ControllerTenantUUIDsConfiguration configuration = new ControllerTenantUUIDsConfiguration();
        HostDetails hostDetails = getHostDetails();
        configuration.hostname = hostDetails.getHostName();
        configuration.agentPidControllerTenantMap = new HashMap<>(agentPidControllerTenantMap);
        configuration.agentSPAagentPidMap = new HashMap<>(agentSPAagentPidMap);
        configuration.controllerTenantsUUIDMap = new HashMap<>(controllerUuidMap);
        configuration.tenantIdTokensMap = new HashMap<>(tenantIdTokensMap);
        configuration.urlServerIdMap = new HashMap<>(urlServerIdMap);

        File configFile = getConfigFile();
        try (FileWriter writer = new FileWriter(configFile)) {
            gson.toJson(configuration, ControllerTenantUUIDsConfiguration.class, writer);
        } catch (IOException e) {
            LOGGER.warn("Cannot write Controller Tenants UUIDs configuration", e);
        }
    }

    /**
     * Creates one HostDetails on first use and reuses it for every later call.
     */
    synchronized private HostDetails getHostDetails() {
        if (hostDetails == null) {
            hostDetails = new HostDetails();
        }
        return hostDetails;
    }

    /**
     * Finds the tenant through the agent's pid; when none is found, the message is logged and not
     * sent.
     */
    public void sendAgentWatcherMessage(AgentWatcher.ManagedAgent ma, AgentStateChangeMessageDto msg) {
        final ControllerTenantKey controllerTenantKey = agentPidControllerTenantMap.get(ma.getAgentPid());
        final ControllerTenant controllerTenant = controllerTenantKey == null ? null : controllerTenantMap.get(controllerTenantKey);
        if (controllerTenant == null) {
            LOGGER.warn("Cannot sent agentWatcher message to controller tenant: {} pid {}: {} ",
                    ma.getUid(), ma.getAgentPid(), msg);
        } else {
            controllerTenant.getMessageClient().getMessageSender().sendMessage(null, msg);
        }
    }

    /**
     * Splits each key on '|' and builds a ManagedAgent from the first three parts plus the pid for
     * every key with exactly four parts, ignoring the tenant part; keys of any other length are
     * skipped. Results are keyed by uid, so when two entries give the same uid, the one visited
     * last wins.
     */
    public Map<String, AgentWatcher.ManagedAgent> getManagedAgents() {
        final Map<String, AgentWatcher.ManagedAgent> managedAgents = new HashMap<>();
        agentSPAagentPidMap.forEach((k, v) -> {
            final String[] spaTidComponents = k.split("\\|");
            if (spaTidComponents.length != 4) {
                LOGGER.warn("Skipping incomplete spaTid agent id: {}", k);
            } else {
                AgentWatcher.ManagedAgent ma = new AgentWatcher.ManagedAgent(
                        spaTidComponents[0], spaTidComponents[1], spaTidComponents[2], v);
                managedAgents.put(ma.getUid(), ma);
            }
        });
        return managedAgents;
    }

    /**
     * Removes the pid's tenant mapping, its SPA|tenant entry and the per-agent tenant lookup, then
     * saves the maps. The running ControllerTenant is not stopped.
     */
    public void agentDown(AgentWatcher.ManagedAgent ma) {
        final ControllerTenantKey controllerTenantKey = agentPidControllerTenantMap.get(ma.getAgentPid());
        if (controllerTenantKey == null) {
            LOGGER.warn("Cannot remove agent from records: {} pid {}", ma.getUid(), ma.getAgentPid());
        } else {
            final ControllerTenantKey ctk = agentPidControllerTenantMap.remove(ma.getAgentPid());
            if (ctk != null) {
                // there might be many SPA which has the same pid (because of SPA parts which are not unique)
                // but only one SPA|tenant key will have pid
                agentSPAagentPidMap.remove(ma.getUid() + "|" + ctk.tenantId);
                controllerTenantBySpa.remove(ma.getUid());
            }
            storeConfiguration();
        }
    }

    /**
     * Shape of the saved JSON file, whose keys are these field names; renaming a field makes
     * existing files load with that map null, which leads loadConfiguration to reset every map.
     */
    @SuppressWarnings({"unused", "MismatchedQueryAndUpdateOfCollection"})
    static class ControllerTenantUUIDsConfiguration {
        public String hostname;
        public Map<String, ControllerTenantKey> agentPidControllerTenantMap;
        public Map<String, String> agentSPAagentPidMap;
        public Map<ControllerTenantKey, UUID> controllerTenantsUUIDMap;
        public Map<ControllerTenantKey, List<String>> tenantIdTokensMap;
        public Map<String, String> urlServerIdMap;
    }

    /**
     * Map key of (serverId, tenantId). equals and hashCode use both fields, so a key must not be
     * changed while it is stored in a map.
     */
    @SuppressWarnings("unused")
    public static class ControllerTenantKey {
        public String serverId;
        public String tenantId;

        public ControllerTenantKey(final String serverId, final String tenantId) {
            this.serverId = serverId;
            this.tenantId = tenantId;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final ControllerTenantKey that = (ControllerTenantKey) o;
            return Objects.equals(serverId, that.serverId) &&
                    Objects.equals(tenantId, that.tenantId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(serverId, tenantId);
        }
    }

    /**
     * One candidate url with its bearer token, tried in list order by registerAgent.
     */
    static class ServerConnection {
        public String accUrl;
        public String token;

        public ServerConnection(final String accUrl, final String token) {
            this.accUrl = accUrl;
            this.token = token;
        }
    }
}
