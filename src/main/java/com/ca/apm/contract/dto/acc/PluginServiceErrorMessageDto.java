/*
 * Lombok gives this class getters, setters, both constructors and a builder; errorKind tells which
 * of the three failures kept the request from being answered.
 */
package com.ca.apm.contract.dto.acc;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Reports that a plugin request could not be answered.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PluginServiceErrorMessageDto {
    /**
     * These carry the ids of the plugin request being answered.
     */
    private UUID messageId;
    private String jmsCorrelationID;
    private String pluginType;
    private ErrorKind errorKind;
    private String errorMessage;
    private String causeErrorMessage;

    public enum ErrorKind {
        PLUGIN_NOT_FOUND,
        PLUGIN_EXECUTION_ERROR,
        PLUGIN_FRAMEWORK_ERROR
    }
}
