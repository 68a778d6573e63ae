/*
 * A gRPC service, active only under the Spring profile grpc, that takes registration and ping
 * calls from agents and passes them to the controller's agent discovery. Both calls accept only
 * agents whose type is exactly uma; any other type ends the call with INVALID_ARGUMENT, and
 * discovery is not called. For an accepted agent, the request becomes a properties map keyed by
 * acc.agent.* names and goes to umaAgentRegistration: a registration passes the request's
 * environment, a ping passes null.
 */
package com.ca.apm.acc.controller.transport.grpc;

import com.ca.apm.acc.controller.core.ControllerBean;
import com.ca.apm.acc.controller.uma.Agent;
import com.ca.apm.acc.controller.uma.AgentControllerServiceGrpc;
import com.ca.apm.acc.controller.uma.AgentRegistration;
import com.ca.apm.acc.controller.uma.ControllerResponse;
import com.ca.apm.acc.utils.SecureLoggerFactory;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.LinkedHashMap;
import java.util.Map;

import net.devh.boot.grpc.server.service.GrpcService;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;

@GrpcService
@Profile("grpc")
public class AgentControllerServiceImpl extends AgentControllerServiceGrpc.AgentControllerServiceImplBase {
	private static final Logger LOGGER = SecureLoggerFactory.getLogger(AgentControllerServiceImpl.class);

	private final ControllerBean controllerBean;

	public AgentControllerServiceImpl(ControllerBean controllerBean) {
		this.controllerBean = controllerBean;
	}

	@Override
	public void registerAgent(AgentRegistration request, StreamObserver<ControllerResponse> responseObserver) {
		LOGGER.info("registerAgent received: {}", request);
		// Holds the failure status; each failing branch only sets it, and the single onError at
		// the end sends it.
		Status error = null;

		Agent agent = request.getAgent();
		String agentType = agent.getType();
		// The check is case-sensitive, so a type of "UMA" is rejected.
		if (!"uma".equals(agentType)) {
			error = Status.INVALID_ARGUMENT.withDescription("Only UMA agent type is supported");
		} else {
			// Used only in log lines; host, process and name are joined by pipes, so host h,
			// process p and name n give h|p|n.
			String agentId = buildAgentId(agent);
			// The agent's properties are copied into a new LinkedHashMap before the fixed keys are
			// added, because protobuf map getters return unmodifiable maps; any acc.agent.* entry
			// the agent sent under the same name is overwritten.
			Map<String, String> propertiesMap = buildAgentPropsMap(new LinkedHashMap<>(request.getPropertiesMap()), agent, "registration");

			// A false result from discovery becomes INTERNAL; an exception thrown here is not
			// caught and leaves this method, unlike in agentPing.
			if (controllerBean.getAgentDiscovery().umaAgentRegistration(agentType, agent.getApiversion(), propertiesMap, request.getEnvironmentMap())) {
				LOGGER.info("Agent {} registration succeeded", agentId);

				ControllerResponse response = ControllerResponse.newBuilder().setStatus(com.ca.apm.acc.controller.uma.Status.SUCCESS).setMessage("Agent registered").build();
				responseObserver.onNext(response);
				responseObserver.onCompleted();
			} else {
				LOGGER.error("Controller registerAgent failed for {}" ,agentId);
				error = Status.INTERNAL.withDescription("Controller registerAgent failed");
			}
		}
		if (error != null) {
			LOGGER.error("Agent registration failed for request {}: {}", request, error);
			responseObserver.onError(error.asException());
		}
	}

	@NotNull
	private static String buildAgentId(final Agent agent) {
		return agent.getAgentHost() + "|"
				  + agent.getAgentProcess() + "|"
				  + agent.getAgentName();
	}

	@NotNull
	private static Map<String, String> buildAgentPropsMap(@NotNull final Map<String, String> propertiesMap, @NotNull final Agent agent, @NotNull String messageType) {
		// Writes ten fixed keys into the given map and returns that same map, so the caller's map
		// is changed in place.
		propertiesMap.put("acc.agent.msgtype", messageType);
		propertiesMap.put("acc.agent.hostname", agent.getAgentHost());
		propertiesMap.put("acc.agent.processname", agent.getAgentProcess());
		propertiesMap.put("acc.agent.name", agent.getAgentName());
		// The pid key is filled from the pod UID.
		propertiesMap.put("acc.agent.pid", agent.getPodUid());
		propertiesMap.put("acc.agent.uma.clustername", agent.getClusterName());
		propertiesMap.put("acc.agent.uma.clustertype", agent.getClusterType());
		propertiesMap.put("acc.agent.uma.exttype", agent.getExttype());
		propertiesMap.put("acc.agent.uma.namespacename", agent.getNamespaceName());
		propertiesMap.put("acc.agent.installpath", "");
		return propertiesMap;
	}

	@Override
	public void agentPing(Agent agent, StreamObserver<ControllerResponse> responseObserver) {
		LOGGER.info("agentPing received: {}", agent);
		Status error = null;

		String agentType = agent.getType();
		if (!"uma".equals(agentType)) {
			error = Status.INVALID_ARGUMENT.withDescription("Only UMA agent type is supported");
		} else {
			String agentId = buildAgentId(agent);
			// A ping carries no agent properties of its own, so a fresh map gets only the ten
			// fixed keys; 11 is just its initial capacity.
			Map<String, String> propertiesMap = buildAgentPropsMap(new LinkedHashMap<>(11), agent, "ping");

			try {
				// The boolean result is ignored here: a ping counts as success unless a
				// RuntimeException is thrown in this block, which becomes INTERNAL with the
				// exception as its cause.
				controllerBean.getAgentDiscovery().umaAgentRegistration(agentType, agent.getApiversion(), propertiesMap, null);
				LOGGER.info("Agent {} ping succeeded", agentId);

				ControllerResponse response = ControllerResponse.newBuilder().setStatus(com.ca.apm.acc.controller.uma.Status.SUCCESS).setMessage("Agent ping registered").build();
				responseObserver.onNext(response);
				responseObserver.onCompleted();
			} catch (RuntimeException ex) {
				LOGGER.error("Controller ping failed for {}" ,agentId);
				error = Status.INTERNAL.withDescription("Controller ping failed").withCause(ex);
			}
		}
		if (error != null) {
			LOGGER.error("Agent agentPing failed for request {}: {}", agent, error);
			responseObserver.onError(error.asException());
		}
	}
}
