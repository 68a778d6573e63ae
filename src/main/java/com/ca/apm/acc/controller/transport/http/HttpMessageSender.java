/*
 * Sends agent and plugin traffic to the configuration server through AccAgentContract calls.
 * sendMessage chooses the contract endpoint from the runtime type of the message, and a controller
 * registration also notifies the ControllerRegistrationNotifier. sendPluginMessage posts a plugin
 * response and then passes the same data to the inherited sendFilesFromJSON. sendBlob reads a file
 * through a temporary copy, compresses it and posts it. Read failures are sent as an error code
 * rather than thrown.
 */
package com.ca.apm.acc.controller.transport.http;

import com.ca.apm.acc.messaging.MessageSender;
import com.ca.apm.acc.utils.Compression;
import com.ca.apm.contract.api.AccAgentContract;
import com.ca.apm.contract.dto.acc.APMMetricCountMessageDto;
import com.ca.apm.contract.dto.acc.AgentMessageDto;
import com.ca.apm.contract.dto.acc.AgentStateChangeMessageDto;
import com.ca.apm.contract.dto.acc.ControllerMessageDto;
import com.ca.apm.contract.dto.acc.PluginCompatibilityNotificationMessageDto;
import com.ca.apm.contract.dto.acc.PluginFileDataMessageDto;
import com.ca.apm.contract.dto.acc.PluginMessageDto;
import com.ca.apm.contract.dto.acc.PluginPackageAckMessageDto;
import com.ca.apm.contract.dto.acc.PluginServiceErrorMessageDto;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpMessageSender extends MessageSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpMessageSender.class);
    private AccAgentContract accAgentContract;
    /**
     * Called after every controller registration sent, which in HttpMessageClient republishes
     * pending responses and starts polling.
     */
    private final ControllerRegistrationNotifier registrationNotifier;

    HttpMessageSender(final AccAgentContract accAgentContract, final ControllerRegistrationNotifier registrationNotifier) {
        this.accAgentContract = accAgentContract;
        this.registrationNotifier = registrationNotifier;
        LOGGER.info("Initialized {}", HttpMessageSender.class.getSimpleName());
    }

    @Override
    public void sendMessage(final String destination, final Object msgObj) {
        // The instanceof checks run in order and the first match wins, so for an object of several
        // of these types the order decides the endpoint; destination is not used for routing.
        if (msgObj instanceof ControllerMessageDto) {
            accAgentContract.controllerRegistration((ControllerMessageDto) msgObj);
            // Notification happens after the registration call returns; if controllerRegistration
            // throws, the notifier is not called.
            registrationNotifier.controllerRegistered();
        } else if (msgObj instanceof AgentStateChangeMessageDto) {
            accAgentContract.agentStateChange((AgentStateChangeMessageDto) msgObj);
        } else if (msgObj instanceof AgentMessageDto) {
            AgentMessageDto agentMessageDto = (AgentMessageDto) msgObj;
            // The same DTO type serves both purposes; the isRegistration flag picks registration
            // or heartbeat.
            if (agentMessageDto.isRegistration()) {
                accAgentContract.agentRegistration(agentMessageDto);
                LOGGER.debug("Sent agent registration message. Consecutive messages will be heart beat");
            } else {
                accAgentContract.agentHeartbeat(agentMessageDto);
            }
        } else if (msgObj instanceof APMMetricCountMessageDto) {
            accAgentContract.agentMetricChange((APMMetricCountMessageDto) msgObj);
        } else if (msgObj instanceof PluginPackageAckMessageDto) {
            accAgentContract.pluginPackageRequestAck((PluginPackageAckMessageDto) msgObj);
        } else if (msgObj instanceof PluginCompatibilityNotificationMessageDto) {
            accAgentContract.pluginCompatibilityNotification((PluginCompatibilityNotificationMessageDto) msgObj);
        } else {
            // Unmatched types are only logged; a null msgObj matches no branch and throws
            // NullPointerException at getClass().
            LOGGER.warn("Ignoring message of type {}", msgObj.getClass().getSimpleName());
        }
    }

    @Override
    public void sendPluginErrorMessage(final String destination, final PluginServiceErrorMessageDto errorMessageDto) {
        LOGGER.debug("Sending plugin error message for plugin {}", errorMessageDto.getPluginType());
        accAgentContract.controllerPluginError(errorMessageDto);
    }

    public void sendMessage(final String destination, final Object msgObj, final int deliveryMode, final int priority, final long timeToLive) {
        // Delivers exactly like the two-argument form.
        sendMessage(destination, msgObj);
    }

    @Override
    public void sendPluginMessage(final String destination,
                                  final String pluginType,
                                  final Float protocolVersion,
                                  final String msg,
                                  final int deliveryMode,
                                  final String jmsCorrelationID) {
        LOGGER.debug("Sending plugin message of type {}", pluginType);
        PluginMessageDto.PluginMessageDtoBuilder builder = PluginMessageDto.builder();
        builder.deliveryMode(deliveryMode);
        builder.jmsCorrelationID(jmsCorrelationID);
        // destination must be a UUID string such as "123e4567-e89b-12d3-a456-426614174000", or
        // UUID.fromString throws IllegalArgumentException before anything is sent.
        builder.messageId(UUID.fromString(destination));
        builder.jsonMessage(msg);
        builder.pluginProtocolVersion(protocolVersion);
        builder.pluginType(pluginType);
        PluginMessageDto pluginMessage = builder.build();
        accAgentContract.controllerPluginResponse(pluginMessage);
        // Runs only after the plugin response call returns, with the same destination, text, type,
        // version, correlation ID and delivery mode.
        sendFilesFromJSON(destination, msg, pluginType, protocolVersion, jmsCorrelationID, deliveryMode);
    }

    public void sendBlob(final String destination,
                         final String filePath,
                         @Nullable final String baseDir,
                         final String pluginType,
                         final Float protocolVersion,
                         final String correlationID,
                         final int deliveryMode) {
        // Log levels are checked once per call; trace output is on only when debug is also on.
        final boolean debugLogging = LOGGER.isDebugEnabled();
        final boolean traceLogging = debugLogging && LOGGER.isTraceEnabled();

        if (debugLogging) {
            LOGGER.debug("Sending blob message of plugin type {} for file {}", pluginType, filePath);
        }

        PluginFileDataMessageDto.PluginFileDataMessageDtoBuilder dtoBuilder = PluginFileDataMessageDto.builder();
        String dtoFilePath = filePath;
        Path filePathAsPath = Paths.get(filePath);
        // With a baseDir the sent path becomes relative: baseDir "/opt/agent" and filePath
        // "/opt/agent/logs/a.log" give "logs/a.log". A path outside baseDir, including
        // "/opt/agentX/b.log" because Path.startsWith compares whole name elements, is sent
        // unchanged.
        if (baseDir != null) {
            Path normalizedBaseDir = Paths.get(baseDir).toAbsolutePath().normalize();
            Path absoluteFilePath = filePathAsPath.toAbsolutePath().normalize();
            if (absoluteFilePath.startsWith(normalizedBaseDir)) {
                dtoFilePath=normalizedBaseDir.relativize(absoluteFilePath).toString();
            }
        }
        dtoBuilder.filePath(dtoFilePath);
        // The file type is just the last path element, for example "a.log".
        dtoBuilder.fileType(filePathAsPath.getFileName().toString());
        dtoBuilder.pluginType(pluginType);
        dtoBuilder.jmsCorrelationID(correlationID);
        // The encoding reported is the JVM's default charset name.
        dtoBuilder.encoding(Charset.defaultCharset().name());

        Path tempPath = null;
        try {
            File file = new File(filePath);
            // Read from a temporary copy of the file; it is deleted afterwards
            tempPath = makeCopyOfFile(file.toPath());
            // The modification time comes from the original file, while size and content below
            // come from the temporary copy.
            long lastModTime = file.lastModified();
            file = tempPath.toFile();
            if (traceLogging) {
                LOGGER.trace("Sending {} out of band as {}", filePath, file.getAbsolutePath());
            }
            dtoBuilder.size(file.length());

            // The content sent is the compressed bytes, so size records the uncompressed length of
            // the copy.
            byte[] toSend = Compression.compress(file.getAbsolutePath());
            dtoBuilder.content(toSend);
            dtoBuilder.modified(lastModTime);
        } catch (FileNotFoundException | NoSuchFileException e) {
            LOGGER.warn("No such file for '{}' when sending response for plugin {}", filePath, pluginType);
            dtoBuilder.fileError(PluginFileDataMessageDto.FileError.ENOENT);
        } catch (AccessDeniedException e) {
            LOGGER.warn("Access denied for '{}' when sending response for plugin {}", filePath, pluginType);
            if (debugLogging) {
                LOGGER.debug("Unexpected exception", e);
            }
            dtoBuilder.fileError(PluginFileDataMessageDto.FileError.EACCESS);
        } catch (IOException e) {
            LOGGER.warn("IO error for '{}' when sending response for plugin {}", filePath, pluginType);
            dtoBuilder.fileError(PluginFileDataMessageDto.FileError.EIOERROR);
        } finally {
            // tempPath stays null when the copy itself failed, so there is nothing to delete; a
            // failed delete is logged and not rethrown.
            if (tempPath!=null){
                try {
                    if (traceLogging) {
                        LOGGER.trace("Deleting temp file {}", tempPath);
                    }
                    Files.deleteIfExists(tempPath);
                } catch (IOException e) {
                    LOGGER.error("Failed to delete temp file {}", tempPath, e);
                }
            }
        }

        // Sent after the finally block on both paths, with either file content or a fileError.
        accAgentContract.pluginFileData(dtoBuilder.build());
    }
}
