/*
 * Carries a plugin's outcome back to the requester; Dispatcher calls the two send methods from
 * pool threads, and the setters supply correlation, id, delivery and protocol details for the
 * reply.
 */
package com.ca.apm.acc.plugin;

import com.ca.apm.contract.dto.acc.PluginServiceErrorMessageDto;

import java.util.UUID;

public interface IPostman {
	
	public void sendErrorMessage(PluginServiceErrorMessageDto error);
	
	public void sendResponseMessage(String pluginType, String response);

	public void setJMSCorrelationID(String correlationId);

	public void setMessageId(UUID messageId);
	
	public void setDeliveryMode(int deliveryMode);

	/**
	 * the plugin protocol version for after plugin invoke
	 * @param pluginProtocolVersion
	 */
	void setPluginProtocolVersion(Float pluginProtocolVersion);
	
}
