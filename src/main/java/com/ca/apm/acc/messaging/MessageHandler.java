package com.ca.apm.acc.messaging;

import com.ca.apm.acc.model.MessageEntity;

/**
 * Handles received messages of one type.
 */
public interface MessageHandler<T> {
    void handleMessage(T data, MessageEntity rawMessage);
}
