package com.ca.apm.contract.dto.acc;

/**
 * Attach status of a UMA application; the names are those of the agent's gRPC enum.
 */
public enum UmaApplicationAutoAttachStatusRestDto {
    PENDING,
    ATTACHED,
    DETACHED,
    FAILED
}
