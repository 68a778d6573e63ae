/*
 * Spring application event that carries one client id alongside the publishing source object; the
 * id is fixed at construction and read back by listeners through getClientId.
 */
package com.ca.apm.acc.controller.config.automation.agent;

import org.springframework.context.ApplicationEvent;

/**
 * Application Event that Agent was registered.
 */
public class RegisteredEvent extends ApplicationEvent {

    private static final long serialVersionUID = -4325911289238456805L;

    private final String clientId;

    public RegisteredEvent(final Object source, final String clientId) {
        super(source);
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }
}
