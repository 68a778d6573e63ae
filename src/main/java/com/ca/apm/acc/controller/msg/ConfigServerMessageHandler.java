/*
 * Receives a plugin message and hands it to the tenant's plugin dispatcher. Before dispatching, it
 * copies the message's correlation ID, message ID, delivery mode and protocol version onto the
 * postman, so that replies the plugin sends through it carry these values. If the tenant has no
 * dispatcher, or an IllegalStateException escapes the lookup or the dispatch, no plugin is called.
 * Instead, an error of kind PLUGIN_FRAMEWORK_ERROR is sent back through the same postman, with the
 * message's plugin type, correlation ID and message ID. The tenant is fixed at construction, while
 * the postman is supplied with each call.
 */
package com.ca.apm.acc.controller.msg;

import com.ca.apm.acc.controller.core.ControllerTenant;
import com.ca.apm.acc.copyright.Copyright;
import com.ca.apm.acc.plugin.Dispatcher;
import com.ca.apm.acc.plugin.IPostman;
import com.ca.apm.acc.utils.SecureLoggerFactory;
import com.ca.apm.contract.dto.acc.PluginMessageDto;
import com.ca.apm.contract.dto.acc.PluginServiceErrorMessageDto;

import org.slf4j.Logger;

/**
 * {@code ConfigServerMessageHandler} forwards received plugin messages to the
 * plugin dispatcher of the controller tenant.
 */
@Copyright("Copyright (c) 2014 CA.  All rights reserved.")
public class ConfigServerMessageHandler implements ConfigServerMessageListener {
    private static final Logger LOGGER = SecureLoggerFactory.getLogger(ConfigServerMessageHandler.class);
    /**
     * The tenant is asked for its dispatcher on every message rather than once, so a dispatcher
     * that appears or goes away later is seen on the next message.
     */
    private final ControllerTenant controllerProcess;

    /**
     * Initialize a new {@code ConfigServerMessageHandler}.
     *
     * @param controllerProcess tenant providing the plugin dispatcher
     */
    public ConfigServerMessageHandler(final ControllerTenant controllerProcess) {
        this.controllerProcess = controllerProcess;
    }

    /**
     * Dispatches the plugin message, or reports an error through the postman
     * when no dispatcher is available.
     *
     * @param event received plugin message
     * @param postman postman used to send responses and errors
     */
    @Override
    public void onPluginMessage(final PluginMessageDto event, final IPostman postman) {
        // Debug logs only the routing fields; the trace line below adds the full JSON body, so
        // payloads reach the log only at trace level.
        LOGGER.debug("onPluginMessage[{}-{},{}]", event.getPluginType(), event.getJmsCorrelationID(), event.getDeliveryMode());
        LOGGER.trace("onPluginMessage[{}-{},{}]{}", event.getPluginType(), event.getJmsCorrelationID(), event.getDeliveryMode(), event.getJsonMessage());

        try {
            Dispatcher dispatcher = controllerProcess.getPluginDispatcher();

            if (dispatcher!=null) {
                // These setters run before callPlugin because the plugin may answer through this
                // postman during the call, and its replies are addressed with these values.
                postman.setJMSCorrelationID(event.getJmsCorrelationID());
                postman.setMessageId(event.getMessageId());
                postman.setDeliveryMode(event.getDeliveryMode());
                postman.setPluginProtocolVersion(event.getPluginProtocolVersion());
                dispatcher.callPlugin(event.getPluginType(), event.getJsonMessage(), postman, event);
            } else {
                LOGGER.debug("onPluginMessage: Error - Dispatcher is NULL");
                // Error reply for a tenant with no dispatcher; it echoes the plugin type,
                // correlation ID and message ID so the sender can match it to its request.
                PluginServiceErrorMessageDto.PluginServiceErrorMessageDtoBuilder pse = PluginServiceErrorMessageDto.builder();
                pse.pluginType(event.getPluginType());
                pse.errorKind(PluginServiceErrorMessageDto.ErrorKind.PLUGIN_FRAMEWORK_ERROR);
                pse.errorMessage("Error - Dispatcher is NULL");
                pse.jmsCorrelationID(event.getJmsCorrelationID());
                pse.messageId(event.getMessageId());
                postman.sendErrorMessage(pse.build());
            }
        } catch (IllegalStateException ise) {
            // Reached when the dispatcher lookup, a postman setter or the plugin call throws
            // IllegalStateException; this reply differs from the null case only in its text, and
            // any other runtime exception is not caught here and goes to the caller.
            LOGGER.debug("onPluginMessage: Dispatcher is not running");

            PluginServiceErrorMessageDto.PluginServiceErrorMessageDtoBuilder pse = PluginServiceErrorMessageDto.builder();
            pse.pluginType(event.getPluginType());
            pse.errorKind(PluginServiceErrorMessageDto.ErrorKind.PLUGIN_FRAMEWORK_ERROR);
            pse.errorMessage("Error - Dispatcher is not running");
            pse.jmsCorrelationID(event.getJmsCorrelationID());
            pse.messageId(event.getMessageId());
            postman.sendErrorMessage(pse.build());
        }

    }

}
