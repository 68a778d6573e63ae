/*
 * Lombok gives this class getters, setters, both constructors and a builder; the boxed fields may
 * stay null, while pluginsUpdatable defaults to false.
 */
package com.ca.apm.contract.dto.acc;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Registers a controller with the config server.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ControllerMessageDto {
    /**
     * The controller id, which also names the controller's queue.
     */
    private UUID id;
    private List<String> hostNames;
    private List<String> ipAddresses;
    private String osName;
    private String osVersion;
    private String osArch;
    private Float messagingApiVersion;
    private String version;
    private String buildNo;
    private Float pluginRuntimeVersion;
    private boolean pluginsUpdatable;
}
