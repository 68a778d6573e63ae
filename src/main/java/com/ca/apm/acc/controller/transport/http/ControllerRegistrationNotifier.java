/*
 * Declares one no-argument callback, controllerRegistered, for signalling that controller
 * registration happened.
 */
package com.ca.apm.acc.controller.transport.http;

public interface ControllerRegistrationNotifier {
    void controllerRegistered();
}
