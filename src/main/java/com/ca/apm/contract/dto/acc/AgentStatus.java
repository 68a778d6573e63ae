/*
 * The two states an agent state change reports, ACTIVE or DOWN.
 */
package com.ca.apm.contract.dto.acc;

public enum AgentStatus {
    ACTIVE,
    DOWN
}
