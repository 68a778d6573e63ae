package com.ca.apm.contract.dto.acc;

/**
 * States of mailbox entries that a controller can collect by.
 */
public enum MessageState {
    POSTED
}
