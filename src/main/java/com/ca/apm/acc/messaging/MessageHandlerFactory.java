/*
 * Routes each decoded message to the handler registered for its class. The handlers are held in a
 * concurrent map, so registration and dispatch may run on different threads. Subclasses receive
 * messages once startHandling is called, then pass each one to handleMessage.
 */
package com.ca.apm.acc.messaging;

import com.ca.apm.acc.model.MessageEntity;
import com.ca.apm.acc.utils.SecureLoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Hands each received message to the handler registered for its class. Registering again for a
 * class replaces its handler.
 */
public abstract class MessageHandlerFactory {
    private static final Logger LOGGER = SecureLoggerFactory.getLogger(MessageHandlerFactory.class);

    private final Map<Class<?>, MessageHandler<?>> handlers = new ConcurrentHashMap<>();

    public <T> void registerHandler(final Class<T> type, final MessageHandler<T> handler) {
        handlers.put(type, handler);
    }

    /**
     * Starts receiving messages.
     */
    public abstract void startHandling();

    @SuppressWarnings("unchecked")
    protected <T> void handleMessage(final Class<T> type, final T message, final MessageEntity rawMessage) {
        // Look-up is by exact class, so a handler for a superclass never gets subclass messages.
        // The unchecked cast holds because registerHandler pairs each Class<T> with a
        // MessageHandler<T>.
        MessageHandler<T> handler = (MessageHandler<T>) handlers.get(type);
        if (handler == null) {
            LOGGER.warn("No handler for message of type {}. Message dropped", type.getSimpleName());
            return;
        }
        handler.handleMessage(message, rawMessage);
    }
}
