/*
 * Drives a running controller end to end, sharing one ConfigServerStub and one ControllerRun
 * across all tests. The stub maps token1 to tenant 1 and token2 to tenant 2, and the run is
 * started with this JVM's pid. Each test sends JSON agent messages over the controller's socket
 * with send and checks the single status byte: 0 for handled messages, 1 for refused ones. It then
 * waits, through body or await, for the REST call the controller made to the stub and checks that
 * call's JSON body. Because the run is shared, each test uses its own agent names to pick out its
 * calls, and records reads the persisted state from the controller's
 * AccControllerConfig-<port>.json.
 */
package com.ca.apm.acc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.ConfigServerStub;

/** Agent jobs over the local socket: registration, heartbeat, metric count, ping and watcher, query, persistence, token failover. */
class AgentSocketTest
{
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Duration WAIT = Duration.ofSeconds(60);
    /**
     * The pid of the test process itself, handed to the controller as --acc.agent.pid so that
     * query?agentPid can be checked against it.
     */
    private static final long PID = ProcessHandle.current().pid();
    private static ConfigServerStub server;
    private static ControllerRun run;

    @BeforeAll
    static void start() throws Exception
    {
        // The map gives each accepted token its tenant number, which later shows up as the tenant
        // of calls and as the last part of SPA keys.
        server = ConfigServerStub.start(0, Map.of("token1", 1, "token2", 2));
        run = new ControllerRun(server, "--acc.agent.pid=" + PID);
        // Error code 0 means the controller came up; every test relies on this run.
        assertEquals(0, run.getErrorCode());
    }

    @AfterAll
    static void stop()
    {
        // The controller is closed before the stub it talks to is stopped.
        run.close();
        server.stop();
    }

    @Test
    void registersEachAgentTypeWithItsDetails(@TempDir final Path dir) throws Exception
    {
        // agent type, and where its profile lies under a layout that names its version (null: none known)
        String[][] types = { { "JavaAgent", "releases/10.7/core" }, { "apmia", "agent-releases/10.7/core" },
                { ".NetAgent", "caapm/10.7/core" }, { "ep-agent", null }, { "uia", null } };
        // Every type is registered with log and OS properties that the controller must map or
        // override; only types with a layout also get a profile.
        for (String[] type : types)
        {
            String name = "registered" + type[0];
            // log4j says VERBOSE but introscope.agent.log.level.root says debug, and the asserts
            // expect DEBUG; os.name is sent as AgentOS, yet the body must carry the controller's
            // own OS name and arch.
            Map<String, String> properties = agent("registration", name, "log4j.logger.IntroscopeAgent", "VERBOSE, logfile",
                    "introscope.agent.log.level.root", "debug", "os.name", "AgentOS", "os.arch", "agentArch",
                    "java.vendor", "JVM", "dotnet.runtime", "CLR");
            Path profile = null;
            if (type[1] != null)
            {
                // Dots are dropped from the type, so for JavaAgent the profile is
                // dir/JavaAgent/releases/10.7/core/config/agent.profile; that file itself is never
                // written.
                profile = dir.resolve(type[0].replace(".", "")).resolve(type[1]).resolve("config/agent.profile");
                // The sibling install of version 11.1, for example
                // dir/JavaAgent/releases/11.1/core/config/agent.profile, gets a profile with
                // server id S1 and package id P1, which the bootstrap details must report.
                Path other = Path.of(profile.toString().replace("/10.7/", "/11.1/"));
                Files.createDirectories(other.getParent());
                Files.writeString(other, "acc.server.id=S1\nacc.package.id=P1\n");
                // user.dir is the 10.7 core directory, and the profile is given relative to it
                // with a leading blank and a .. step, so agentProfile must come back as the
                // resolved path.
                properties.put("user.dir", profile.getParent().getParent().toString());
                properties.put("com.wily.introscope.agentProfile", " config/../config/agent.profile");
                properties.put("introscope.agent.bootstrap.versions.available", "11.1");
            }
            assertEquals(0, send(run, "2.0", type[0], properties));

            JsonNode body = body(run, "/agents/registration", name);
            assertEquals(type[0], body.get("type").asText());
            assertEquals("10.7.0.0", body.get("version").asText());
            assertEquals("build 123", body.get("build").asText());
            assertEquals("DEBUG", body.get("logLevel").asText());
            // Only .NetAgent takes its platform name from dotnet.runtime; every other type takes
            // it from java.vendor.
            assertEquals(".NetAgent".equals(type[0]) ? "CLR" : "JVM", body.get("platformName").asText());
            assertEquals(System.getProperty("os.arch"), body.get("osArch").asText());
            assertNotEquals("AgentOS", body.get("osName").asText());
            JsonNode platform = body.get("platformProperties");
            String details = "introscope.agent.bootstrap.versions.details.1.";
            if (profile != null)
            {
                assertEquals(profile.toString(), body.get("agentProfile").asText());
                // The available bootstrap version 11.1 is reported under details index 1, together
                // with the ids read from the 11.1 profile.
                assertEquals("11.1", platform.path(details + "bootstrap.version").asText(), type[0]);
                assertEquals("S1", platform.path(details + "acc.server.id").asText(), type[0]);
                assertEquals("P1", platform.path(details + "acc.package.id").asText(), type[0]);
            }
            else
            {
                // Without a profile, no bootstrap details are reported.
                assertFalse(platform.has(details + "bootstrap.version"));
            }
        }
    }

