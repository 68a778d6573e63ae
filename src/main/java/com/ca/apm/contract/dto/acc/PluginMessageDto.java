package com.ca.apm.contract.dto.acc;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A plugin request from the config server, and the plugin's response sent back with the same
 * message id. The field names are the JSON keys for both Jackson and Gson.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PluginMessageDto {
    private UUID messageId;
    private String jmsCorrelationID;
    private int deliveryMode;
    private String pluginType;
    private Float pluginProtocolVersion;
    private String checksum;
    private String jsonMessage;
}
