package com.ca.apm.contract.dto.acc;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An application seen by the UMA agent serverName|processName|agentName, posted to the config
 * server with an action (ADD, UPDATE or DELETE).
 */
@Data
@Accessors(chain = true)
public class UmaApplicationPostRestDto {
    private String serverName;
    private String processName;
    private String agentName;
    private String containerId;
    private String containerName;
    private String podName;
    private String podIp;
    private String namespace;
    private String ownerName;
    private UmaWorkloadTypeRestDto owner;
    private UmaAppAgentTechnologyRestDto umaAppAgentTechnology;
    private UmaAttachTypeRestDto attachType;
    private String agentVersion;
    private UmaApplicationAutoAttachStatusRestDto autoAttachStatus;
    private String detailedMessage;
    private Map<String, String> configuration;
    private UmaAgentConfigurationTypeRestDto agentConfigurationType;
}
