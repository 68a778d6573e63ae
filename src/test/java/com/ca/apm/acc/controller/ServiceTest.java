/*
 * Checks Service, the entry point the service wrapper uses, by starting the controller with its
 * own port and install home. It then stops it and checks that the port is closed. Service.start
 * returns null on success and 1 on failure. A failed start, caused by moving bin/apmccctrl.ver
 * aside, also writes a message to standard error naming the absolute log path.
 */
package com.ca.apm.acc.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/** Job 2: the controller started and stopped by the service wrapper through Service. */
@ExtendWith(OutputCaptureExtension.class)
class ServiceTest
{
    @Test
    void startsAndStopsAsAServiceAndReportsAFailedStart(final CapturedOutput output, @TempDir final Path home) throws Exception
    {
        int port = ControllerRun.freePort();
        String[] args = {"--com.ca.apm.acc.controller.discoverAgentPort=" + port, "--com.ca.apm.acc.cs.agentInstallHome=" + home};
        Service service = new Service();
        // A null result means the start succeeded.
        assertNull(service.start(args));
        assertTrue(ApplicationTest.listening(port));
        // stop(0) returns 0, and afterwards nothing answers on the port.
        assertEquals(0, service.stop(0));
        assertFalse(ApplicationTest.listening(port));

        Path ver = Paths.get("bin/apmccctrl.ver");
        Path aside = Paths.get("apmccctrl.ver.aside");
        // Without the .ver file a production start fails; the finally block moves the file back.
        Files.move(ver, aside);
        try
        {
            assertEquals(1, new Service().start(args));
        }
        finally
        {
            Files.move(aside, ver);
        }
        // The log path is made absolute against the working directory.
        assertThat(output.getErr()).contains("Example Corp APM Command Center Agent Controller failed to start. Please see "
                + Paths.get("logs/apmccctrl.log").toAbsolutePath() + " for more details.");
    }
}
