package com.ca.apm.contract.dto.acc;

/**
 * Kind of workload that owns a UMA application; the names are those of the agent's gRPC enum.
 */
public enum UmaWorkloadTypeRestDto {
    DEPLOYMENT,
    DAEMONSET,
    STATEFULSET,
    REPLICASET,
    JOB,
    CRONJOB,
    POD
}
