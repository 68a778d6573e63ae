/*
 * Decodes mailbox messages from the configuration server and hands them to the handler dispatch
 * inherited from MessageHandlerFactory. processMail chooses the path by message type: plugin
 * packages are parsed with Gson, plugin messages with Jackson, and every other type is logged and
 * dropped. Nothing here runs on its own thread; work happens only when HttpMessageClient calls
 * processMail.
 */
package com.ca.apm.acc.controller.transport.http;

import com.ca.apm.acc.messaging.MessageHandlerFactory;
import com.ca.apm.acc.messaging.PluginPackage;
import com.ca.apm.contract.dto.acc.MailboxMessageDto;
import com.ca.apm.contract.dto.acc.MessageType;
import com.ca.apm.contract.dto.acc.PluginMessageDto;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpMessageReceiver extends MessageHandlerFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpMessageReceiver.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Gson GSON = new Gson();

    /**
     * Handling is driven by processMail calls from the client, not by anything started here.
     */
    @Override
    public void startHandling() {
        // Intentional no-op
    }

    void processMail(final MailboxMessageDto message) {
        MessageType messageType = message.getType();
        // Only PLUGIN_MESSAGE and PLUGIN_PACKAGE are routed; each other type produces a warning
        // and nothing else.
        switch (messageType) {
            case PLUGIN_MESSAGE:
                processPluginMessage(message);
                break;
            case PLUGIN_PACKAGE:
                processPluginPackage(message);
                break;
            default:
                LOGGER.warn("Ignoring message of type {}", messageType);
                break;
        }
    }

    private void processPluginPackage(final MailboxMessageDto message) {
        // The guard repeats the switch's check so that a direct call with any other type fails
        // with IllegalArgumentException.
        if (!MessageType.PLUGIN_PACKAGE.equals(message.getType())) {
            throw new IllegalArgumentException("Expecting only " + MessageType.PLUGIN_PACKAGE + " message");
        }
        // Gson reports malformed JSON with unchecked exceptions, which this method does not catch,
        // so they reach the caller.
        PluginPackage pluginPackage = GSON.fromJson(message.getMessage(), PluginPackage.class);
        handleMessage(PluginPackage.class, pluginPackage, null);
    }

    private void processPluginMessage(@NotNull final MailboxMessageDto message) {
        if (!MessageType.PLUGIN_MESSAGE.equals(message.getType())) {
            throw new IllegalArgumentException("Expecting only " + MessageType.PLUGIN_MESSAGE + " message");
        }

        try {
            // Unlike the package path, a Jackson IOException is caught below and the message is
            // logged as lost and not retried.
            PluginMessageDto pluginMessage = MAPPER.readValue(message.getMessage(), PluginMessageDto.class);
            LOGGER.info("Received plugin message with id: {}", pluginMessage.getJmsCorrelationID());
            handleMessage(PluginMessageDto.class, pluginMessage, null);
        } catch (IOException e) {
            LOGGER.error("Error de-serializing {}. Message lost", MessageType.PLUGIN_MESSAGE, e);
        }
    }
}