    @Test
    void answersIncompleteMessagesWithOneAndSendsNothing() throws Exception
    {
        // Each message lacks one required part: the message type, the protocol version or the
        // agent version.
        assertEquals(1, send(run, "2.0", "JavaAgent", agent("registration", "noMsgType", "acc.agent.msgtype", null)));
        assertEquals(1, send(run, null, "JavaAgent", agent("registration", "noProtocol")));
        assertEquals(1, send(run, "2.0", "JavaAgent", agent("registration", "noVersion", "acc.agent.version", null)));
        // All three names start with no and no other test uses such a name, so any registration
        // body carrying one came from a refused message.
        assertTrue(run.received("/agents/registration").stream().map(call -> call.at("/body/agentName").asText())
                .noneMatch(name -> name.startsWith("no")));
    }

    @Test
    void heartbeatArrivesAsHeartbeat() throws Exception
    {
        assertEquals(0, send(run, "2.0", "ep-agent", agent("heartbeat", "beating")));
        // A heartbeat goes to /agents/heartbeat with registration false.
        assertFalse(body(run, "/agents/heartbeat", "beating").get("registration").asBoolean());
    }

    @Test
    void metricCountArrivesWithItsCount() throws Exception
    {
        // The agent is registered before its metric count is sent.
        assertEquals(0, send(run, "2.0", "JavaAgent", agent("registration", "counting")));
        // The count travels as the string 4711 in acc.agent.metriccount and must arrive as a
        // number.
        assertEquals(0, send(run, "2.0", "JavaAgent", agent("metriccount", "counting", "acc.agent.metriccount", "4711")));
        assertEquals(4711, body(run, "/agents/metricCount", "counting").get("metricCount").asInt());
    }

    @Test
    void watcherReportsActiveOnceThenDownAfterSilenceAndDropsTheAgents() throws Exception
    {
        // The watcher only knows agents that have registered, so this ping is refused with 1.
        assertEquals(1, send(run, "2.0", "JavaAgent", agent("ping", "stranger")), "a ping from an agent the watcher does not know");
        List<String> names = List.of("watched1", "watched2", "watched3", "watched4");
        for (String name : names)
        {
            assertEquals(0, send(run, "2.0", "JavaAgent", agent("registration", name)));
            // Each agent registers and then pings, yet the later check expects exactly one ACTIVE
            // report per agent.
            assertEquals(0, send(run, "2.0", "JavaAgent", agent("ping", name)));
        }
        // The time of the last ping, from which the silence checked below is measured.
        long pinged = System.currentTimeMillis();
        // Record keys have the form host|proc|name|tenant, and the shared run's agents land in
        // tenant 1.
        assertTrue(records(run).at("/agentSPAagentPidMap").has("host|proc|watched1|1"));

        // all go down together, 70 to 80 s after their last ping (checked every 10 s)
        ControllerRun.waitFor(() -> names.stream().allMatch(
                name -> run.received("/agents/state").stream().anyMatch(call -> isState(call, name, "DOWN"))), Duration.ofSeconds(95));
        // The 95 s wait leaves margin over the 80 s upper bound, while this check catches a DOWN
        // sent too early.
        assertTrue(System.currentTimeMillis() - pinged >= 70_000, "down only after the silence allowed");
        for (String name : names)
        {
            assertEquals(1, run.received("/agents/state").stream().filter(call -> isState(call, name, "ACTIVE")).count());
        }
        // Going DOWN is not enough: the agents must also be dropped from the persisted SPA map
        // within another 60 s.
        ControllerRun.waitFor(() ->
        {
            JsonNode spaKeys = records(run).get("agentSPAagentPidMap");
            return names.stream().noneMatch(name -> spaKeys.has("host|proc|" + name + "|1"));
        }, Duration.ofSeconds(60));
    }

