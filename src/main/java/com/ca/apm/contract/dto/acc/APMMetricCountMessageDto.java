package com.ca.apm.contract.dto.acc;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Reports the metric count of an agent; the count is null when the agent sent none.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class APMMetricCountMessageDto {
    private String agentHost;
    private String agentProcess;
    private String agentName;
    private String agentInstallPath;
    private String agentVersion;
    private Integer metricCount;
}
