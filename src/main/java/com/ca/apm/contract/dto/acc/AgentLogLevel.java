package com.ca.apm.contract.dto.acc;

/**
 * Log level of an agent, named as the agents write it in their logging properties; UNKNOWN when
 * none is found.
 */
public enum AgentLogLevel {
    UNKNOWN,
    OFF,
    FATAL,
    ERROR,
    WARN,
    INFO,
    DEBUG,
    TRACE,
    ALL
}
