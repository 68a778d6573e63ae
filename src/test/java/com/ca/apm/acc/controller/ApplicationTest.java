package com.ca.apm.acc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import stub.ConfigServerStub;

class ApplicationTest
{
    @Test
    void startsFromTheInstallFolderAndStops() throws Exception
    {
        ConfigServerStub server = ConfigServerStub.start(0, Collections.singletonMap("token1", 1));
        try (ControllerRun run = new ControllerRun(server))
        {
            assertEquals(0, run.getErrorCode());
            assertEquals(1, run.send("{\"acc.agent.msgtype\":\"registration\"}")[0]);
            assertTrue(Files.exists(Paths.get("logs/apmccctrl.log")));
        }
        finally
        {
            server.stop();
        }
    }
}
