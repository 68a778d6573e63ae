package com.ca.apm.contract.dto.acc;

import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An agent registration ({@code registration} true) or heartbeat (false), sent on behalf of an
 * agent by the controller {@code controllerId}. The builder's {@code build(String)} sets the agent
 * build, so the builder finishes with {@code buildInstance()}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder(buildMethodName = "buildInstance")
public class AgentMessageDto {
    private boolean registration;
    private UUID controllerId;
    private String serverName;
    private String processName;
    private String agentName;
    private String installPath;
    private String agentPid;
    private String version;
    private String build;
    private Long metricCount;
    private AgentLogLevel logLevel;
    private String type;
    private String emCollectorHost;
    private Long emCollectorPort;
    private String platformName;
    private String platformVersion;
    private String osName;
    private String osVersion;
    private String osArch;
    private String agentProfile;
    private Map<String, String> platformProperties;
    private Map<String, String> environmentVariables;
}
