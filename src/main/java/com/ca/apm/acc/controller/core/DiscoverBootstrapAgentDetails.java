/*
 * Adds bootstrap-version details to an agent's discovery data. It reads a comma-separated list of
 * bootstrap versions from the agent's platform properties. For each version it rewrites the agent
 * profile path to point at that version's directory and loads that profile as a properties file.
 * It then writes the version, plus any package server and profile IDs found, back into the same
 * platform properties map under numbered keys. Callers build an instance with withAgent and then
 * call populateBootstrapAgentDetails, which changes the given agent in place. The agent type picks
 * which path pattern and replacement pair does the rewrite.
 */
package com.ca.apm.acc.controller.core;

import com.ca.apm.contract.dto.acc.AgentMessageDto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.http.util.Args;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Searches for provided bootstrap versions and their corresponding entity IDs so that we have them described in
 * discovery data.
 */
public class DiscoverBootstrapAgentDetails {
    private static final Logger LOGGER = LoggerFactory.getLogger(DiscoverBootstrapAgentDetails.class);

    /**
     * The first key holds the comma-separated version list. Output keys are the details prefix, a
     * 1-based index and one of the three suffixes below, e.g.
     * introscope.agent.bootstrap.versions.details.2.acc.server.id.
     */
    public static final String BOOTSTRAP_VERSIONS_AVAILABLE = "introscope.agent.bootstrap.versions.available";
    public static final String BOOTSTRAP_VERSIONS_DETAILS_PREFIX = "introscope.agent.bootstrap.versions.details";

    /**
     * The first suffix names the entry for the version itself; the other two are read from each
     * version's profile and copied out under the same names.
     */
    static final String BOOTSTRAP_VERSION = "bootstrap.version";
    static final String PACKAGE_PROFILE_ID = "acc.package.id";
    static final String PACKAGE_SERVER_ID = "acc.server.id";

    /**
     * In each template, %s receives the version and the $n references keep the separators around
     * it. The .NET template uses $4 because its pattern nests an extra group inside the first one,
     * so the version is group 3 and the closing separator is group 4.
     */
    private static final String JAVA_REPLACEMENT_FORMAT = "$1%s$3";
    private static final String DOTNET_REPLACEMENT_FORMAT = "$1%s$4";
    private static final String APMIA_REPLACEMENT_FORMAT = "$1%s$3";

    /**
     * Each pattern captures the directory name that follows a marker directory, with either / or \
     * as separator, e.g. /releases/10.7/ in a Java path or /agent-releases/10.7/ for APMIA; the
     * .NET pattern accepts several alternative markers.
     */
    private static final Pattern JAVA_BOOTSTRAP_REGEXP = Pattern.compile("([/\\\\]releases[/\\\\])([^/\\\\]*)([/\\\\])");
    private static final Pattern DOTNET_BOOTSTRAP_REGEXP = Pattern.compile(
        "([/\\\\](\\.{0,1}caapm|CA APM[/\\\\]Introscope)[/\\\\])([^/\\\\]*)([/\\\\])");
    private static final Pattern APMIA_BOOTSTRAP_REGEXP =
        Pattern.compile("([/\\\\]agent-releases[/\\\\])([^/\\\\]*)([/\\\\])");

    private final AgentMessageDto agent;
    private final Discover.AgentType agtType;

    private DiscoverBootstrapAgentDetails(final AgentMessageDto agent,
        final Discover.AgentType agtType) {
        this.agent = agent;
        this.agtType = agtType;
    }

    /**
     * Rejects a null agent up front; agtType is not checked here, and any type other than Java,
     * APMIA or .NET later leaves the agent untouched.
     */
    public static DiscoverBootstrapAgentDetails withAgent(final AgentMessageDto agent,
        final Discover.AgentType agtType) {
        Args.notNull(agent, "agent");
        return new DiscoverBootstrapAgentDetails(agent, agtType);
    }

