/*
 * Stand-in for the service wrapper's listener interface (the native service wrapper is a host
 * program that is not available here). Only what the controller's Service calls.
 */
package org.tanukisoftware.wrapper;

public interface WrapperListener
{
    Integer start(String[] args);

    int stop(int exitCode);

    void controlEvent(int event);
}
