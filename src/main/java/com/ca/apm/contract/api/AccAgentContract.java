package com.ca.apm.contract.api;

import com.ca.apm.contract.dto.ResponseEntity;
import com.ca.apm.contract.dto.acc.APMMetricCountMessageDto;
import com.ca.apm.contract.dto.acc.AgentMessageDto;
import com.ca.apm.contract.dto.acc.AgentStateChangeMessageDto;
import com.ca.apm.contract.dto.acc.ControllerMessageDto;
import com.ca.apm.contract.dto.acc.MailboxMessageDto;
import com.ca.apm.contract.dto.acc.MessageState;
import com.ca.apm.contract.dto.acc.PluginCompatibilityNotificationMessageDto;
import com.ca.apm.contract.dto.acc.PluginFileDataMessageDto;
import com.ca.apm.contract.dto.acc.PluginMessageDto;
import com.ca.apm.contract.dto.acc.PluginPackageAckMessageDto;
import com.ca.apm.contract.dto.acc.PluginServiceErrorMessageDto;
import com.ca.apm.contract.dto.acc.UmaApplicationPostRestDto;
import com.ca.apm.contract.dto.acc.UmaConfigurationPostRestDto;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.List;
import java.util.UUID;

/**
 * The config server's REST calls a controller makes, as a Feign interface. Paths are relative to
 * the API URL the client is built for; bodies are JSON.
 */
@Headers({"Content-Type: application/json", "Accept: application/json"})
public interface AccAgentContract {

    @RequestLine("POST /controllers")
    void controllerRegistration(ControllerMessageDto controller);

    /**
     * @param queueName the controller's queue, which is named by the controller id
     */
    @RequestLine("POST /controllers/{queueName}/down")
    void controllerDown(@Param("queueName") String queueName);

    /**
     * Answers with the header X-READY-FOR-PICKUP: "1" when the mailbox holds POSTED messages.
     */
    @RequestLine("GET /controllers/{controllerId}/mailbox/status")
    ResponseEntity<Void> checkMailbox(@Param("controllerId") UUID controllerId);

    /**
     * Answers with the mailbox messages in the given states; they are collected by this call.
     */
    @RequestLine("GET /controllers/{controllerId}/mailbox?state={state}")
    List<MailboxMessageDto> collectMailbox(@Param("controllerId") UUID controllerId, @Param("state") List<MessageState> state);

    @RequestLine("POST /agents/registration")
    void agentRegistration(AgentMessageDto agent);

    @RequestLine("POST /agents/heartbeat")
    void agentHeartbeat(AgentMessageDto agent);

    @RequestLine("POST /agents/state")
    void agentStateChange(AgentStateChangeMessageDto stateChange);

    @RequestLine("POST /agents/metricCount")
    void agentMetricChange(APMMetricCountMessageDto metricCount);

    @RequestLine("POST /plugins/response")
    void controllerPluginResponse(PluginMessageDto response);

    @RequestLine("POST /plugins/error")
    void controllerPluginError(PluginServiceErrorMessageDto error);

    @RequestLine("POST /plugins/packageAck")
    void pluginPackageRequestAck(PluginPackageAckMessageDto ack);

    @RequestLine("POST /plugins/compatibility")
    void pluginCompatibilityNotification(PluginCompatibilityNotificationMessageDto notification);

    @RequestLine("POST /plugins/fileData")
    void pluginFileData(PluginFileDataMessageDto fileData);

    @RequestLine("POST /uma/configurations")
    void postUmaConfiguration(UmaConfigurationPostRestDto configuration);

    @RequestLine("POST /uma/applications/{action}")
    void postUmaApplication(@Param("action") String action, UmaApplicationPostRestDto application);
}
