package com.ca.apm.contract.dto.acc;

import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A cluster or namespace configuration (config map) reported by the UMA agent
 * serverName|processName|agentName.
 */
@Data
@Accessors(chain = true)
public class UmaConfigurationPostRestDto {
    private String serverName;
    private String processName;
    private String agentName;
    private String namespace;
    private UmaConfigurationTypeRestDto configurationType;
    private UUID configMapUid;
    private Map<String, String> configuration;
}
