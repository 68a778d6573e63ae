package com.ca.apm.acc.controller.msg;

import com.ca.apm.acc.copyright.Copyright;
import com.ca.apm.acc.plugin.IPostman;
import com.ca.apm.contract.dto.acc.PluginMessageDto;

/**
 * Callback interface for plugin messages sent to ACC.
 */
@Copyright("Copyright (c) 2014 CA.  All rights reserved.")
public interface ConfigServerMessageListener {
    /**
     * A Generic Plugin message has been sent to ACC
     *
     * @param event PluginMessageDto event
     * @param postman postman used to send responses and errors
     */
    void onPluginMessage(PluginMessageDto event,IPostman postman);
}
