package com.ca.apm.contract.dto.acc;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Reports that the agent serverName|processName|agentName went ACTIVE or DOWN.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AgentStateChangeMessageDto {
    private String serverName;
    private String processName;
    private String agentName;
    private AgentStatus status;
}
