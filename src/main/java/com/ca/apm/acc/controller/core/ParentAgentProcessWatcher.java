/*
 * Stops the controller once its parent agent process has gone away. As an AgentStatusListener it
 * keeps the isDown flag for the agent whose pid it watches, setting it on up and down
 * notifications. Each call to run stops the controller only when that agent is not reported up and
 * an OS-specific check finds no process with the pid. The OS is detected once at class load from
 * os.name; two system properties can force Unix or Windows. The watcher starts in the down state,
 * so before any up notification only the process check keeps the controller running.
 */
package com.ca.apm.acc.controller.core;

import com.ca.apm.acc.utils.SecureLoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class ParentAgentProcessWatcher implements Runnable, AgentStatusListener {

    private static final Logger LOGGER = SecureLoggerFactory.getLogger(ParentAgentProcessWatcher.class);
    private final ControllerBean controller;
    private final String agentPid;
    private final ProcessAvailabilityChecker agentProcessChecker;
    /**
     * Starts true, so until the parent is reported up, each run depends only on the process check.
     */
    private boolean isDown = true;

    /**
     * The checker is picked once from CURRENT_OS. z/OS shares the ps-based Unix check, and an
     * unknown OS gets a checker that never reports the process as present.
     */
    ParentAgentProcessWatcher(final String agentPid, final ControllerBean controller) {
        this.agentPid = agentPid;
        this.controller = controller;

        switch (CURRENT_OS) {
            case WIN:
                agentProcessChecker = new WindowsProcessAvailabilityChecker(agentPid);
                break;
            case UNIX:
            case ZOS:
                agentProcessChecker = new UnixProcessAvailabilityChecker(agentPid);
                break;
            default:
                agentProcessChecker = new NoOpAvailabilityChecker();
                break;
        }
    }

    @Override
    public void notifyAgentUp(final AgentWatcher.ManagedAgent ma) {
        // Only notifications whose pid matches the watched one change state; other managed agents
        // are ignored.
        if (isParentAgent(ma)) {
            LOGGER.info("Parent agent {} with pid {} is up", ma.getUid(), agentPid);
            isDown = false;
        }
    }

    @Override
    public void notifyAgentDown(final AgentWatcher.ManagedAgent ma) {
        if (isParentAgent(ma)) {
            LOGGER.info("Parent agent process {} with pid {} is down", ma.getUid(), agentPid);
            isDown = true;
        }
    }

    @Override
    public void run() {
        // Both conditions are needed to stop: a live process with no up notification keeps the
        // controller running, and so does an agent reported up. On an unknown OS the no-op checker
        // reduces this test to isDown alone.
        if (isDown && !agentProcessChecker.isAvailable()) {
            LOGGER.info("Shutting down orphan controller because parent agent process with pid {} is down", agentPid);
            stopController();
        }
    }

    private boolean isParentAgent(final AgentWatcher.ManagedAgent ma) {
        // Exact string comparison, so the pid must be formatted the same way ManagedAgent reports
        // it; agentPid must be non-null.
        return agentPid.equals(ma.getAgentPid());
    }

    private void stopController() {
        controller.stopApplication();
    }

    /**
     * Evaluated once at class initialisation, so later changes to os.name or the override
     * properties have no effect.
     */
    private static final OS CURRENT_OS = OS.getEnum(System.getProperty("os.name"));

    private static class NoOpAvailabilityChecker implements ProcessAvailabilityChecker {

        @Override
        public boolean isAvailable() {
            return false;
        }
    }

    private enum OS {
        WIN,
        UNIX,
        ZOS,
        UNKNOWN;

        /**
         * Precedence is the Unix override, then the Windows override, then substring matches on
         * the lowercased name, testing win before z/os before the Unix family. For example,
         * "Linux" gives UNIX, "z/OS" gives ZOS, and a null or unmatched name gives UNKNOWN.
         */
        public static OS getEnum(String osName) {
            OS os = OS.UNKNOWN;
            if (Boolean.parseBoolean(System.getProperty("acc.controller.os.unix"))) {
                os = OS.UNIX;
            } else if (Boolean.parseBoolean(System.getProperty("acc.controller.os.windows"))) {
                os = OS.WIN;
            } else if (osName != null) {
                // A fixed locale keeps lowercasing independent of the default locale, e.g. Turkish
                // dotless-i rules.
                osName = osName.toLowerCase(Locale.US);
                if (osName.contains("win")) {
                    os = OS.WIN;
                } else if (osName.contains("z/os")) {
                    os = OS.ZOS;
                } else if (osName.contains("unix")
                        || osName.contains("linux")
                        || osName.contains("aix")
                        || osName.contains("os x")
                        || osName.contains("mac")
                        || osName.contains("darwin")
                        || osName.contains("solaris")) {
                    os = OS.UNIX;
                }
            }
            return os;
        }
    }

    private static interface ProcessAvailabilityChecker {

        boolean isAvailable();
    }

    private static class UnixProcessAvailabilityChecker implements ProcessAvailabilityChecker {

        private final String pid;

        public UnixProcessAvailabilityChecker(final String pid) {
            this.pid = pid;
        }

        /**
         * Runs ps -p with the pid and returns true at the first output line containing the pid
         * text; an IOException or output with no such line gives false.
         */
        @Override
        public boolean isAvailable() {
            boolean debugEnabled = LOGGER.isDebugEnabled();
            Process process = null;

            try {
                ProcessBuilder builder = new ProcessBuilder();
                List<String> cmd = builder.command();
                cmd.add("ps");
                cmd.add("-p");
                cmd.add(pid);
                if (debugEnabled) {
                    LOGGER.trace("Executing unix process check command: {}", cmd);
                }

                process = builder.start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (debugEnabled) {
                        LOGGER.trace("result: {} ", line);
                    }
                    if (line.contains(pid)) {
                        return true;
                    }
                }

            } catch (IOException e) {
                if (debugEnabled) {
                    LOGGER.debug(e.getMessage(), e);
                }
            } finally {
                // Closes the command's streams.
                if (process != null) {
                    // Runs even when the method returns from inside the read loop, so the ps child
                    // never outlives the check.
                    process.destroy();
                }
            }
            return false;
        }
    }

    private static class WindowsProcessAvailabilityChecker implements ProcessAvailabilityChecker {

        private final String pid;

        WindowsProcessAvailabilityChecker(final String pid) {
            this.pid = pid;
        }

        @Override
        public boolean isAvailable() {
            boolean cmdFailed = false;
            boolean debugEnabled = LOGGER.isDebugEnabled();
            Process process = null;

            try {
                ProcessBuilder builder = new ProcessBuilder();
                List<String> cmd = builder.command();
                cmd.add("tasklist.exe");
                cmd.add("/fi");
                cmd.add("PID eq " + pid);
                cmd.add("/fo");
                cmd.add("csv");
                if (debugEnabled) {
                    LOGGER.trace("Executing windows process check command: {}", cmd);
                }

                process = builder.start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = reader.readLine();
                // Empty output counts as a failed command; like an IOException, it only adds a
                // debug message, and the result is still false.
                if (line == null) {
                    cmdFailed = true;
                }
                while (line != null) {
                    if (debugEnabled) {
                        LOGGER.trace("result: {} ", line);
                    }
                    String[] s = line.split(",");
                    // Lines with fewer than three comma-separated fields are not process rows and
                    // never match.
                    if (s.length > 2 && StringUtils.remove(s[1], '\"').equals(pid)) {
                        return true;
                    }
                    line = reader.readLine();
                }

            } catch (IOException e) {
                if (debugEnabled) {
                    LOGGER.debug(e.getMessage(), e);
                }
                cmdFailed = true;
            } finally {
                // Closes the command's streams and handle.
                if (process != null) {
                    process.destroy();
                }
            }

            if (cmdFailed && debugEnabled) {
                LOGGER.debug("Failed to execute command");
            }
            return false;
        }
    }
}
