package com.ca.apm.contract.dto.acc;

/**
 * Technology of a UMA application; the names are those of the agent's gRPC enum.
 */
public enum UmaAppAgentTechnologyRestDto {
    JAVA,
    DOTNET,
    NODEJS,
    PHP,
    PYTHON
}
