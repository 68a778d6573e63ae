package com.ca.apm.acc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.util.StringUtils;

import stub.ConfigServerStub;

/** Job 18: a controller started by an agent stops itself once that agent's process is gone. */
@ExtendWith(OutputCaptureExtension.class)
class ParentAgentWatchTest
{
    @Test
    void runsWhileTheParentProcessLivesAndStopsOnceItEnds(final CapturedOutput output) throws Exception
    {
        Process parent = new ProcessBuilder("sleep", "600").start();
        String check = "Executing unix process check command: [ps, -p, " + parent.pid() + "]";
        ConfigServerStub server = ConfigServerStub.start(0, Collections.singletonMap("token1", 1));
        ControllerRun run = new ControllerRun(server, "--acc.agent.pid=" + parent.pid(),
                "--acc.controller.parent.process.watcher.interval=1000",
                "--logging.level.com.ca.apm.acc.controller.core.ParentAgentProcessWatcher=TRACE");
        boolean stoppedItself = false;
        try
        {
            // another agent registers, so a tenant tells the stand-in when the controller goes down
            assertEquals(0, run.send(ApplicationTest.REGISTRATION)[0]);
            String down = "/controllers/" + run.await("/controllers", call -> true, Duration.ofSeconds(60)).at("/body/id").asText() + "/down";
            // the first check runs 60 s after the start; once a second one has begun, the first found the process
            ControllerRun.waitFor(() -> StringUtils.countOccurrencesOf(output.getOut(), check) >= 2, Duration.ofSeconds(150));
            assertTrue(ApplicationTest.listening(run.agentPort));
            assertTrue(run.received(down).isEmpty());

            parent.destroy();
            parent.waitFor();
            run.await(down, call -> true, Duration.ofSeconds(60));
            // the watcher's run closes the whole application before it returns
            ControllerRun.waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .noneMatch(frame -> frame.getClassName().endsWith(".ParentAgentProcessWatcher")), Duration.ofSeconds(60));
            stoppedItself = true;
            assertFalse(ApplicationTest.listening(run.agentPort));
        }
        finally
        {
            if (!stoppedItself)
            {
                run.close();
            }
            parent.destroy();
            server.stop();
        }
    }
}
