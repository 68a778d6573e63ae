package com.ca.apm.acc.controller.plugin.api.uma;

import java.util.concurrent.Future;

/**
 * Commands a plugin can send to the UMA agent over its open upgrade stream.
 */
public interface UmaService {
    /** The kind of workload that owns the application; the names are those of the gRPC enum. */
    enum WorkloadType {
        DEPLOYMENT, DAEMONSET, STATEFULSET, REPLICASET, JOB, CRONJOB, POD
    }

    /**
     * Asks the UMA agent to upgrade the application agent of a workload to an image.
     *
     * @param podName may be null or empty
     * @return the agent's answer
     */
    Future<AgentResponse> sendUmaApplicationUpgradeRequest(WorkloadType owner, String ownerName, String namespace, String podName, String imageName);
}
