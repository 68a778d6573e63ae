/*
 * A message sender whose every method shown here does nothing, so messages, blobs and plugin
 * errors passed to it are dropped; one shared instance is handed out through getInstance, and the
 * private constructor stops other instances being made.
 */
package com.ca.apm.acc.controller.msg;

import com.ca.apm.acc.messaging.MessageSender;
import com.ca.apm.contract.dto.acc.PluginServiceErrorMessageDto;

/**
 * A message sender that does NO-OP on all calls.
 */
public class NoOpMessageSender extends MessageSender {

    /**
     * Created when the class is initialised; every caller of getInstance gets this same object.
     */
    private static final NoOpMessageSender INSTANCE = new NoOpMessageSender();

    private NoOpMessageSender() {
    }

    public static MessageSender getInstance() {
        return INSTANCE;
    }

    @Override
    public void sendMessage(String destination, Object msgObj) {

    }

    @Override
    public void sendPluginErrorMessage(String destination, PluginServiceErrorMessageDto error) {

    }

    public void sendMessage(String destination, Object msgObj, int deliveryMode, int priority, long timeToLive) {

    }

    @Override
    public void sendPluginMessage(String destination, String pluginType, Float protocolVersion, String msg, int deliveryMode, String jmsCorrelationID) {

    }

    public void sendBlob(String destination, String filePath, String baseDir, String pluginType, Float protocolVersion, String correlationID, int deliveryMode) {

    }
}
