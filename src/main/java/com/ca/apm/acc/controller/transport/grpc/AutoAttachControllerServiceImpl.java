/*
 * A gRPC service, active under the grpc profile, that carries two flows with the UMA side.
 * autoAttachApplicationDataSync finds the tenant registered for the request's host, process and
 * agent name, and posts one UMA application record per listed app to it.
 * applicationAgentAttachUpgrade opens a two-way stream. While no stream is held, the caller's
 * response stream is kept, and sendUmaApplicationUpgradeRequest uses it to push upgrade commands,
 * each tagged with a random request ID. Status replies arriving on the request stream are stored
 * in a BlockingMap under that ID, and the Future returned for each command reads its reply from
 * that map.
 */
package com.ca.apm.acc.controller.transport.grpc;

import com.ca.apm.acc.controller.core.ControllerBean;
import com.ca.apm.acc.controller.core.ControllerTenant;
import com.ca.apm.acc.controller.uma.ACCCommand;
import com.ca.apm.acc.controller.uma.AgentException;
import com.ca.apm.acc.controller.uma.AgentResponse;
import com.ca.apm.acc.controller.uma.Application;
import com.ca.apm.acc.controller.uma.AutoAttachApplicationData;
import com.ca.apm.acc.controller.uma.AutoAttachControllerServiceGrpc;
import com.ca.apm.acc.controller.uma.CommandRequest;
import com.ca.apm.acc.controller.uma.CommandResponse;
import com.ca.apm.acc.controller.uma.ControllerResponse;
import com.ca.apm.acc.controller.uma.Status;
import com.ca.apm.acc.controller.uma.WorkloadType;
import com.ca.apm.acc.utils.SecureLoggerFactory;
import com.ca.apm.contract.dto.acc.UmaAgentConfigurationTypeRestDto;
import com.ca.apm.contract.dto.acc.UmaAppAgentTechnologyRestDto;
import com.ca.apm.contract.dto.acc.UmaApplicationAutoAttachStatusRestDto;
import com.ca.apm.contract.dto.acc.UmaApplicationPostRestDto;
import com.ca.apm.contract.dto.acc.UmaAttachTypeRestDto;
import com.ca.apm.contract.dto.acc.UmaWorkloadTypeRestDto;

import io.grpc.stub.StreamObserver;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.devh.boot.grpc.server.service.GrpcService;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.util.StringUtils;

@GrpcService
@Profile("grpc")
public class AutoAttachControllerServiceImpl  extends AutoAttachControllerServiceGrpc.AutoAttachControllerServiceImplBase {
	private static final Logger LOGGER = SecureLoggerFactory.getLogger(AutoAttachControllerServiceImpl.class);

	private final ControllerBean controllerBean;
	/**
	 * The held upgrade stream, or null when none is open; it is volatile because stream callbacks
	 * set and clear it while sendUmaApplicationUpgradeRequest reads it without taking the lock.
	 */
	private volatile StreamObserver<CommandResponse> upgradeResponseObserver;

	private AutoAttachControllerServiceImpl(@Lazy ControllerBean controllerBean) {
		this.controllerBean = controllerBean;
	}

	@Override
	public void autoAttachApplicationDataSync(AutoAttachApplicationData request, StreamObserver<ControllerResponse> responseObserver) {
		LOGGER.info("autoAttachApplicationDataSync received: {}", request);

		Optional<ControllerTenant> controllerTenantOpt = controllerBean.getControllerTenantForSpa(request.getAgentHost(), request.getAgentProcess(), request.getAgentName());
		// An unknown agent gets a FAILED response through onNext and a normal completion, not a
		// gRPC error; its message is "Unregistered Agent:" followed by host|process|name.
		if (!controllerTenantOpt.isPresent()) {
			String msg = MessageFormat.format("Unregistered Agent: {0}|{1}|{2}", request.getAgentHost(), request.getAgentProcess(), request.getAgentName());
			LOGGER.error(msg);

			ControllerResponse response = ControllerResponse.newBuilder().setStatus(Status.FAILED).setMessage(msg).build();
			responseObserver.onNext(response);
			responseObserver.onCompleted();
			return;
		}

		ControllerTenant controllerTenant = controllerTenantOpt.get();
		// Every app in the request is posted with the same action name; an empty app list still
		// returns SUCCESS.
		String action = request.getAction().name();
		for (Application app: request.getAppList()) {
			UmaApplicationPostRestDto dto = from(request, app);

			LOGGER.info("datasync: action {}, UMAApplication: {}", action, dto);
			controllerTenant.postUmaApplication(action, dto);
		}

		ControllerResponse response = ControllerResponse.newBuilder().setStatus(Status.SUCCESS).setMessage("UMA AutoAttachApplicationData accepted").build();
		responseObserver.onNext(response);
		responseObserver.onCompleted();
	}

