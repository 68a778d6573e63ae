package com.ca.apm.acc.controller.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.acc.controller.ControllerRun;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The agent listener started again, while it runs and after a stop. */
class DiscoverTest
{
    @Test
    void startedAgainWhileRunningOrAfterAStopItKeepsAnsweringAgents() throws Exception
    {
        int port = ControllerRun.freePort();
        Discover discover = new Discover(new ControllerBean(), null, false, Runnable::run, port);
        try
        {
            assertTrue(discover.start());
            assertTrue(discover.start(), "started while running");
            assertEquals("unknown\n", query(port));
            assertEquals("unknown\n", query(port));
            discover.stop();
            assertTrue(discover.start(), "started after a stop");
            assertEquals("unknown\n", query(port));
            assertEquals("unknown\n", query(port));
        }
        finally
        {
            discover.stop();
        }
    }

    /** Asks the listener for the agent pid; answers the line it wrote after its handshake. */
    private static String query(final int port) throws IOException
    {
        return new String(ControllerRun.send(port, "query?agentPid"), StandardCharsets.UTF_8);
    }
}