    @Test
    void queryAnswersTheAgentPidOfTheControllerElseUnknown() throws Exception
    {
        // The answer is the pid given at start, followed by a newline.
        assertEquals(PID + "\n", new String(run.send("query?agentPid"), StandardCharsets.UTF_8));
        // A second controller started without --acc.agent.pid answers unknown; try-with-resources
        // closes it.
        try (ControllerRun plain = new ControllerRun(server))
        {
            assertEquals("unknown\n", new String(plain.send("query?agentPid"), StandardCharsets.UTF_8));
        }
    }

    @Test
    void restartBringsTenantsBackAndMigratesSpaKeys(@TempDir final Path home) throws Exception
    {
        // Both runs get the same free port and home, so the second reads the records file the
        // first wrote, which is named by that port.
        int port = ControllerRun.freePort();
        String id;
        try (ControllerRun first = new ControllerRun(server, home, port))
        {
            // The agent names another URL on the same stub and token2, so it lands in tenant 2;
            // its controllerId is taken from the registration body.
            assertEquals(0, send(first, "2.0", "JavaAgent", agent("registration", "persisted",
                    "agentManager.url.1", server.getUrl() + "/some/path", "agentManager.credential", "token2")));
            id = body(first, "/agents/registration", "persisted").get("controllerId").asText();
        }
        // an SPA key as written before keys carried the tenant
        Path file = home.resolve("AccControllerConfig-" + port + ".json");
        // The file is edited between runs: an SPA key without the tenant part gets pid 777, and
        // pid 777 gets the tenant entry of the persisted agent, whose pid is the hash code of its
        // name as set by agent.
        ObjectNode records = (ObjectNode) JSON.readTree(file.toFile());
        ((ObjectNode) records.get("agentSPAagentPidMap")).put("old|proc|agent", "777");
        ((ObjectNode) records.get("agentPidControllerTenantMap")).set("777",
                records.get("agentPidControllerTenantMap").get(String.valueOf("persisted".hashCode())));
        JSON.writeValue(file.toFile(), records);
        // Registrations of that controller seen so far, so that the wait below only passes on a
        // registration made by the second run.
        long registrations = registrations(id);

        try (ControllerRun second = new ControllerRun(server, home, port))
        {
            ControllerRun.waitFor(() -> registrations(id) > registrations, Duration.ofSeconds(60));
            // Every registration of that controller id must carry tenant 2, that is, it was sent
            // with token2.
            assertTrue(second.received("/controllers").stream().filter(call -> id.equals(call.at("/body/id").asText()))
                    .allMatch(call -> call.get("tenant").asInt() == 2), "the tenant came back with its own token");
            // The old agent, known only from the edited file, must be reported ACTIVE.
            second.await("/agents/state", call -> "old".equals(call.at("/body/serverName").asText()) && isState(call, "agent", "ACTIVE"), WAIT);
            // The old key is rewritten with its tenant, old|proc|agent becoming old|proc|agent|2
            // with the same pid 777, and the old form is removed.
            ControllerRun.waitFor(() -> "777".equals(records(second).at("/agentSPAagentPidMap").path("old|proc|agent|2").asText()), Duration.ofSeconds(60));
            assertFalse(records(second).at("/agentSPAagentPidMap").has("old|proc|agent"));
        }
    }

