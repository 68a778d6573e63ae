package com.ca.apm.acc.controller.plugin.api;

import com.ca.apm.acc.controller.plugin.api.uma.UmaService;

/**
 * What the controller offers to plugins (scripts see it as {@code accPluginApi}).
 */
public interface AccPluginApi {
    /**
     * @return the UMA agent service, or null when the controller runs without gRPC
     */
    UmaService getUmaService();
}
