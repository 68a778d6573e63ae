package com.ca.apm.contract.dto.acc;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Acknowledges a plugin package pushed by the config server; errorCause is set when it failed.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PluginPackageAckMessageDto {
    private UUID controllerID;
    private UUID messageId;
    private String jmsCorrelationID;
    private String pluginType;
    private String originalJSON;
    private AckKind ackKind;
    private String errorCause;

    public enum AckKind {
        ACK_OK,
        ACK_FAILED
    }
}