    @Test
    void unauthorizedTenantComesBackWithTheOtherTokenOfItsTenant() throws Exception
    {
        // A stub of its own where token1 and token3 both belong to tenant 1, so revoking one
        // leaves the other valid for the same tenant.
        ConfigServerStub own = ConfigServerStub.start(0, Map.of("token1", 1, "token3", 1));
        try (ControllerRun other = new ControllerRun(own))
        {
            // The first agent uses the run's own token; the second adds token3 for the same stub.
            assertEquals(0, send(other, "2.0", "JavaAgent", agent("registration", "first")));
            assertEquals(0, send(other, "2.0", "JavaAgent", agent("registration", "second",
                    "agentManager.url.1", own.getUrl(), "agentManager.credential", "token3")));
            String id = body(other, "/agents/registration", "second").get("controllerId").asText();
            // After token1 is revoked, a registration count above 1 for that controller shows it
            // registered again.
            own.revoke("token1");
            // only token3 is accepted now
            ControllerRun.waitFor(() -> other.received("/controllers").stream().filter(call -> id.equals(call.at("/body/id").asText())).count() > 1, Duration.ofSeconds(120));
        }
        finally
        {
            // The test's own stub is stopped even when an assert fails.
            own.stop();
        }
    }

    /** The properties of an agent message of that type from agent host|proc|name; a null value drops the property. */
    private static Map<String, String> agent(final String msgType, final String name, final String... more)
    {
        // Map.of is immutable and rejects nulls, so it is copied into a HashMap that the loop
        // below can change; the pid is the hash code of the name, which gives each name its own
        // pid.
        Map<String, String> properties = new HashMap<>(Map.of("acc.agent.msgtype", msgType, "acc.agent.hostname", "host",
                "acc.agent.processname", "proc", "acc.agent.name", name, "acc.agent.installpath", "/opt/agent",
                "acc.agent.pid", String.valueOf(name.hashCode()), "acc.agent.version", "10.7.0.0 build 123"));
        // more holds key and value pairs, so its length must be even; an odd length makes more[i +
        // 1] throw.
        for (int i = 0; i < more.length; i += 2)
        {
            if (more[i + 1] == null)
            {
                properties.remove(more[i]);
            }
            else
            {
                properties.put(more[i], more[i + 1]);
            }
        }
        return properties;
    }

    /** Sends an agent message (protocol version, null for none) and answers the status byte. */
    private static int send(final ControllerRun to, final String version, final String type, final Map<String, String> properties)
            throws Exception
    {
        // The envelope holds the protocol version, the agent type and the properties as a JSON
        // object; a null version is written as JSON null.
        ObjectNode message = JSON.createObjectNode().put("version", version).put("type", type);
        message.set("properties", JSON.valueToTree(properties));
        byte[] answer = to.send(message.toString());
        // The controller answers each message with exactly one byte.
        assertEquals(1, answer.length);
        return answer[0];
    }

    private static JsonNode body(final ControllerRun at, final String path, final String agentName) throws Exception
    {
        // Waits up to WAIT for a call to that path whose body names the agent, and answers that
        // body.
        return at.await(path, call -> agentName.equals(call.at("/body/agentName").asText()), WAIT).get("body");
    }

    private static boolean isState(final JsonNode call, final String agentName, final String status)
    {
        return agentName.equals(call.at("/body/agentName").asText()) && status.equals(call.at("/body/status").asText());
    }

    private static long registrations(final String controllerId)
    {
        // Counts the calls the shared stub recorded for that controller id that were controller
        // registrations.
        return server.received(controllerId).stream().filter(call -> "/controllers".equals(call.get("path").asText())).count();
    }

    private static JsonNode records(final ControllerRun of) throws Exception
    {
        // The controller keeps its state in AccControllerConfig-<port>.json in its install home;
        // the file is read afresh on each call.
        return JSON.readTree(of.installHome.resolve("AccControllerConfig-" + of.agentPort + ".json").toFile());
    }
}
