/*
 * Tests the controller's Application run inside the test JVM, with the working directory as the
 * install folder. One test starts it against a ConfigServerStub, checks what its registration
 * carries, and checks the down call after a stop. Another gives a settings file on the command
 * line that sets trust-store system properties and log rolling. A third checks starts with no .ver
 * file in bin, or with two of them. The tests read, move or copy bin/apmccctrl.ver and files under
 * logs, and they put bin back in finally blocks so later tests see it unchanged.
 */
package com.ca.apm.acc.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import stub.ConfigServerStub;

/** Job 1: the controller started and stopped as a plain program from the install folder (the working directory). */
@ExtendWith(OutputCaptureExtension.class)
class ApplicationTest
{
    /** A Java agent's registration as the socket protocol carries it. */
    static final String REGISTRATION = "{\"version\":\"2.0\",\"type\":\"JavaAgent\",\"properties\":{"
            + "\"acc.agent.msgtype\":\"registration\",\"acc.agent.version\":\"10.7.0.0 build 123\","
            + "\"acc.agent.pid\":\"4242\",\"acc.agent.hostname\":\"host\",\"acc.agent.processname\":\"proc\","
            + "\"acc.agent.name\":\"agent\",\"acc.agent.installpath\":\"/opt/agent\"}}";

    /**
     * ControllerRun passes the server URL, a free agent port, a temporary install home and a
     * one-second poll time, so only the token and the .ver file come from the install folder.
     */
    @Test
    void startsWithTheInstallSettingsAndVersionAndStopsCleanly() throws Exception
    {
        // Port 0 lets the server pick any free port, and the map ties the token "token1" to 1.
        ConfigServerStub server = ConfigServerStub.start(0, Collections.singletonMap("token1", 1));
        try
        {
            ControllerRun run = new ControllerRun(server);
            String id;
            try
            {
                assertEquals(0, run.getErrorCode());
                // the token is only in config/apmccctrl.properties, and the stand-in knows only that one
                assertEquals(0, run.send(REGISTRATION)[0]);
                // The await polls every 200 ms for the first kept call on /controllers. It accepts
                // any call because only this controller talks to this server.
                var registration = run.await("/controllers", call -> true, Duration.ofSeconds(60));
                // The id is declared outside the inner try because the down path built from it is
                // awaited only after close.
                id = registration.at("/body/id").asText();
                // version and build from bin/apmccctrl.ver
                assertEquals("1.0.0", registration.at("/body/version").asText());
                assertEquals("1", registration.at("/body/buildNo").asText());
                // the host's addresses as plain literals
                assertThat(registration.at("/body/ipAddresses")).extracting(JsonNode::asText).contains("127.0.0.1");
                // The log path is relative to the working directory, and the line must name the
                // same port that ControllerRun chose.
                assertThat(Files.readString(Paths.get("logs/apmccctrl.log")))
                        .contains("Registration listener started on port " + run.agentPort);
            }
            finally
            {
                // close stops the application only if its start returned 0, so a failed start is
                // not stopped twice.
                run.close();
            }
            // Stopping reports /controllers/{id}/down to the server, and the wait allows 30 s for
            // it.
            run.await("/controllers/" + id + "/down", call -> true, Duration.ofSeconds(30));
            assertFalse(listening(run.agentPort));
        }
        finally
        {
            // The server stops last, after it has kept the down call.
            server.stop();
        }
    }

