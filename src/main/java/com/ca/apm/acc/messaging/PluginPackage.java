package com.ca.apm.acc.messaging;

import com.ca.apm.acc.plugins.PluginDetails;

import java.util.UUID;

/**
 * A plugin pushed by the config server, read from its mailbox JSON by Gson. originalJSON is the
 * plugin request that asked for the package.
 */
public class PluginPackage {
    private UUID messageId;
    private String jmsCorrelationID;
    private String originalJSON;
    private PluginDetails details;

    public UUID getMessageId() {
        return messageId;
    }

    public String getJMSCorrelationID() {
        return jmsCorrelationID;
    }

    public String getOriginalJSON() {
        return originalJSON;
    }

    public PluginDetails getDetails() {
        return details;
    }
}
