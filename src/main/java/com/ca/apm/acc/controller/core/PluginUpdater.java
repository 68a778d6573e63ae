package com.ca.apm.acc.controller.core;

import com.ca.apm.acc.messaging.MessageSender;
import com.ca.apm.acc.messaging.PluginPackage;
import com.ca.apm.acc.model.MessageEntity;
import com.ca.apm.contract.dto.acc.PluginMessageDto;

import java.util.UUID;

/**
 * Decides whether a cached plugin can serve a request and installs plugin packages pushed from the
 * ConfigServer.
 */
public interface PluginUpdater {

    /**
     * Check whether the locally cached plugin requested by the received message can be run. If it cannot, a
     * ConfigServer notification will be issued; if it can, there will be nothing issued.
     *
     * @param messageSender      the MessageSender used to send the plugin compatibility notification
     * @param pm              the PluginMessageDto received from the ConfigServer for Plugin loading
     * @param rawMessage      the raw message received from the ConfigServer
     * @param controllerUuid  the id of this controller
     * @return                true: good loadable Plugin, false otherwise
     */
    boolean pluginOK(MessageSender messageSender, PluginMessageDto pm, MessageEntity rawMessage, UUID controllerUuid);

    /**
     * Store the received PluginPackage.
     *
     * If all goes well, this (possibly) replaces an existing plugin element in the plugin cache.
     *
     * @param data    the plugin data received on PluginUpdate
     * @param controllerUuid the id of this controller
     * @param messageSender for publishing the appropriate ack.
     */
    void storePlugin(MessageSender messageSender, PluginPackage data, UUID controllerUuid);
}
