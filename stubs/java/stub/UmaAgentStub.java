/*
 * The UMA agent's stand-in for running and testing the controller: a small gRPC client that plays
 * a UMA agent against a controller started with the Spring profile "grpc".
 *
 *   java [-Duma.KEY=VALUE ...] -cp CLASSPATH stub.UmaAgentStub HOST:PORT COMMAND [key=value ...]
 *
 * COMMAND is one of
 *   register  registers the agent; the key=value pairs are its properties
 *             (for example agentManager.url.1=http://127.0.0.1:8080 agentManager.credential=TOKEN)
 *   ping      pings as the agent
 *   apps      sends the agent's application data (one application, action ADD)
 *   config    sends one configuration on the configuration stream
 *   upgrade   holds the upgrade stream open and answers each command on it until stopped
 *   all       all of the above in this order
 * The agent is uma.type=uma, uma.apiversion=2.0, uma.host=<this host>, uma.process=UMA,
 * uma.name=UMA Agent, uma.namespace=default, uma.cluster=cluster, uma.podUid=<random>,
 * uma.version=1.0.0 build 1; system properties change them. Each answer is printed; the exit
 * code is 1 when one was FAILED or an error.
 */
package stub;

import com.ca.apm.acc.controller.uma.AgentControllerServiceGrpc;
import com.ca.apm.acc.controller.uma.Agent;
import com.ca.apm.acc.controller.uma.AgentException;
import com.ca.apm.acc.controller.uma.AgentRegistration;
import com.ca.apm.acc.controller.uma.AgentResponse;
import com.ca.apm.acc.controller.uma.Application;
import com.ca.apm.acc.controller.uma.AutoAttachApplicationData;
import com.ca.apm.acc.controller.uma.AutoAttachControllerServiceGrpc;
import com.ca.apm.acc.controller.uma.CommandRequest;
import com.ca.apm.acc.controller.uma.CommandResponse;
import com.ca.apm.acc.controller.uma.ControllerResponse;
import com.ca.apm.acc.controller.uma.Status;
import com.ca.apm.acc.controller.uma.UMAConfiguration;
import com.ca.apm.acc.controller.uma.UMACoreControllerServiceGrpc;
import com.ca.apm.acc.controller.uma.WorkloadType;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.netty.util.internal.logging.InternalLoggerFactory;
import io.grpc.netty.shaded.io.netty.util.internal.logging.JdkLoggerFactory;
import io.grpc.stub.StreamObserver;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class UmaAgentStub implements AutoCloseable {
    private final ManagedChannel channel;
    private final Agent agent;
    private StreamObserver<CommandRequest> upgradeRequests;
    /** The commands received on the upgrade stream, in order. */
    public final List<CommandResponse> commands = new CopyOnWriteArrayList<>();

    public UmaAgentStub(final String target, final Agent agent) {
        this.channel = ManagedChannelBuilder.forTarget(target).usePlaintext().build();
        this.agent = agent;
    }

    /** The agent described by the uma.* system properties. */
    public static Agent agent() throws Exception {
        return Agent.newBuilder()
                .setType(System.getProperty("uma.type", "uma"))
                .setApiversion(System.getProperty("uma.apiversion", "2.0"))
                .setAgentHost(System.getProperty("uma.host", InetAddress.getLocalHost().getHostName()))
                .setAgentProcess(System.getProperty("uma.process", "UMA"))
                .setAgentName(System.getProperty("uma.name", "UMA Agent"))
                .setNamespaceName(System.getProperty("uma.namespace", "default"))
                .setClusterName(System.getProperty("uma.cluster", "cluster"))
                .setPodUid(System.getProperty("uma.podUid", UUID.randomUUID().toString()))
                .build();
    }

    /** Registers the agent with its version (acc.agent.version, "VERSION BUILD") unless the properties give one. */
    public ControllerResponse register(final Map<String, String> properties, final Map<String, String> environment) {
        return AgentControllerServiceGrpc.newBlockingStub(channel).registerAgent(AgentRegistration.newBuilder().setAgent(agent)
                .putProperties("acc.agent.version", System.getProperty("uma.version", "1.0.0 build 1"))
                .putAllProperties(properties).putAllEnvironment(environment).build());
    }

    public ControllerResponse ping() {
        return AgentControllerServiceGrpc.newBlockingStub(channel).agentPing(agent);
    }

    public ControllerResponse sendApplications(final AutoAttachApplicationData.Action action, final Application... apps) {
        return AutoAttachControllerServiceGrpc.newBlockingStub(channel).autoAttachApplicationDataSync(AutoAttachApplicationData.newBuilder()
                .setAgentHost(agent.getAgentHost()).setAgentProcess(agent.getAgentProcess()).setAgentName(agent.getAgentName())
                .setAction(action).addAllApp(Arrays.asList(apps)).build());
    }

    /** An application of the agent's namespace run by the deployment ownerName. */
    public Application application(final String ownerName, final String podName) {
        return Application.newBuilder().setOwner(WorkloadType.DEPLOYMENT).setOwnerName(ownerName)
                .setNamespaceName(agent.getNamespaceName()).setPodName(podName).setPodIp("10.0.0.1")
                .setContainerName(ownerName).setContainerId(UUID.randomUUID().toString())
                .setAppTechnology(Application.AppTechnology.JAVA).setAutoAttachType(Application.AttachType.SIDECAR)
                .setAgentVersion("1.0").setStatus(Application.AutoAttachStatus.ATTACHED).setDetailedMessage("attached")
                .setConfiguration(Application.AgentConfiguration.newBuilder().setType(Application.AgentConfiguration.Type.DEFAULT)
                        .putConfiguration("agent.name", ownerName))
                .build();
    }

    /** A configuration of the agent's namespace (a config map with a new uid). */
    public UMAConfiguration configuration(final UMAConfiguration.Type type, final Map<String, String> configuration) {
        return UMAConfiguration.newBuilder().setAgentHost(agent.getAgentHost()).setAgentProcess(agent.getAgentProcess())
                .setAgentName(agent.getAgentName()).setNamespaceName(agent.getNamespaceName()).setType(type)
                .setConfigmapUid(UUID.randomUUID().toString()).putAllConfiguration(configuration).build();
    }

    /** Sends the configurations on one stream, closes it and returns the answers once the controller ends it. */
    public List<ControllerResponse> sendConfigurations(final UMAConfiguration... configurations) throws Exception {
        final List<ControllerResponse> answers = new CopyOnWriteArrayList<>();
        final CompletableFuture<Void> ended = new CompletableFuture<>();
        final StreamObserver<UMAConfiguration> requests = UMACoreControllerServiceGrpc.newStub(channel).uMAConfigurationSync(new StreamObserver<ControllerResponse>() {
            public void onNext(final ControllerResponse answer) {
                answers.add(answer);
            }
            public void onError(final Throwable t) {
                ended.completeExceptionally(t);
            }
            public void onCompleted() {
                ended.complete(null);
            }
        });
        for (UMAConfiguration configuration : configurations) {
            requests.onNext(configuration);
        }
        requests.onCompleted();
        ended.get(30, TimeUnit.SECONDS);
        return answers;
    }

    /**
     * Opens the upgrade stream; each command on it is kept in {@link #commands} and answered with
     * {@link #answer}. The future ends when the controller ends the stream.
     */
    public synchronized CompletableFuture<Void> openUpgradeStream() {
        final CompletableFuture<Void> ended = new CompletableFuture<>();
        upgradeRequests = AutoAttachControllerServiceGrpc.newStub(channel).applicationAgentAttachUpgrade(new StreamObserver<CommandResponse>() {
            public void onNext(final CommandResponse command) {
                System.out.println("command: " + command);
                commands.add(command);
                synchronized (UmaAgentStub.this) {
                    upgradeRequests.onNext(CommandRequest.newBuilder().setCommandRequestId(command.getCommandRequestId()).setStatus(answer(command)).build());
                }
            }
            public void onError(final Throwable t) {
                ended.completeExceptionally(t);
            }
            public void onCompleted() {
                ended.complete(null);
            }
        });
        return ended;
    }

    /** Ends the upgrade stream from the agent's side. */
    public synchronized void closeUpgradeStream() {
        upgradeRequests.onCompleted();
    }

    /** The agent's answer to a command: it reports the upgrade the command asks for as done. */
    public static AgentResponse answer(final CommandResponse command) {
        return AgentResponse.newBuilder().setStatus(Status.SUCCESS).setException(AgentException.NONE)
                .setMessage(command.getCommand() + " done: " + command.getOwner() + " " + command.getNamespaceName() + "/" + command.getOwnerName()
                        + (command.getPodName().isEmpty() ? "" : " pod " + command.getPodName()) + " image " + command.getImageName())
                .build();
    }

    @Override
    public void close() throws InterruptedException {
        channel.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
    }

    private static boolean print(final String what, final ControllerResponse answer) {
        System.out.println(what + ": " + answer.getStatus() + " " + answer.getMessage());
        return answer.getStatus() == Status.SUCCESS;
    }

    public static void main(final String[] args) throws Exception {
        // Netty's own debug lines go to java.util.logging (INFO) rather than to the console.
        InternalLoggerFactory.setDefaultFactory(JdkLoggerFactory.INSTANCE);
        final List<String> commands = Arrays.asList("register", "ping", "apps", "config", "upgrade", "all");
        if (args.length < 2 || !commands.contains(args[1])) {
            System.err.println("usage: UmaAgentStub HOST:PORT register|ping|apps|config|upgrade|all [key=value ...]");
            System.exit(2);
        }
        final Map<String, String> properties = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            final String[] kv = args[i].split("=", 2);
            properties.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        final String what = args[1];
        final boolean all = "all".equals(what);
        boolean ok = true;
        try (UmaAgentStub uma = new UmaAgentStub(args[0], agent())) {
            if (all || "register".equals(what)) {
                ok &= print("register", uma.register(properties, Collections.singletonMap("HOSTNAME", uma.agent.getAgentHost())));
            }
            if (all || "ping".equals(what)) {
                ok &= print("ping", uma.ping());
            }
            if (all || "apps".equals(what)) {
                ok &= print("apps", uma.sendApplications(AutoAttachApplicationData.Action.ADD, uma.application("demo", "demo-0")));
            }
            if (all || "config".equals(what)) {
                for (ControllerResponse answer : uma.sendConfigurations(uma.configuration(UMAConfiguration.Type.NAMESPACE, Collections.singletonMap("agent.enabled", "true")))) {
                    ok &= print("config", answer);
                }
            }
            if (all || "upgrade".equals(what)) {
                System.out.println("upgrade stream open");
                uma.openUpgradeStream().get();
            }
        } catch (StatusRuntimeException | ExecutionException e) {
            System.err.println(what + ": " + e);
            ok = false;
        }
        System.exit(ok ? 0 : 1);
    }
}