    /**
     * Application is started directly here without a server URL argument, so every setting under
     * test comes from the file.
     */
    @Test
    void aSettingsFileNamedOnTheCommandLineGivesSettingsTrustStoreAndLogRolling(@TempDir final Path dir) throws Exception
    {
        // freePort binds an ephemeral port and closes it again, so the port is free only at that
        // moment.
        int port = ControllerRun.freePort();
        // This is the JDK's own cacerts, whose default password is changeit.
        String trustStore = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toString();
        Path settings = dir.resolve("settings.properties");
        Files.write(settings, Arrays.asList(
                "com.ca.apm.acc.controller.discoverAgentPort=" + port,
                "com.ca.apm.acc.cs.agentInstallHome=" + dir,
                "configurationServer.trustStore=" + trustStore,
                "configurationServer.trustStorePassword=changeit",
                "logging.file.name=logs/roll.log",
                "logging.maxFileSize=1KB",
                "logging.maxBackupIndex=1"));
        Application application = new Application();
        try
        {
            // The file: prefix makes Spring read the location as a file system path.
            assertEquals(0, application.start(new String[] {"--spring.config.location=file:" + settings}));
            assertTrue(listening(port));
            assertEquals(trustStore, System.getProperty(Application.JAVAX_NET_SSL_TRUST_STORE));
            assertEquals("changeit", System.getProperty(Application.JAVAX_NET_SSL_TRUST_STORE_PASSWORD));
            // 3000 lines of about 60 bytes each fill far more than 1KB, so the log rolls several
            // times. Because maxBackupIndex is 1, only roll.log.1 may remain beside roll.log.
            for (int i = 0; i < 3000; i++)
            {
                LoggerFactory.getLogger(ApplicationTest.class).info("A line that fills the log until it rolls over: {}", i);
            }
            // rolled at 1KB, and only one backup kept
            try (Stream<Path> logs = Files.list(Paths.get("logs")))
            {
                assertThat(logs.map(log -> log.getFileName().toString()).filter(name -> name.startsWith("roll.log")))
                        .containsExactlyInAnyOrder("roll.log", "roll.log.1");
            }
            // The truststore system properties are JVM-wide, so the finally block clears them even
            // when an assertion fails and they would otherwise leak into later tests.
            application.stop();
        }
        finally
        {
            System.clearProperty(Application.JAVAX_NET_SSL_TRUST_STORE);
            System.clearProperty(Application.JAVAX_NET_SSL_TRUST_STORE_PASSWORD);
        }
    }

    /**
     * CapturedOutput keeps growing across all the starts in this test, so each contains check also
     * sees earlier output.
     */
    @Test
    void aMissingOrSecondVerFileStopsAProductionStartAndOnlyWarnsUnderAProfile(final CapturedOutput output,
            @TempDir final Path home) throws Exception
    {
        Path ver = Paths.get("bin/apmccctrl.ver");
        Path aside = Paths.get("apmccctrl.ver.aside");
        // The move leaves bin with no .ver file until the finally block moves it back.
        Files.move(ver, aside);
        try
        {
            // With no profile the start counts as production, so the missing file makes start
            // return 1.
            assertEquals(1, new Application().start(new String[0]));
            assertThat(output).contains("No .ver file found in bin directory. One is expected.");

            Application dev = new Application();
            // Under the dev profile the version comes from the argument, and the run gets its own
            // port and install home.
            assertEquals(0, dev.start(new String[] {"--spring.profiles.active=dev", "--com.ca.apm.acc.appVersion=9.9",
                    "--com.ca.apm.acc.controller.discoverAgentPort=" + ControllerRun.freePort(),
                    "--com.ca.apm.acc.cs.agentInstallHome=" + home}));
            dev.stop();
            assertThat(output).contains("Running in non-production environment, profiles: [dev]");
        }
        finally
        {
            Files.move(aside, ver);
        }
        Path second = Paths.get("bin/second.ver");
        // The copy sits beside the restored file, which gives bin two .ver files until it is
        // deleted.
        Files.copy(ver, second);
        try
        {
            assertEquals(1, new Application().start(new String[0]));
            assertThat(output).contains("Multiple .ver files found. Just one is expected.");
        }
        finally
        {
            Files.delete(second);
        }
    }

    /** Whether something accepts connections on the loopback port. */
    static boolean listening(final int port) throws IOException
    {
        // A refused connection gives false. Other IOExceptions, such as a timeout, propagate to
        // the caller.
        try (Socket socket = new Socket("127.0.0.1", port))
        {
            return true;
        }
        catch (ConnectException e)
        {
            return false;
        }
    }
}
