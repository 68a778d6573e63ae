/*
 * Checks requested plugins against the local PluginCache and installs plugin packages pushed from
 * the ConfigServer, answering through a MessageSender. pluginOK looks up the requested plugin and
 * compares its checksum, runtime version and protocol version. It returns true when the plugin can
 * run; otherwise it sends a compatibility notification giving the reason and whether auto-update
 * is on. storePlugin adds a received package to the cache and sends an OK or FAILED ack, but only
 * when auto-update is on. The two methods share only the cache and the constructor settings.
 */
package com.ca.apm.acc.controller.core;

import com.ca.apm.acc.messaging.MessageSender;
import com.ca.apm.acc.messaging.PluginPackage;
import com.ca.apm.acc.model.MessageEntity;
import com.ca.apm.acc.plugins.NoSuchPluginException;
import com.ca.apm.acc.plugins.PluginCache;
import com.ca.apm.acc.plugins.PluginDetails;
import com.ca.apm.acc.utils.SecureLoggerFactory;
import com.ca.apm.contract.dto.acc.PluginCompatibilityNotificationMessageDto;
import com.ca.apm.contract.dto.acc.PluginMessageDto;
import com.ca.apm.contract.dto.acc.PluginPackageAckMessageDto;

import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Update a plugin in the controller.  The plugin can be brand new, or an existing plugin updated.
 */

public class PluginUpdaterImpl implements PluginUpdater {
    private static final Logger LOGGER = SecureLoggerFactory.getLogger(PluginUpdaterImpl.class);
    /**
     * Decides whether pushed packages are installed and whether an out-of-date but otherwise
     * compatible plugin is still accepted; it is also reported to the server as pluginsUpdatable.
     */
    private final Boolean autoupdateOn;
    private final Float pluginRuntimeVersion;
    PluginCache plugins;

    public PluginUpdaterImpl(Boolean autoupdateOn, Float pluginRuntimeVersion, PluginCache pluginCache) {
        this.autoupdateOn = autoupdateOn;
        this.pluginRuntimeVersion = pluginRuntimeVersion;
        plugins = pluginCache;
    }

    @Override
    public void storePlugin(MessageSender messageSender, PluginPackage data, UUID controllerUuid) {
        PluginPackageAckMessageDto.PluginPackageAckMessageDtoBuilder ackBuilder = PluginPackageAckMessageDto.builder();
        if (!autoupdateOn || data == null || data.getDetails() == null) {
            return;
        }
        //try install
        PluginDetails pd = data.getDetails();
        LOGGER.info("Received a plugin update for {}/{}/{}", pd.getPluginName(), pd.getPluginScript(), pd.getChecksum());
        ackBuilder.controllerID(controllerUuid);
        ackBuilder.jmsCorrelationID(data.getJMSCorrelationID());
        ackBuilder.messageId(data.getMessageId());
        ackBuilder.originalJSON(data.getOriginalJSON());
        ackBuilder.pluginType(pd.getPluginName());
        try {
            // Only an IOException becomes ACK_FAILED, with the exception text as its cause; any
            // other exception escapes and no ack is sent.
            plugins.addPlugin(data.getDetails());
            ackBuilder.ackKind(PluginPackageAckMessageDto.AckKind.ACK_OK);
        } catch (IOException e) {
            LOGGER.error("Could not update plugin '{}', filename '{}'. Error is {}", pd.getPluginName(), pd.getPluginScript(), e.getMessage(), e);
            ackBuilder.ackKind(PluginPackageAckMessageDto.AckKind.ACK_FAILED);
            ackBuilder.errorCause(e.toString());
        }
        // report success/failure over publisher...
        messageSender.sendMessage(null, ackBuilder.build());
    }

