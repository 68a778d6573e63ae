package com.ca.apm.acc.controller.core;

import com.ca.apm.acc.copyright.Copyright;
import com.ca.apm.acc.utils.SecureLoggerFactory;
import com.ca.apm.contract.dto.acc.AgentStateChangeMessageDto;
import com.ca.apm.contract.dto.acc.AgentStatus;

import feign.RetryableException;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.springframework.scheduling.TaskScheduler;

/**
 * Runnable that start() schedules every 10 s. It tracks agents keyed by getUid(), reports ACTIVE
 * once per agent, and reports DOWN after AGENT_DOWN_DELAY seconds without contact. All times are
 * epoch seconds.
 */
@Copyright("Copyright (c) 2016 CA. All rights reserved.")
public class AgentWatcher implements Runnable {

    private static final Logger LOGGER = SecureLoggerFactory.getLogger(AgentWatcher.class);

    public static class ManagedAgent implements Serializable {
        static final long serialVersionUID = 1L;
        private final String serverName;
        private final String processName;
        private final String agentName;
        private String agentPid;

        public ManagedAgent(final String serverName, final String processName, final String agentName, final String agentPid) {
            this.serverName = serverName;
            this.processName = processName;
            this.agentName = agentName;
            this.agentPid = agentPid;
        }

        @NotNull
        public String getUid() {
            // Example: server "h1", process "p", agent "a" gives "h1|p|a". The pid is not part of
            // the key, so a restarted agent maps to the same entry.
            return String.format("%s|%s|%s", serverName, processName, agentName);
        }

        public String getServerName() {
            return serverName;
        }

        public String getProcessName() {
            return processName;
        }

        public String getAgentName() {
            return agentName;
        }

        public String getAgentPid() {
            return agentPid;
        }

        public void setAgentPid(final String agentPid) {
            this.agentPid = agentPid;
        }

        public long getLastContact() {
            return lastContact;
        }

        public void setLastContact(final long lastContact) {
            this.lastContact = lastContact;
        }

        public boolean isSentUp() {
            return sentUp;
        }

        public void setSentUp(final boolean sentUp) {
            this.sentUp = sentUp;
        }

        public boolean isPinger() {
            return pinger;
        }

        public void setPinger(final boolean pinger) {
            this.pinger = pinger;
        }

        private long lastContact;
        private boolean sentUp;
        private boolean pinger;
    }

    /**
     * Seconds. With the 10 s check period, DOWN is reported 70 to 80 s after the last contact:
     * lastContact 1000 is still fine at now 1070 and goes down at the first check with now 1071 or
     * later.
     */
    public static final int AGENT_DOWN_DELAY = 70;
    public static final int TASK_SCHEDULER_PERIOD_FIXED_RATE_MILLIS = 10 * 1000;
    private ControllerBean controllerBean;
    private final TaskScheduler taskScheduler;
    private ScheduledFuture<?> task;

    public AgentWatcher(@NotNull final TaskScheduler taskScheduler) {
        this.taskScheduler = taskScheduler;
    }

    /**
     * Mark all agents as not sent up, so their 'ACTIVE' status is sent again on the next check.
     */
    public void resetSentUpForAllAgents() {
        agentMap.values().forEach(a -> a.setSentUp(false));
    }

    private Map<String, ManagedAgent> agentMap = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop runs; a
     * listener added twice is held once.
     */
    private final Set<AgentStatusListener> statusListeners = new CopyOnWriteArraySet<>();

    /**
     * Add pinger agent status to the list of the managed agents.
     * Return true if the agent object was present before
     * @param ma managed agent
     * @return true if the agent exists in the list
     */
    public boolean addPinger( final ManagedAgent ma ) {
        // An existing entry is kept and only refreshed; the pid and sentUp of the passed object
        // are dropped.
        ma.setLastContact(System.currentTimeMillis() / 1000);
        ma.setPinger( true );
        String agentUid = ma.getUid();
        ManagedAgent existing = agentMap.get(agentUid);
        if( existing == null ) {
            ma.setSentUp( false );
            LOGGER.info("Agent {} has sent a ping message for the first time", agentUid);
            agentMap.put(agentUid, ma);
        } else {
            LOGGER.debug("Updated pinger for {}", agentUid);
            existing.setLastContact(System.currentTimeMillis() / 1000);
            existing.setPinger( true );
        }
        if( existing != null ) return true;
        return false;
    }

    /**
     * Add an agent object to the watcher map. If an entry already exists for that agent, update the last contact timestamp.
     *
     * @param ma The agent object of the current message.
     */
    public void addAgent(final ManagedAgent ma) {
        ma.setLastContact(System.currentTimeMillis() / 1000);
        ma.setPinger(false);

        String agentUid = ma.getUid();
        ManagedAgent existing = agentMap.get(agentUid);
        if (existing == null) {
            LOGGER.debug("Adding entry for agent {}", agentUid);
            agentMap.put(agentUid, ma);
        } else {
            // A null stored pid never counts as a change; the new pid is then just stored.
            if (noticedAgentPidChange(existing, ma)) {
                // Listeners get notifyAgentDown with the old pid before it is overwritten.
                // notifyAgentUp receives the incoming object, not the stored entry. No controller
                // message is sent for the change.
                updateListenersOnPidChange(existing, ma);
                existing.setAgentPid(ma.getAgentPid());
            } else if (existing.getAgentPid() == null) {
                existing.setAgentPid(ma.getAgentPid());
            }
            existing.setLastContact(System.currentTimeMillis() / 1000);
        }
    }

