package com.ca.apm.contract.dto.acc;

/**
 * How an agent is attached to a UMA application; the names are those of the agent's gRPC enum.
 */
public enum UmaAttachTypeRestDto {
    SIDECAR,
    DYNAMIC
}
