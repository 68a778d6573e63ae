/*
 * Runs UMA agent clients (UmaAgentStub) over gRPC against one controller started with the grpc
 * profile, and checks what reaches a shared ConfigServerStub. With the PER_CLASS lifecycle, one
 * server and one controller serve every test. Each test therefore uses agents with their own
 * names, and picks its kept calls out by agent name, container id, configmap uid or message id.
 * register sends the server's URL and the token "token1". upgrade and answer carry a plugin
 * message through the server's mail for the controller and back as a /plugins/response call.
 */
package com.ca.apm.acc.controller.transport.grpc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ca.apm.acc.controller.ControllerRun;
import com.ca.apm.acc.controller.uma.Agent;
import com.ca.apm.acc.controller.uma.AutoAttachApplicationData;
import com.ca.apm.acc.controller.uma.ControllerResponse;
import com.ca.apm.acc.controller.uma.Status;
import com.ca.apm.acc.controller.uma.UMAConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.grpc.StatusRuntimeException;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import stub.ConfigServerStub;
import stub.UmaAgentStub;

/** Jobs 19-22: a UMA agent (its stand-in) against one controller run with the profile grpc, each test as its own agent. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UmaGrpcJobsTest
{
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * This is the limit for each await.
     */
    private static final Duration WAIT = Duration.ofSeconds(60);
    private ConfigServerStub server;
    private ControllerRun run;
    /**
     * This is the host:port the agent clients dial.
     */
    private String target;

    /**
     * PER_CLASS makes this non-static method allowed, and sets the fields once for every test.
     */
    @BeforeAll
    void start() throws Exception
    {
        server = ConfigServerStub.start(0, Collections.singletonMap("token1", 1));
        int grpcPort = ControllerRun.freePort();
        target = "127.0.0.1:" + grpcPort;
        run = new ControllerRun(server, "--spring.profiles.active=grpc", "--grpc.server.port=" + grpcPort);
        // A nonzero code means the controller did not start, and every test would then fail.
        assertThat(run.getErrorCode()).isZero();
    }

    @AfterAll
    void stop()
    {
        // close stops the application only if its start returned 0.
        run.close();
        server.stop();
    }

    @Test
    void umaRegistrationReachesTheServerAsUmaAgentPingIsAcceptedOtherTypesAreInvalid() throws Exception
    {
        try (UmaAgentStub uma = agent("registering", "uma"); UmaAgentStub other = agent("other", "javaagent"))
        {
            assertThat(register(uma).getStatus()).isEqualTo(Status.SUCCESS);
            // Matching by agent name skips registrations from the class's other tests. Tenant 1 is
            // what the server was given for token1.
            JsonNode registration = run.await("/agents/registration", call -> "registering".equals(call.path("body").path("agentName").asText()), WAIT);
            assertThat(registration.path("tenant").asInt()).isEqualTo(1);
            assertThat(registration.path("body").path("type").asText()).isEqualTo("uma");
            assertThat(registration.path("body").path("platformProperties").path("acc.agent.uma.namespacename").asText()).isEqualTo("default");
            // HOSTNAME comes from the environment map that register sends.
            assertThat(registration.path("body").path("environmentVariables").path("HOSTNAME").asText()).isEqualTo("h");
            assertThat(uma.ping().getStatus()).isEqualTo(Status.SUCCESS);

            // A blocking gRPC call reports an error status by throwing StatusRuntimeException. The
            // javaagent type is rejected both on register and on ping.
            assertThatThrownBy(() -> register(other)).isInstanceOfSatisfying(StatusRuntimeException.class,
                    e -> assertThat(e.getStatus().getCode()).isEqualTo(io.grpc.Status.Code.INVALID_ARGUMENT));
            assertThatThrownBy(other::ping).isInstanceOfSatisfying(StatusRuntimeException.class,
                    e -> assertThat(e.getStatus().getCode()).isEqualTo(io.grpc.Status.Code.INVALID_ARGUMENT));
        }
    }

    @Test
    void applicationsOfARegisteredAgentArePostedAnUnknownAgentFails() throws Exception
    {
        try (UmaAgentStub uma = agent("apps", "uma"); UmaAgentStub unknown = agent("unknownApps", "uma"))
        {
            register(uma);
            com.ca.apm.acc.controller.uma.Application app = uma.application("shop", "shop-0");
            assertThat(uma.sendApplications(AutoAttachApplicationData.Action.UPDATE, app).getStatus()).isEqualTo(Status.SUCCESS);
            // The container id singles out this agent's update among all kept calls.
            JsonNode posted = run.await("/uma/applications/UPDATE",
                    call -> app.getContainerId().equals(call.path("body").path("containerId").asText()), WAIT).path("body");
            assertThat(posted.path("agentName").asText()).isEqualTo("apps");
            assertThat(posted.path("owner").asText()).isEqualTo("DEPLOYMENT");
            assertThat(posted.path("configuration").path("agent.name").asText()).isEqualTo("shop");

            // An agent that never registered gets a FAILED status in the answer rather than an
            // exception.
            assertThat(unknown.sendApplications(AutoAttachApplicationData.Action.ADD, unknown.application("x", "x-0")).getStatus()).isEqualTo(Status.FAILED);
        }
    }

    @Test
    void configurationsOnTheStreamArePostedAndEachAnswered() throws Exception
    {
        try (UmaAgentStub uma = agent("configs", "uma"); UmaAgentStub unknown = agent("unknownConfigs", "uma"))
        {
            register(uma);
            UMAConfiguration cluster = uma.configuration(UMAConfiguration.Type.CLUSTER, Collections.singletonMap("a", "1"));
            UMAConfiguration namespace = uma.configuration(UMAConfiguration.Type.NAMESPACE, Collections.singletonMap("b", "2"));
            // This is a copy of the cluster configuration with only the configmap uid replaced.
            UMAConfiguration noUid = cluster.toBuilder().setConfigmapUid("no-uid").build();
            List<ControllerResponse> answers = uma.sendConfigurations(cluster,
                    unknown.configuration(UMAConfiguration.Type.CLUSTER, Collections.emptyMap()), noUid, namespace);
            // The answers come back in the order sent: the registered cluster configuration
            // succeeds, the unregistered agent's fails, the replaced uid fails, and the namespace
            // configuration succeeds.
            assertThat(answers.stream().map(ControllerResponse::getStatus).collect(Collectors.toList()))
                    .containsExactly(Status.SUCCESS, Status.FAILED, Status.FAILED, Status.SUCCESS);
            // Only the two configurations that succeeded are looked for on the server.
            for (UMAConfiguration sent : new UMAConfiguration[] { cluster, namespace })
            {
                JsonNode posted = run.await("/uma/configurations",
                        call -> sent.getConfigmapUid().equals(call.path("body").path("configMapUid").asText()), WAIT).path("body");
                assertThat(posted.path("configurationType").asText()).isEqualTo(sent.getType().name());
                // The JSON node is converted to a Map so it can be compared with the configuration
                // map that was sent.
                assertThat(MAPPER.convertValue(posted.path("configuration"), Map.class)).isEqualTo(sent.getConfigurationMap());
            }
        }
    }

    @Test
    void pluginUpgradeRequestsGoDownTheOpenStreamEachGetsItsAnswerAndWithoutOneIsNotAvailable() throws Exception
    {
        try (UmaAgentStub uma = agent("upgrader", "uma"))
        {
            register(uma);
            // Any /controllers call will do, since one controller serves the class.
            String controllerId = run.await("/controllers", call -> true, WAIT).path("body").path("id").asText();

            // With no upgrade stream open, the plugin answers FAILED with
            // DEPLOYMENT_NOT_AVAILABLE.
            JsonNode without = answer(upgrade(controllerId, "shop"));
            assertThat(without.path("status").asText()).isEqualTo("FAILED");
            assertThat(without.path("exception").asText()).isEqualTo("DEPLOYMENT_NOT_AVAILABLE");

            // queued together on a new stream, the requests run on several plugin threads; each gets the answer to its
            // own command, as the agent gave it
            uma.openUpgradeStream();
            // The pause gives the controller time to set up the stream before the second stream
            // and the requests arrive.
            Thread.sleep(2000);
            // a second stream is refused while this one is open
            try (UmaAgentStub second = agent("secondUpgrader", "uma"))
            {
                // The second agent's stream fails within 30 s with UNIMPLEMENTED.
                assertThatThrownBy(() -> second.openUpgradeStream().get(30, TimeUnit.SECONDS)).hasMessageContaining("UNIMPLEMENTED");
            }
            // The map goes from message id to owner name and keeps the order the messages were
            // queued in.
            Map<String, String> owners = new LinkedHashMap<>();
            for (int i = 0; i < 6; i++)
            {
                owners.put(upgrade(controllerId, "shop" + i), "shop" + i);
            }
            for (Map.Entry<String, String> sent : owners.entrySet())
            {
                JsonNode with = answer(sent.getKey());
                assertThat(with.path("status").asText()).isEqualTo("SUCCESS");
                assertThat(with.path("exception").asText()).isEqualTo("NONE");
                // The expected message is what UmaAgentStub.answer gives for the command this
                // agent got for the same owner. So each plugin answer must come from its own
                // command, not from another thread's.
                assertThat(with.path("message").asText()).isEqualTo(UmaAgentStub.answer(uma.commands.stream()
                        .filter(command -> command.getOwnerName().equals(sent.getValue())).findFirst().orElseThrow()).getMessage());
            }
            // All six commands reached the agent, each with the image name from the request.
            assertThat(uma.commands).hasSize(6).allMatch(command -> "agent:2.0".equals(command.getImageName()));
            assertThat(Files.readString(Paths.get("logs/apmccctrl.log"))).doesNotContain("call already closed");
            uma.closeUpgradeStream();
        }
    }

    private UmaAgentStub agent(final String name, final String type) throws Exception
    {
        // Starts from UmaAgentStub's default agent and sets the host, name and type; the type
        // decides whether the controller accepts it.
        Agent agent = UmaAgentStub.agent().toBuilder().setAgentHost("h").setAgentName(name).setType(type).build();
        return new UmaAgentStub(target, agent);
    }

    private ControllerResponse register(final UmaAgentStub uma)
    {
        // The URL and the token let the controller take the agent to the shared server.
        Map<String, String> properties = new HashMap<>();
        properties.put("agentManager.url.1", server.getUrl());
        properties.put("agentManager.credential", "token1");
        return uma.register(properties, Collections.singletonMap("HOSTNAME", "h"));
    }

    /** Queues a message for the upgrade plugin; answers its message id. */
    private String upgrade(final String controllerId, final String ownerName) throws Exception
    {
        // The same random id serves as messageId and jmsCorrelationID, and answer looks the
        // response up by it.
        String id = UUID.randomUUID().toString();
        ObjectNode request = MAPPER.createObjectNode().put("owner", "DEPLOYMENT").put("ownerName", ownerName).put("namespace", "default")
                .put("podName", "").put("imageName", "agent:2.0");
        // The request is embedded as a JSON string in the jsonMessage field of a PLUGIN_MESSAGE
        // mailed to this controller.
        server.queueMail(controllerId, "PLUGIN_MESSAGE", MAPPER.createObjectNode().put("messageId", id).put("jmsCorrelationID", id)
                .put("pluginType", "umaUpgrade").put("jsonMessage", request.toString()).toString());
        return id;
    }

    /** The upgrade plugin's answer to the message. */
    private JsonNode answer(final String id) throws Exception
    {
        JsonNode response = run.await("/plugins/response", call -> id.equals(call.path("body").path("messageId").asText()), WAIT);
        // jsonMessage holds JSON as text, so it is parsed a second time.
        return MAPPER.readTree(response.path("body").path("jsonMessage").asText());
    }
}
