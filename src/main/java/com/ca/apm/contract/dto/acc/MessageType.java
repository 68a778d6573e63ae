package com.ca.apm.contract.dto.acc;

/**
 * Kinds of mailbox entries.
 */
public enum MessageType {
    PLUGIN_MESSAGE,
    PLUGIN_PACKAGE
}
