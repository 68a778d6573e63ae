package com.ca.apm.acc.plugin;

import com.ca.apm.acc.copyright.Copyright;
import com.ca.apm.acc.messaging.MessageSender;
import com.ca.apm.acc.utils.SecureLoggerFactory;
import com.ca.apm.contract.dto.acc.PluginMessageDto;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The resilience manager class which stored agent plugin message and controller plugin response message to disk.<br>
 * This class is having all business logic to persist agent plugin message and control plugin response
 * message into disk. <br>
 * <br>
 * As per the data received and version of agent, it finds out suitable file path to store the input for resilience.<br>
 * It consists of separate file for agent plugin message and controller plugin response for enabling resilience capabilities of plugin message.<br>
 * Basically it uses singleton pattern to refer and use the read/write/delete/publish functionality.
 * After restartup of agent if pending messages exists, it will publish back the same pending message to server after reading it from a disk.
 *
 * <br>
 */
@Copyright("Copyright (c) 2015 Example Corp.  All rights reserved.")
public class PluginMessageResilienceManager {
    private static final Logger LOGGER = SecureLoggerFactory.getLogger(PluginMessageResilienceManager.class);

    public static final String AGENT_ACC_DIR = new StringBuilder(".acc").append(File.separator).append("plugin").toString();
    public static final String DEFAULT_PLUGIN_MESSAGE_FILE = "controller-plugin-message-%s.json";
    public static final String DEFAULT_PLUGIN_RESPONSE_MESSAGE_FILE = "controller-plugin-response-message-%s.json";
    public static final String EMPTY_PLUGIN_RESPONSE = "{\"version\":\"1.0\",\"className\":\"KeyValuePairs\"}";

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String RELEASES = "releases";
    private static final String EMPTY_STR = "";
    private static final PluginFileHelper pluginFileHelper = new PluginFileHelper();

    private boolean pluginMessageResilience = true;

    private static final PluginMessageResilienceManager INSTANCE = new PluginMessageResilienceManager();
    private String agentInstallRootHome;

    /**
     * Gets the singleton instance of latest PluginMessageResilienceManager
     *
     * @return the singleton instance of PluginMessageResilienceManager
     */
    public static PluginMessageResilienceManager getInstance() {
        return INSTANCE;
    }

    /**
     * To avoid instantiating this class from other class.
     *
     */
    private PluginMessageResilienceManager() {
    }

    /**
     * Gets AgentRoot Home Path.
     *
     * @return the AgentRoot Home Path
     */
    public String getAgentInstallRootHome() {
        return agentInstallRootHome;
    }

    /**
     * Sets the Agent Install Root home.
     *
     * @param agentInstallHome the Agent Root Home String which represents path value.
     */
    public void setAgentInstallRootHome(String agentInstallHome) {
        LOGGER.debug("Agent Install Home: {}", agentInstallHome);
        if (agentInstallHome == null) {
            return;
        }
        this.agentInstallRootHome = findRootPath(agentInstallHome);
    }

    /**
     * Sets the agent install home directory.
     *
     * @param agentInstallHome the Agent Install Root Home path which represents path value in File form.
     */
    public void setAgentInstallRootHome(File agentInstallHome) {
        LOGGER.debug("Agent Install Home File: {}", agentInstallHome);
        if (agentInstallHome == null) {
            return;
        }
        this.agentInstallRootHome = findRootPath(agentInstallHome.getAbsolutePath());
    }