	/**
	 * Replies keyed by request ID; put throws IllegalStateException if a second reply arrives for
	 * an ID whose first reply has not yet been taken.
	 */
	private BlockingMap<String, AgentResponse> upgradeRequestMap = new BlockingMap<>();

	@Override
	public synchronized StreamObserver<CommandRequest> applicationAgentAttachUpgrade(final StreamObserver<CommandResponse> responseObserver) {
		LOGGER.info("applicationAgentAttachUpgrade received: {}", responseObserver);
		if (upgradeResponseObserver == null) {
			upgradeResponseObserver = responseObserver;
			return new StreamObserver<CommandRequest>() {
				public void onNext(final CommandRequest commandRequest) {
					LOGGER.info("Received Upgrade CommandRequest onNext: upgrade response: {}", commandRequest);
					String requestId = commandRequest.getCommandRequestId();
					// Stores the reply's status under its request ID, which wakes any Future.get
					// waiting on that ID.
					upgradeRequestMap.put(requestId, commandRequest.getStatus());
				}
				public void onError(final Throwable throwable) {
					LOGGER.info("Received Upgrade CommandRequest onError:", throwable);
					// Clearing the field lets a later call open a new upgrade stream; until then,
					// sendUmaApplicationUpgradeRequest returns a Future that is already failed.
					upgradeResponseObserver = null;
				}
				public void onCompleted() {
					LOGGER.info("Received upgrade completion");
					upgradeResponseObserver = null;
					// The server side ends with the client side.
					synchronized (responseObserver) {
						// Locks the same object as the send in sendUmaApplicationUpgradeRequest,
						// so completion does not overlap an onNext on this stream.
						responseObserver.onCompleted();
					}
				}
			};
		} else {
			LOGGER.error("Received duplicated CommandResponse for applicationAgentAttachUpgrade");
			// The second caller's stream is closed at once with UNIMPLEMENTED, and the observer
			// returned below ignores anything it still sends.
			responseObserver.onError(io.grpc.Status.UNIMPLEMENTED.withDescription("Received duplicated CommandResponse for applicationAgentAttachUpgrade").asRuntimeException());
			return new StreamObserver<CommandRequest>() {
				public void onNext(final CommandRequest commandRequest) {

				}
				public void onError(final Throwable throwable) {

				}
				public void onCompleted() {

				}
			};
		}
	}