    @Override
    public boolean pluginOK(MessageSender messageSender, PluginMessageDto pm, MessageEntity rawMessage, UUID controllerUuid) {
        if (pm == null) {
            return false;
        }
        PluginCompatibilityNotificationMessageDto.ErrorKind errorKind = PluginCompatibilityNotificationMessageDto.ErrorKind.PLUGIN_OUT_OF_DATE; // default: out of date
        //Is there an existing plugin? Is the plugin runtime version compatible? Are the local and requested plugin checksums the same?
        // We log whatever error occurred, first, and later (at the end) issue a notification to the Config Server; except when the
        // plugin is ok and up-to-date.
        boolean pluginUpToDate = true, pluginCompatibleWithRuntime = false, pluginCompatibleWithProtocol = false;
        PluginDetails localPlugin;
        try {
            localPlugin = plugins.getPlugin(pm.getPluginType());
            LOGGER.info("Received request for plugin {}, request id {}, runtime/protocol versions {}/{}, ",
                    pm.getPluginType(), pm.getJmsCorrelationID(),
                    localPlugin.getPluginRuntimeVersionCompatibility(), localPlugin.getPluginProtocolVersion());
            LOGGER.debug("Plugin {}: current checksum={}, requested checksum={}", pm.getPluginType(),
                    localPlugin.getChecksum(), pm.getChecksum());
            // A request without a checksum accepts any cached version as up to date.
            pluginUpToDate = pm.getChecksum() == null || localPlugin.getChecksum().equals(pm.getChecksum());
            pluginCompatibleWithRuntime = localPlugin.isRuntimeCompatible(pluginRuntimeVersion);
            pluginCompatibleWithProtocol = localPlugin.isProtocolCompatible(pm.getPluginProtocolVersion());
        } catch (NoSuchPluginException e) {
            localPlugin = null;
        }
        // The checks run in the order runtime, checksum, protocol, and only the first failure is
        // reported. For example, a plugin with an incompatible runtime and a different checksum is
        // reported as INCOMPATIBLE_RUNTIME.
        if (localPlugin != null) {
            if (pluginCompatibleWithRuntime) {
                if (pluginUpToDate) {
                    if (!pluginCompatibleWithProtocol) {
                        // the plugin's I/O protocol does not match the requested one
                        errorKind = PluginCompatibilityNotificationMessageDto.ErrorKind.INCOMPATIBLE_PROTOCOL;
                        LOGGER.warn("Received incompatible I/O protocol ({}) for Plugin {}", pm.getPluginProtocolVersion(), pm.getPluginType());
                    } else {
                        // all is well!
                        return true;
                    }
                } else {
                    // plugin existed, was compatible runtime-wise, but out of date.
                    errorKind = PluginCompatibilityNotificationMessageDto.ErrorKind.PLUGIN_OUT_OF_DATE;
                    LOGGER.warn("Plugin {} out of date: current checksum={}, requested checksum={}", pm.getPluginType(),
                            localPlugin.getChecksum(), pm.getChecksum());
                }
            } else {
                // problem with the controller runtime version
                errorKind = PluginCompatibilityNotificationMessageDto.ErrorKind.INCOMPATIBLE_RUNTIME;
                LOGGER.warn("Incompatible controller runtime ({}) for Plugin {} (Plugin's runtime: {})",
                        pluginRuntimeVersion, pm.getPluginType(), localPlugin.getPluginRuntimeVersionCompatibility());
            }
        } else {
            //No plugin.
            errorKind = PluginCompatibilityNotificationMessageDto.ErrorKind.PLUGIN_NOT_FOUND;
            LOGGER.warn("Plugin {} missing", pm.getPluginType());
        }
        // without autoupdate, a present plugin compatible in runtime and protocol is still used
        if (!autoupdateOn) {
            if (localPlugin != null && pluginCompatibleWithProtocol && pluginCompatibleWithRuntime) {
                return true;
            }
            LOGGER.error("Cannot run plugin {} plus autoupdate is off; sending error to Config server.", pm.getPluginType());
        }

        //No compatible plugin (or no plugin at all): ask ConfigServer for a new plugin package...
        LOGGER.warn("Requesting new Plugin package for {} from ConfigServer", pm.getPluginType());
        PluginCompatibilityNotificationMessageDto.PluginCompatibilityNotificationMessageDtoBuilder pcn = PluginCompatibilityNotificationMessageDto.builder();
        pcn.errorKind(errorKind);
        pcn.pluginType(pm.getPluginType());
        pcn.jmsCorrelationID(pm.getJmsCorrelationID());
        pcn.originalJSON(pm.getJsonMessage());
        // The protocol version comes only from a cached plugin, so it is left unset when the
        // plugin is missing.
        if (localPlugin != null) {
            pcn.pluginProtocolVersion(localPlugin.getPluginProtocolVersion());
        }
        pcn.pluginRuntimeVersion(pluginRuntimeVersion);
        pcn.controllerID(controllerUuid);
        pcn.pluginsUpdatable(autoupdateOn);
        // After the notification the method returns false, telling the caller the plugin cannot be
        // run for this request.
        messageSender.sendMessage(null, pcn.build());
        return false;
    }

}
