package com.ca.apm.acc.messaging;

/**
 * A connection to the config server with its sending and receiving sides.
 */
public interface MessageClient {
    void start();

    void stop();

    boolean isConnectionAlive();

    boolean isConnectionUnauthorized();

    MessageHandlerFactory getMessageReceiver();

    MessageSender getMessageSender();
}