    /**
     * Changes the agent's own platform properties map and returns that same agent. It returns
     * early, unchanged, when no versions are listed, before the profile check, so agents without
     * bootstrap versions never reach the exception below.
     */
    public AgentMessageDto populateBootstrapAgentDetails() {
        List<String> bootstrapVersionsAvailable = getBootstrapVersionsAvailable(agent.getPlatformProperties());
        if (bootstrapVersionsAvailable.isEmpty()) {
            return agent;
        }

        String agentProfilePath = agent.getAgentProfile();
        // A profile path is required because each version's profile is located by rewriting it.
        if (agentProfilePath == null || agentProfilePath.trim().isEmpty()) {
            throw new IllegalStateException("No agent profile for agent: " + agent.getAgentName());
        }

        Pattern bootstrapPattern;
        String bootstrapReplacement;
        switch (agtType) {
            case JAVA_AGENT:
                bootstrapPattern = JAVA_BOOTSTRAP_REGEXP;
                bootstrapReplacement = JAVA_REPLACEMENT_FORMAT;
                break;
            case APMIA_AGENT:
                bootstrapPattern = APMIA_BOOTSTRAP_REGEXP;
                bootstrapReplacement = APMIA_REPLACEMENT_FORMAT;
                break;
            case DNET_AGENT:
                bootstrapPattern = DOTNET_BOOTSTRAP_REGEXP;
                bootstrapReplacement = DOTNET_REPLACEMENT_FORMAT;
                break;
            default:
                return agent;
        }

        // Indices start at 1 and follow list order, so the first listed version gets details.1.*;
        // every entry uses up an index even when its profile cannot be loaded.
        int bootstrapVersionCounter = 1;
        for (String bootstrapVersion : bootstrapVersionsAvailable) {
            processBootstrapVersion(
                bootstrapVersion, bootstrapVersionCounter, bootstrapPattern, bootstrapReplacement, agentProfilePath);
            bootstrapVersionCounter++;
        }

        return agent;
    }

    private void processBootstrapVersion(final String bootstrapVersion,
                                         final int bootstrapVersionCounter,
                                         final Pattern bootstrapPattern,
                                         final String bootstrapReplacement,
                                         final String agentProfilePath) {
        // replaceFirst swaps only the first matching directory name; when nothing matches, the
        // path stays as it is and the current profile is read. Example: Java path
        // /opt/agent/releases/10.7/core/config/IntroscopeAgent.profile with version 11.0 becomes
        // /opt/agent/releases/11.0/core/config/IntroscopeAgent.profile.
        String bootstrapVersionAgentProfilePath =
            bootstrapPattern.matcher(agentProfilePath).replaceFirst(String.format(bootstrapReplacement,
                bootstrapVersion));

        Properties properties = new Properties();

        // A missing or unreadable file is logged and leaves properties empty, so only the version
        // key is written below; the stack trace is logged at debug level only.
        try (InputStream inputStream = Files.newInputStream(Paths.get(bootstrapVersionAgentProfilePath))) {
            LOGGER.debug("Loading agent profile file {}", bootstrapVersionAgentProfilePath);
            properties.load(inputStream);
        } catch (IOException e) {
            LOGGER.warn("Cannot load agent profile file {}", bootstrapVersionAgentProfilePath);
            LOGGER.debug("Cannot load agent profile file {}", bootstrapVersionAgentProfilePath, e);
        }

        String packageServerId = properties.getProperty(PACKAGE_SERVER_ID);
        String packageProfileId = properties.getProperty(PACKAGE_PROFILE_ID);

        // The version entry is always written, but each ID only when the profile defines it, so
        // readers of these keys must allow either ID key to be absent.
        agent.getPlatformProperties().put(BOOTSTRAP_VERSIONS_DETAILS_PREFIX + "." + bootstrapVersionCounter + "."
            + BOOTSTRAP_VERSION, bootstrapVersion);
        LOGGER.debug("Discovered bootstrap version: {}", bootstrapVersion);

        if (packageServerId != null) {
            agent.getPlatformProperties()
                .put(BOOTSTRAP_VERSIONS_DETAILS_PREFIX + "." + bootstrapVersionCounter + "."
                + PACKAGE_SERVER_ID, packageServerId);
            LOGGER.debug("Discovered package server ID: {}", packageServerId);
        }

        if (packageProfileId != null) {
            agent.getPlatformProperties()
                .put(BOOTSTRAP_VERSIONS_DETAILS_PREFIX + "." + bootstrapVersionCounter + "."
                + PACKAGE_PROFILE_ID, packageProfileId);
            LOGGER.debug("Discovered package profile ID: {}", packageProfileId);
        }
    }


    /**
     * Parse the list of available bootstrap versions
     *
     * @param platformProperties The platformProperties coming from the agent
     * @return {@code List<String>} of available versions or empty list if none
     */
    private List<String> getBootstrapVersionsAvailable(final Map<String, String> platformProperties) {
        // Example: " 11.0, 12.0 " gives [11.0, 12.0]. A missing or blank value gives an empty
        // list, which makes the caller return without changing anything.
        List<String> versionsAvailable = new ArrayList<>();
        String versionsAvailableString = platformProperties.get(BOOTSTRAP_VERSIONS_AVAILABLE);
        if (versionsAvailableString != null && !versionsAvailableString.trim().isEmpty()) {
            String[] versionsAvailableItems = versionsAvailableString.split(",");
            for (String versionsAvailableItem : versionsAvailableItems) {
                versionsAvailable.add(versionsAvailableItem.trim());
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Parsed versions available: {} from: {}", versionsAvailable, versionsAvailableString);
        }
        return versionsAvailable;
    }
}