    /**
     * Verifies whether an agent changed its pid
     *
     * @param previousAgent The agent's previous state
     * @param newAgent      The agent's current state
     */
    private boolean noticedAgentPidChange(ManagedAgent previousAgent, ManagedAgent newAgent) {
        String prevPid = previousAgent.getAgentPid();
        if (prevPid != null && !prevPid.equals(newAgent.getAgentPid())) {
            return true;
        }
        return false;
    }

    /**
     * Update listeners whenever an agent changed its pid
     *
     * @param previousAgent The agent's previous state
     * @param newAgent      The agent's current state
     */
    private void updateListenersOnPidChange(ManagedAgent previousAgent, ManagedAgent newAgent) {
        LOGGER.debug("updating listeners on agent pid changed from {} to {} for {}", previousAgent.getAgentPid(), newAgent.getAgentPid(), newAgent.getUid());
        for (AgentStatusListener listener : statusListeners) {
            listener.notifyAgentDown(previousAgent);
            listener.notifyAgentUp(newAgent);
        }
    }

    /**
     * Add an agent listener to receive callbacks when agent status changes.
     * @param listener An object that has registered for agent status change notifications
     */
    public void addAgentStatusListener( AgentStatusListener listener ) {
        statusListeners.add(listener);
    }

    public void removeAgentStatusListener( AgentStatusListener listener ) {
        statusListeners.remove(listener);
    }

    long retryAfterTimeSec = 0;

    @Override
    public void run() {
        LOGGER.debug("Checking agents");

        long now = System.currentTimeMillis() / 1000;

        // Set from a RetryableException; the whole check is skipped until that time, and 0 means
        // no wait.
        if (retryAfterTimeSec > now) {
            LOGGER.debug("Retry-after time not reached - skipping agent checking");
            return;
        }

        if (retryAfterTimeSec > 0) {
            LOGGER.debug("Retry-after time reached");
            retryAfterTimeSec = 0;
        }


        try {
            // Removing entries inside this loop is allowed, since ConcurrentHashMap iterators
            // never throw ConcurrentModificationException.
            for( Map.Entry<String, ManagedAgent> entry : agentMap.entrySet() ) {
                ManagedAgent ma = entry.getValue();
                // Such entries never report ACTIVE or DOWN and stay in the map.
                if ((null == ma.getAgentPid()) && (!ma.isPinger())) {
                    LOGGER.debug("Ignoring agent object {}", ma.getUid());
                    continue;
                }
                AgentStateChangeMessageDto.AgentStateChangeMessageDtoBuilder asc = AgentStateChangeMessageDto.builder();
                asc.serverName(ma.getServerName()).processName(ma.getProcessName()).agentName(ma.getAgentName()); 
                if (!ma.isSentUp()) {
                    LOGGER.debug("Sending 'ACTIVE' status for {}", ma.getUid());
                    asc.status(AgentStatus.ACTIVE);
                    controllerBean.sendAgentWatcherMessage(ma, asc.build());
                    // Set only after the send returns, so if it throws, ACTIVE is sent again on a
                    // later run. An agent reported up is not checked for DOWN in the same run.
                    ma.setSentUp(true);
                    for( AgentStatusListener sl : statusListeners ) {
                        sl.notifyAgentUp(ma);
                    }
                    continue;
                }
                // check the down delay
                if (ma.getLastContact() + AGENT_DOWN_DELAY < now) {
                    LOGGER.info("Agent {} has not sent a ping notification in the last minute", ma.getUid());
                    asc.status(AgentStatus.DOWN);
                    controllerBean.sendAgentWatcherMessage(ma, asc.build());
                    for( AgentStatusListener sl : statusListeners ) {
                        sl.notifyAgentDown(ma);
                    }
                    // Remove entry from the map
                    agentMap.remove(entry.getKey());
                    controllerBean.agentDown(ma);
                    continue;
                }
                LOGGER.debug("No change for {}", ma.getUid());
            }
        } catch (RetryableException e) {
            LOGGER.warn("Operation failed with retryable error. Retry-after: {}", e.retryAfter());
            if (e.retryAfter() != null) {
                retryAfterTimeSec = e.retryAfter().getTime() / 1000;
            }
        }
    }

    public void start(final ControllerBean controllerBean) {
        this.controllerBean = controllerBean;
        loadAgents();
        if (task == null) {
            // Only one task is ever scheduled; calling start again reloads the agents but adds no
            // second task.
            task = taskScheduler.scheduleAtFixedRate(this, TASK_SCHEDULER_PERIOD_FIXED_RATE_MILLIS);
        }
    }

    public void stop() {
        if (task != null) {
            // May interrupt a check that is running.
            task.cancel(true);
            task = null;
        }
    }

    public void loadAgents() {
        // Replaces the map with a concurrent copy of the controller's. Every loaded agent gets the
        // full down delay from now and has ACTIVE sent again. Pinger is cleared, so loaded entries
        // without a pid are ignored until they report.
        agentMap = new ConcurrentHashMap<>(controllerBean.getManagedAgents());
        long now = System.currentTimeMillis() / 1000;
        for( Map.Entry<String, ManagedAgent> entry : agentMap.entrySet() ) {
            entry.getValue().setLastContact( now );
            entry.getValue().setSentUp( false );
            entry.getValue().setPinger( false );
        }
    }
}