    /**
     * It is to publish pending response message into ACC server from disk (if exists any).
     *
     * @param messageSender the MessageSender instance to send message back to ACC server.
     */
    public void publishPendingResponseMessages(final MessageSender messageSender) {
        if (!pluginMessageResilience) {
            return;
        }

        if (messageSender == null) {
            LOGGER.debug("MessageSender parameter cannot be null, if pending response exists, it will not to send back to ACC Server");
            return;
        }
        try {
            String agentRootHome = getAgentInstallRootHome();
            if (agentRootHome == null) {
                setAgentInstallRootHome(".");
                agentRootHome = getAgentInstallRootHome();
            }
            LOGGER.debug("It is going to discover pending Mailbox Plugin Message(s) from the Agent Root {} and from {}", agentRootHome, AGENT_ACC_DIR);
            File agentAccDirFile = pluginFileHelper.getAgentAccDirectory(agentRootHome);

            if (!agentAccDirFile.exists()) {
                LOGGER.debug("Agent Root {} doesn't exists, it cannot further scan for Mailbox Plugin Message(s).", agentAccDirFile);
                return;
            }

            // grep all files controller-plugin-message files, and read each file.
            List<File> pluginMessageFiles = listPluginMessageFiles(agentAccDirFile);
            for (File pluginMessageFile : pluginMessageFiles) {
                String pluginRespMessageFileName = pluginMessageFile.getName().replace("controller-plugin", "controller-plugin-response");
                File pluginRespMessageFile = new File(pluginMessageFile.getParentFile(), pluginRespMessageFileName);
                LOGGER.debug("Mailbox Plugin Message file: '{}', and Plugin Response Message file: '{}'", pluginMessageFile, pluginRespMessageFile);

                sendResponsePluginMessage(messageSender, pluginMessageFile, pluginRespMessageFile);
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to send pending response message back to ACC Server", ex);
        }
    }

    /**
     * It stores ACC agent plugin message into agent disk.
     *
     * @param data the instance of PluginMessageDto which contains plugin message received from ACC server.
     */
    public String storePluginMessage(final PluginMessageDto data) {
        if (!pluginMessageResilience) {
            return null;
        }

        try {
            if (data == null) {
                LOGGER.debug("Received PluginMessageDto data is null, it cannot store Mailbox Plugin Message");
                return null;
            }

            // as per setAgentInstallRootHome or data.properties find the path and write message into the file
            // ex: controller-plugin-message-{messaged_id_uuid}.json
            String agentRootDir = getAgentInstallRootHome();
            if (agentRootDir == null || EMPTY_STR.equals(agentRootDir)) {
                agentRootDir = getAgentRootFromPluginProperties(data);
            }

            File agentAccDirectory = pluginFileHelper.getAgentAccDirectory(agentRootDir);
            if (!agentAccDirectory.exists()) {
                boolean mkDirs = agentAccDirectory.mkdirs();
                LOGGER.debug("Plugin Directory '{}' doesn't exists, it is created now and status is {}", agentAccDirectory, mkDirs);
            }

            LOGGER.debug("Mailbox Plugin Message will be store into directory {}", agentAccDirectory);

            String pluginMessageFileName = String.format(DEFAULT_PLUGIN_MESSAGE_FILE, data.getMessageId().toString());
            File pluginMessageFile = pluginFileHelper.getPluginMessageFile(agentAccDirectory, pluginMessageFileName);

            try (Writer writer = new FileWriter(pluginMessageFile)) {
                pluginFileHelper.getGson().toJson(data, PluginMessageDto.class, writer);

                LOGGER.debug("Mailbox Plugin Message stored successfully into file: {}", pluginMessageFile);
            }

            return agentRootDir;
        } catch (IOException ex) {
            LOGGER.warn("Cannot write Mailbox Plugin Message due to error {}", ex.getMessage(), ex);
            return null;
        } catch (Exception ex) {
            LOGGER.warn("Cannot write Mailbox Plugin Message due to error {}", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * It delete specific message file that was store inside the agent disk.
     *
     * @param agentRootDir the agent root directy
     * @param data         the data
     * @return true, if successfully deleted the file, otherwise false.
     */
    public boolean deletePluginResponseMessages(final String agentRootDir, final PluginMessageDto data) {
        if (!pluginMessageResilience) {
            return false;
        }

        if (data.getMessageId() == null) {
            LOGGER.warn("Mailbox Plugin Message ID cannot be null, File will not be deleted if Mailbox Plugin Message file exists");
            return false;
        }
        return deletePluginResponseMessages(agentRootDir, data.getMessageId().toString());
    }

    /**
     * sending the response back to the ACC server.
     *
     * @param messageSender       the MessageSender which handles sending message back to ACC server.
     * @param pluginMessageFile the plugin message file
     * @param pluginRespMessageFile the plugin response message file
     */
    private void sendResponsePluginMessage(final MessageSender messageSender, final File pluginMessageFile, final File pluginRespMessageFile) {
        try {
            PluginMessageDto pluginMessageDto = readPluginMessageWithResponse(pluginMessageFile, pluginRespMessageFile);
            if (pluginMessageDto == null) {
                LOGGER.debug("Mailbox Plugin Message unable to create object, if pending Mailbox Plugin Message [{}] exists, it will not to send back to ACC Server", pluginMessageFile);
                return;
            }

            if (pluginMessageDto.getMessageId() == null) {
                LOGGER.warn("Mailbox Plugin Message ID cannot be null, if pending Mailbox Plugin Message [{}] exists, it will not to send back to ACC Server", pluginMessageFile);
                return;
            }

            messageSender.sendPluginMessage(pluginMessageDto.getMessageId().toString(),
                    pluginMessageDto.getPluginType(),
                    pluginMessageDto.getPluginProtocolVersion(),
                    pluginMessageDto.getJsonMessage(),
                    pluginMessageDto.getDeliveryMode(),
                    pluginMessageDto.getJmsCorrelationID()
            );

            LOGGER.info("Mailbox Plugin Message is successfully sent back to ACC Server. messageId: {}", pluginMessageDto.getMessageId());

            // just delete files if publish successfully
            deletePluginResponseMessages(pluginMessageFile, pluginRespMessageFile);
        } catch (Exception ex) {
            LOGGER.warn("Failed to send pending Mailbox Plugin Message (data from file: {}) back to ACC Server, error: {}", pluginMessageFile, ex.getMessage(), ex);
        }
    }

    /**
     * Reads plugin-message-response message files and plugin message file.
     * Which later on combined to single PluginMessageDto instance, which contains data of both.
     *
     * @param pluginMessageFile the plugin message file, which has message info getting from managment server.
     * @param pluginRespMessageFile the plugin response message file, which holds ACC Agent plugin response data.
     * @return the instance of PluginMessageDto
     */
    public PluginMessageDto readPluginMessageWithResponse(final File pluginMessageFile, final File pluginRespMessageFile) {
        PluginMessageDto pluginMessageDto = readPluginMessage(pluginMessageFile);
        if (pluginMessageDto == null) {
            LOGGER.trace("Mailbox Plugin Message couldn't read from file '{}'.", pluginMessageFile);
            return null;
        }

        String pluginResponseMessage = readPluginResponseMessage(pluginRespMessageFile);
        if (pluginResponseMessage != null) {
            pluginMessageDto = getPluginMessageDto(pluginMessageDto, pluginResponseMessage);
        } else {
            LOGGER.debug("Plugin Response Message doesn't exists, setting generic plugin response ");

            // instead of a null response, send an empty response object.
            pluginMessageDto = getPluginMessageDto(pluginMessageDto, EMPTY_PLUGIN_RESPONSE);
        }

        LOGGER.debug("After adding response, Mailbox Plugin Message Content: {}", pluginMessageDto);

        return pluginMessageDto;
    }

    /**
     * it reads PluginMessageDto from the file which was stored previously.
     * This is to read the data from first files like, controller-plugin-message-{{message_uuid}}.json.
     *
     * @param pluginMessageFile the plugin message file
     * @return the instance of PluginMessageDto, which represents message received from backend/management server.
     */
    public PluginMessageDto readPluginMessage(final File pluginMessageFile) {
        if (pluginMessageFile.exists()) {
            try (FileReader reader = new FileReader(pluginMessageFile)) {
                PluginMessageDto pluginMessageDto = pluginFileHelper.getGson().fromJson(reader, PluginMessageDto.class);

                LOGGER.debug("Mailbox Plugin Message Content: {}", pluginMessageDto);
                LOGGER.info("Found Mailbox Plugin Message, messageId: {}", pluginMessageDto.getMessageId());

                return pluginMessageDto;
            } catch (Exception ex) {
                LOGGER.warn("Cannot read Mailbox Plugin Message due to error {}", ex.getMessage(), ex);
            }
        } else {
            LOGGER.debug("Pending Mailbox Plugin Message file '{}' not found", pluginMessageFile);
        }
        return null;
    }

    /**
     * Reads plugin response message (which is having the response message of ACC agent plugin.
     * the file generated varying name ex: controller-plugin-response-message-{message_id}.json
     *
     * @param pluginRespMessageFile the plugin response message file
     * @return the instance of String, which holds ACC Agent plugin response data.
     */
    public String readPluginResponseMessage(final File pluginRespMessageFile) {
        if (pluginRespMessageFile.exists()) {
            StringBuilder contentBuilder = new StringBuilder();

            try (BufferedReader reader = new BufferedReader(new FileReader(pluginRespMessageFile))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    contentBuilder.append(line).append(System.lineSeparator());
                }

                LOGGER.debug("Plugin Response Message Content: {}", contentBuilder);

                return contentBuilder.toString();
            } catch (Exception ex) {
                LOGGER.warn("Cannot read Plugin Response Message due to error {}", ex.getMessage(), ex);
            }
        } else {
            LOGGER.debug("Plugin Response Message file: '{}' not found", pluginRespMessageFile);
        }

        return null;
    }

    /**
     * It combines existing pluginMessageDto and pluginResponseMessage data and merges to common instance.
     *
     * @param pluginMessageDto the existing pluginMessageDto holds message received from managment server.
     * @param pluginResponseMessage the pluginResponseMessage holds ACC agent plugin execution response content in json format.
     * @return the instance of PluginMessageDto, which is updated with ACC agent plugin execution response content.
     */
    private PluginMessageDto getPluginMessageDto(PluginMessageDto pluginMessageDto, String pluginResponseMessage) {
        PluginMessageDto.PluginMessageDtoBuilder builder = PluginMessageDto.builder();
        builder.deliveryMode(pluginMessageDto.getDeliveryMode());
        builder.jmsCorrelationID(pluginMessageDto.getJmsCorrelationID());
        builder.messageId(pluginMessageDto.getMessageId());
        builder.jsonMessage(pluginResponseMessage);
        builder.pluginProtocolVersion(pluginMessageDto.getPluginProtocolVersion());
        builder.pluginType(pluginMessageDto.getPluginType());

        return builder.build();
    }

    /**
     * Delete controller generated plugin file.
     *
     * @param agentRootDir the agent root directory
     * @param messageId    the message id
     * @return true, if successfully deleted the file, otherwise false.
     */
    public boolean deletePluginResponseMessages(final String agentRootDir, final String messageId) {
        try {
            if (agentRootDir == null || EMPTY_STR.equals(agentRootDir)) {
                LOGGER.warn("Agent Root directory is empty, delete Mailbox Plugin Message may not be successful");
                return false;
            }

            File agentAccDirectory = pluginFileHelper.getAgentAccDirectory(agentRootDir);
            if (!agentAccDirectory.exists()) {
                boolean mkDirs = agentAccDirectory.mkdirs();
                LOGGER.debug("Plugin Directory {}, status {}", agentAccDirectory, mkDirs);
            }

            String pluginMessageFileName = String.format(DEFAULT_PLUGIN_MESSAGE_FILE, messageId);
            File pluginMessageFile = pluginFileHelper.getPluginMessageFile(agentAccDirectory, pluginMessageFileName);

            String pluginRespMessageFileName = String.format(DEFAULT_PLUGIN_RESPONSE_MESSAGE_FILE, messageId);
            File pluginRespMessageFile = pluginFileHelper.getPluginResponseMessageFile(agentAccDirectory, pluginRespMessageFileName);

            return deletePluginResponseMessages(pluginMessageFile, pluginRespMessageFile);
        } catch (Exception ex) {
            LOGGER.warn("Unable to delete Mailbox plugin message response files, error {}", ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Delete controller generated plugin file.
     *
     * @param pluginMessageFile the plugin message file
     * @param pluginRespMessageFile the plugin response message file
     * @return true, if successfully deleted the file, otherwise false
     */
    public boolean deletePluginResponseMessages(final File pluginMessageFile, final File pluginRespMessageFile) {
        boolean deleted = false;
        if (pluginMessageFile.exists()) {
            deleted = pluginMessageFile.delete();

            LOGGER.debug("Mailbox Plugin Message {} is deleted successfully, status {}", pluginMessageFile, deleted);
        }

        if (pluginRespMessageFile.exists()) {
            // The pair counts as deleted only when the message file is gone too.
            deleted = pluginRespMessageFile.delete() && !pluginMessageFile.exists();

            LOGGER.debug("Plugin Response Message {} is deleted successfully, status {}", pluginRespMessageFile, deleted);
        }

        return deleted;
    }

    /**
     * Returns list of plugin-message-{message_id}.json files.
     *
     * @param agentAccDirFile the agent acc directory
     * @return the list of file instances to process for compatible message.
     */
    public List<File> listPluginMessageFiles(final File agentAccDirFile) {
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isFile() && file.getName().startsWith("controller-plugin-message")) {
                    return true;
                }
                return false;
            }
        };
        File[] files = agentAccDirFile.listFiles(filter);
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }

        return Arrays.asList(files); // returns only list of file instance
    }

    /**
     * Gets agent installation path from the properties/pool of PluginMessage map,
     * which is having "acc.agent.installpath" property key.
     *
     * @param data the instance of PluginMessageDto which contains properties information about agent installation path.
     * @return the Agent installed root path.
     */
    @Nullable
    private String getAgentRootFromPluginProperties(PluginMessageDto data) {
        String propsJson = data.getJsonMessage();

        HashMap<String, String> properties = getProperties(propsJson);
        if (properties == null) {
            LOGGER.debug("PluginMessage has empty properties");
            return null;
        }
        return findRootPath(properties.get("acc.agent.installpath"));
    }

    /**
     * It finds out the root part of actual directory from releases of ACC agent from jar path of the agent.
     *
     * @param agentPath the agent path
     * @return agent root directory, which returns root path where the releases directory exists under that.
     */
    protected String findRootPath(final String agentPath) {
        if (agentPath == null) {
            return null;
        }

        if (!agentPath.contains(RELEASES)) {
            LOGGER.debug("Agent path [{}] doesn't contains releases directory, it is going to use same path as is.", agentPath);
            return agentPath;
        }

        Path path = Paths.get(agentPath);
        while (path != null && !path.endsWith(RELEASES)) {
            path = path.getParent();
        }

        return (path != null) ? path.getParent().toString() : agentPath;
    }

    private HashMap<String, String> getProperties(final String propsJson) {

        if (propsJson == null) {
            return null;
        }

        try {
            return MAPPER.readValue(propsJson, new TypeReference<HashMap<String, String>>() {
            });
        } catch (Exception ex) {
            // unparsable properties are treated as absent
        }
        return null;
    }

    /**
     * Check whether plugin message resilience is enabled.
     * @return true, if plugin message resilience is enabled.
     */
    public boolean isPluginMessageResilience() {
        return pluginMessageResilience;
    }

    /**
     * To set plugin message resilience.
     * @param pluginMessageResilience TRUE to enable plugin message resilience.
     */
    public void setPluginMessageResilience(boolean pluginMessageResilience) {
        this.pluginMessageResilience = pluginMessageResilience;
    }
}
