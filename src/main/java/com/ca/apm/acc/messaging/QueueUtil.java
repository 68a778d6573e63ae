package com.ca.apm.acc.messaging;

/**
 * Names of the controllers' queues on the config server.
 */
public final class QueueUtil {

    private QueueUtil() {
    }

    /**
     * A controller's queue is its mailbox on the config server, which is addressed by the
     * controller id, so the queue name is that id.
     */
    public static String getQueueName(final String controllerId) {
        return controllerId;
    }
}
