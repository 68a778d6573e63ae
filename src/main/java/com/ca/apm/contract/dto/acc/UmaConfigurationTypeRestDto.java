package com.ca.apm.contract.dto.acc;

/**
 * Scope of a UMA configuration; the names are those of the agent's gRPC enum.
 */
public enum UmaConfigurationTypeRestDto {
    CLUSTER,
    NAMESPACE;

    public static UmaConfigurationTypeRestDto fromValue(final String value) {
        return valueOf(value);
    }
}
