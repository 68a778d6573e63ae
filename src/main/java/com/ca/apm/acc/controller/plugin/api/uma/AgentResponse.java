package com.ca.apm.acc.controller.plugin.api.uma;

/**
 * The UMA agent's answer to a command.
 */
public interface AgentResponse {
    /** The names are those of the gRPC enum. */
    enum Status {
        SUCCESS, FAILED
    }

    /** The names are those of the gRPC enum. */
    enum AgentException {
        NONE, DEPLOYMENT_NOT_AVAILABLE
    }

    String getMessage();

    Status getStatus();

    AgentException getException();
}
