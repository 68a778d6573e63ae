package com.ca.apm.contract.dto.acc;

/**
 * Kind of agent configuration of a UMA application; the names are those of the agent's gRPC enum.
 */
public enum UmaAgentConfigurationTypeRestDto {
    DEFAULT,
    CUSTOM
}
