package com.ca.apm.acc.messaging;

/**
 * Told when the connection to the config server becomes ready and when it is lost.
 */
public interface ConnectionStateChangeCallback {
    void onConnectionReady();

    void onConnectionInterrupted();
}
