package com.ca.apm.contract.dto.acc;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Tells the config server that a requested plugin cannot be run here, and why. originalJSON is
 * the request that was not run.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PluginCompatibilityNotificationMessageDto {
    private UUID controllerID;
    private String jmsCorrelationID;
    private String pluginType;
    private ErrorKind errorKind;
    private String originalJSON;
    private Float pluginProtocolVersion;
    private Float pluginRuntimeVersion;
    private boolean pluginsUpdatable;

    public enum ErrorKind {
        PLUGIN_NOT_FOUND,
        PLUGIN_OUT_OF_DATE,
        INCOMPATIBLE_RUNTIME,
        INCOMPATIBLE_PROTOCOL
    }
}
