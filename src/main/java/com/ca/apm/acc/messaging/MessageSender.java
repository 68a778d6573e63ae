package com.ca.apm.acc.messaging;

import com.ca.apm.acc.utils.SecureLoggerFactory;
import com.ca.apm.contract.dto.acc.PluginServiceErrorMessageDto;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;

/**
 * Sends messages to the config server.
 */
public abstract class MessageSender {
    private static final Logger LOGGER = SecureLoggerFactory.getLogger(MessageSender.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * A plugin response names the files to send after it in a top-level "files" array, with an
     * optional "baseDir" that the sent paths are made relative to, e.g.
     * {@code {"files":["/opt/app/logs/a.log"],"baseDir":"/opt/app"}}.
     */
    static final String FILES_FIELD = "files";
    static final String BASE_DIR_FIELD = "baseDir";

    public abstract void sendMessage(String destination, Object msgObj);

    public abstract void sendPluginErrorMessage(String destination, PluginServiceErrorMessageDto error);

    public abstract void sendPluginMessage(String destination, String pluginType, Float protocolVersion, String msg,
                                           int deliveryMode, String jmsCorrelationID);

    public abstract void sendBlob(String destination, String filePath, String baseDir, String pluginType,
                                  Float protocolVersion, String correlationID, int deliveryMode);

    /**
     * Sends each file named in the plugin response {@code msg} with {@link #sendBlob}. A response
     * that is not JSON, or names no files, sends nothing.
     */
    protected void sendFilesFromJSON(final String destination, final String msg, final String pluginType,
                                     final Float protocolVersion, final String jmsCorrelationID, final int deliveryMode) {
        JsonNode response;
        try {
            response = MAPPER.readTree(msg);
        } catch (IOException e) {
            LOGGER.debug("Response of plugin {} is not JSON; no files to send", pluginType);
            return;
        }
        JsonNode files = response.path(FILES_FIELD);
        JsonNode baseDir = response.path(BASE_DIR_FIELD);
        for (JsonNode file : files) {
            sendBlob(destination, file.asText(), baseDir.isTextual() ? baseDir.asText() : null,
                    pluginType, protocolVersion, jmsCorrelationID, deliveryMode);
        }
    }

    /**
     * Copies the file to a new temporary file and returns that copy; the caller deletes it.
     */
    protected Path makeCopyOfFile(final Path file) throws IOException {
        Path copy = Files.createTempFile("plugin-file-", null);
        try {
            return Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Files.deleteIfExists(copy);
            throw e;
        }
    }
}
