/*
 * Sends a plugin's replies and errors through a MessageSender, addressed with the correlation ID,
 * message ID, delivery mode and protocol version set on it beforehand. The setters must run before
 * the send methods, as ConfigServerMessageHandler does, because the sends read these fields at
 * call time. A reply goes to a destination named by the message ID's string; an error goes with a
 * null destination.
 */
package com.ca.apm.acc.controller.msg;

import com.ca.apm.acc.copyright.Copyright;
import com.ca.apm.acc.messaging.MessageSender;
import com.ca.apm.acc.plugin.IPostman;
import com.ca.apm.acc.utils.SecureLoggerFactory;
import com.ca.apm.contract.dto.acc.PluginServiceErrorMessageDto;

import java.util.UUID;

import org.slf4j.Logger;

@Copyright("Copyright (c) 2014 CA.  All rights reserved.")
public class PluginPostman implements IPostman {
	private static final Logger LOGGER = SecureLoggerFactory.getLogger(PluginPostman.class);

	private final MessageSender messageSender;
	/**
	 * These fields hold only the last value set, and each later set overwrites it for every
	 * following send.
	 */
	private String correlationID;
    // persistent delivery by default
    private int deliveryMode = 2;
	private UUID messageId;
    private Float pluginProtocolVersion;

    public PluginPostman(MessageSender messageSender) {
		this.messageSender = messageSender;
	}

	@Override
	public void sendErrorMessage(PluginServiceErrorMessageDto error) {
		// An error that already has a message ID is sent unchanged. An error without one gets a
		// copy carrying this postman's message ID. If no message ID was set here either, the error
		// goes out as it is.
		if (error.getMessageId() == null && messageId != null) {
			error = cloneErrorWithMessageId(error, messageId);
		}

		messageSender.sendPluginErrorMessage(null, error);
	}

	private PluginServiceErrorMessageDto cloneErrorWithMessageId(final PluginServiceErrorMessageDto original, final UUID messageId) {
		final PluginServiceErrorMessageDto.PluginServiceErrorMessageDtoBuilder cloneBuilder = PluginServiceErrorMessageDto.builder();
		cloneBuilder.messageId(messageId);
		cloneBuilder.errorMessage(original.getErrorMessage());
		cloneBuilder.errorKind(original.getErrorKind());
		cloneBuilder.pluginType(original.getPluginType());
		cloneBuilder.causeErrorMessage(original.getCauseErrorMessage());
		// The copy takes the correlation ID set on this postman, not the one in the original
		// error.
		cloneBuilder.jmsCorrelationID(correlationID);
		return cloneBuilder.build();
	}

	@Override
	public void sendResponseMessage(String pluginType, String jsonResponse) {
        // A null or empty response is only logged at debug level and nothing is sent; for example,
        // an empty string from a plugin produces no message.
        if (jsonResponse != null && !jsonResponse.isEmpty()) {
            messageSender.sendPluginMessage(messageId.toString(), pluginType, pluginProtocolVersion, jsonResponse, deliveryMode, correlationID);
        } else {
            LOGGER.debug("Ignoring blank response from Plugin {}", pluginType);
        }
	}

	@Override
	public void setJMSCorrelationID(String correlationID) {
		this.correlationID = correlationID;
	}

	@Override
	public void setMessageId(UUID messageId) {
		this.messageId = messageId;
	}

	@Override
	public void setDeliveryMode(int deliveryMode) {
		this.deliveryMode = deliveryMode;
	}

    public Float getPluginProtocolVersion() {
        return pluginProtocolVersion;
    }

    @Override
    public void setPluginProtocolVersion(final Float pluginProtocolVersion) {
        this.pluginProtocolVersion = pluginProtocolVersion;
    }
}
