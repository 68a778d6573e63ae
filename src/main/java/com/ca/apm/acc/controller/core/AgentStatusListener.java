package com.ca.apm.acc.controller.core;

/**
 * Allow clients to listen to status of AppMap/Agent. 
 */ 
public interface AgentStatusListener {
    
    /**
     * Call when an Agent was added for the listener. 
     * @param ma Agent that is up. 
     */
    void notifyAgentUp(AgentWatcher.ManagedAgent ma); 
    
    /**
     * Call when the Agent was down for the listener. 
     * @param ma Agent that is down. 
     */
    void notifyAgentDown(AgentWatcher.ManagedAgent ma); 

}