	public Future<AgentResponse> sendUmaApplicationUpgradeRequest(final WorkloadType owner, final String ownerName, final String namespace, final String podName, final String imageName) {
		// Reads the volatile field once into a local, so the null check and the send use the same
		// stream even if the field is cleared in between.
		final StreamObserver<CommandResponse> upgradeStream = upgradeResponseObserver;
		if (upgradeStream != null) {
			// The random ID links this command to the reply the client sends back on the request
			// stream.
			String requestId = UUID.randomUUID().toString();
			CommandResponse.Builder upgradeCommandResponseBuilder = CommandResponse.newBuilder().setCommand(ACCCommand.APP_AGENT_SIDECAR_ATTACH_UPGRADE)
				.setOwner(owner)
				.setOwnerName(ownerName)
				.setNamespaceName(namespace)
				.setImageName(imageName)
				.setCommandRequestId(requestId);
			// The pod name is set only when it has non-whitespace text; null, empty or blank names
			// leave it unset.
			if (StringUtils.hasText(podName)) {
				upgradeCommandResponseBuilder.setPodName(podName);
			}
			final CommandResponse upgradeCommandResponse = upgradeCommandResponseBuilder.build();
			LOGGER.info("Sending uma application upgrade response: {}", upgradeCommandResponse);
			// A stream may not be called from several threads at once: plugins send one at a time.
			synchronized (upgradeStream) {
				upgradeStream.onNext(upgradeCommandResponse);
			}
			return new Future<AgentResponse>() {
				public boolean cancel(final boolean mayInterruptIfRunning) {
					// cancel throws instead of returning false, and isCancelled always reports
					// false.
					throw new IllegalStateException("Not supported operation");
				}

				public boolean isCancelled() {
					return false;
				}

				public boolean isDone() {
					// Peeks without removing, so isDone turns true once a reply arrives and stays
					// true until get takes it.
					return upgradeRequestMap.hasValue(requestId);
				}

				public AgentResponse get() throws InterruptedException, ExecutionException {
					// get removes the reply, so a second get on the same Future blocks until
					// another reply for that ID arrives.
					return upgradeRequestMap.get(requestId);
				}

				public AgentResponse get(final long timeout, @NotNull final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
					// On timeout the map's poll returns null, so this get returns null instead of
					// throwing TimeoutException.
					return upgradeRequestMap.get(requestId, timeout, unit);
				}
			};
		} else {
			// With no upgrade stream, no command is sent; the caller gets a completed Future
			// holding FAILED with DEPLOYMENT_NOT_AVAILABLE.
			AgentResponse failedAgentResponse = AgentResponse.newBuilder().setStatus(Status.FAILED).setException(AgentException.DEPLOYMENT_NOT_AVAILABLE).setMessage("UMA connection not established").build();
			return new Future<AgentResponse>() {
				public boolean cancel(final boolean mayInterruptIfRunning) {
					return false;
				}

				public boolean isCancelled() {
					return false;
				}

				public boolean isDone() {
					return true;
				}

				public AgentResponse get() throws InterruptedException, ExecutionException {
					return failedAgentResponse;
				}

				public AgentResponse get(final long timeout, @NotNull final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
					return failedAgentResponse;
				}
			};
		}
	}

	private static UmaApplicationPostRestDto from(final AutoAttachApplicationData request, final Application app) {
		// Each enum is mapped by name with valueOf, so a proto constant that has no REST constant
		// of the same name makes valueOf throw IllegalArgumentException, which stops the sync loop
		// in the caller.
		return new UmaApplicationPostRestDto()
				  .setServerName(request.getAgentHost())
				  .setProcessName(request.getAgentProcess())
				  .setAgentName(request.getAgentName())
				  .setContainerId(app.getContainerId())
				  .setPodName(app.getPodName())
				  .setNamespace(app.getNamespaceName())
				  .setOwnerName(app.getOwnerName())
				  .setOwner(UmaWorkloadTypeRestDto.valueOf(app.getOwner().name()))
				  .setUmaAppAgentTechnology(UmaAppAgentTechnologyRestDto.valueOf(app.getAppTechnology().name()))
				  .setAttachType(UmaAttachTypeRestDto.valueOf(app.getAutoAttachType().name()))
				  .setAgentVersion(app.getAgentVersion())
				  .setAutoAttachStatus(UmaApplicationAutoAttachStatusRestDto.valueOf(app.getStatus().name()))
				  .setDetailedMessage(app.getDetailedMessage())
				  .setConfiguration(app.getConfiguration().getConfigurationMap())
				  .setAgentConfigurationType(UmaAgentConfigurationTypeRestDto.valueOf(app.getConfiguration().getType().name()))
				  .setContainerName(app.getContainerName())
				  .setPodIp(app.getPodIp());
	}

}
