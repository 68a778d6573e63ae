/*
 * Receives a client-side stream of UMA configurations over gRPC; the service is only active under
 * the "grpc" Spring profile. For each message it finds the controller tenant registered for the
 * agent's host, process and name. It then maps the message into a UmaConfigurationPostRestDto and
 * posts it through that tenant. Each message gets one ControllerResponse on the same call, SUCCESS
 * or FAILED, and the stream stays open after a failure. When the client reports an error or
 * completes, that is passed straight to the response observer, which ends the call.
 */
package com.ca.apm.acc.controller.transport.grpc;

import com.ca.apm.acc.controller.core.ControllerBean;
import com.ca.apm.acc.controller.core.ControllerTenant;
import com.ca.apm.acc.controller.uma.ControllerResponse;
import com.ca.apm.acc.controller.uma.Status;
import com.ca.apm.acc.controller.uma.UMAConfiguration;
import com.ca.apm.acc.controller.uma.UMACoreControllerServiceGrpc;
import com.ca.apm.acc.utils.SecureLoggerFactory;
import com.ca.apm.contract.dto.acc.UmaConfigurationPostRestDto;
import com.ca.apm.contract.dto.acc.UmaConfigurationTypeRestDto;

import io.grpc.stub.StreamObserver;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.UUID;

import net.devh.boot.grpc.server.service.GrpcService;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;

@GrpcService
@Profile(value = "grpc")
public class UMACoreControllerServiceImpl extends UMACoreControllerServiceGrpc.UMACoreControllerServiceImplBase {

    private static final Logger LOGGER = SecureLoggerFactory.getLogger(UMACoreControllerServiceImpl.class);

    private final ControllerBean controllerBean;

    @Autowired
    public UMACoreControllerServiceImpl(final ControllerBean controllerBean) {
        this.controllerBean = controllerBean;
    }

    @Override
    public StreamObserver<UMAConfiguration> uMAConfigurationSync(final StreamObserver<ControllerResponse> responseObserver) {

        LOGGER.info("uMAConfigurationSync received");

        return new StreamObserver<UMAConfiguration>() {
            @Override
            public void onNext(final UMAConfiguration umaConfiguration) {
                LOGGER.info("UMAConfiguration received {}", umaConfiguration);

                Optional<ControllerTenant> controllerTenantOpt =
                        controllerBean.getControllerTenantForSpa(umaConfiguration.getAgentHost(),
                                umaConfiguration.getAgentProcess(), umaConfiguration.getAgentName());

                // An agent with no registered tenant is answered with FAILED naming
                // host|process|agent, and the stream keeps accepting later messages.
                if (!controllerTenantOpt.isPresent()) {
                    String msg = MessageFormat.format("Unregistered Agent: {0}|{1}|{2}",
                            umaConfiguration.getAgentHost(), umaConfiguration.getAgentProcess(), umaConfiguration.getAgentName());
                    LOGGER.error(msg);
                    ControllerResponse response = ControllerResponse.newBuilder()
                            .setStatus(Status.FAILED)
                            .setMessage(msg)
                            .build();
                    responseObserver.onNext(response);
                    // Returning here skips mapping and posting, so each message still produces
                    // only the one FAILED response.
                    return;
                }

                ControllerTenant controllerTenant = controllerTenantOpt.get();

                // A configuration that cannot be mapped (UUID.fromString throws
                // IllegalArgumentException when the configmap uid is not in UUID form) or posted
                // gets a FAILED response.
                try {
                    UmaConfigurationPostRestDto dto = from(umaConfiguration);
                    controllerTenant.postUmaConfiguration(dto);
                } catch (RuntimeException e) {
                    LOGGER.error("Failed to post UMA configuration", e);
                    // String.valueOf turns a null exception message into the text "null", because
                    // protobuf builder setters reject null with a NullPointerException.
                    responseObserver.onNext(ControllerResponse.newBuilder()
                            .setStatus(Status.FAILED)
                            .setMessage(String.valueOf(e.getMessage()))
                            .build());
                    return;
                }

                ControllerResponse response = ControllerResponse.newBuilder()
                        .setStatus(Status.SUCCESS)
                        .setMessage("UMA configuration accepted")
                        .build();
                responseObserver.onNext(response);
            }

            @Override
            public void onError(final Throwable throwable) {
                // The client's error is forwarded as is, which terminates the response side of the
                // call.
                responseObserver.onError(throwable);
            }

            @Override
            public void onCompleted() {
                // Completion is mirrored, so the server closes its stream only when the client
                // closes its own.
                responseObserver.onCompleted();
            }
        };
    }

    /**
     * Copies the agent identity, namespace and configuration map unchanged. The type is converted
     * through its enum constant name, and the configmap uid must be in UUID text form, e.g.
     * "123e4567-e89b-12d3-a456-426614174000". Otherwise UUID.fromString throws, and the caller
     * turns that into a FAILED response.
     */
    private static UmaConfigurationPostRestDto from(UMAConfiguration config) {
        return new UmaConfigurationPostRestDto().
                setServerName(config.getAgentHost()).
                setProcessName(config.getAgentProcess()).
                setAgentName(config.getAgentName()).
                setNamespace(config.getNamespaceName()).
                setConfigurationType(UmaConfigurationTypeRestDto.fromValue(config.getType().name())).
                setConfigMapUid(UUID.fromString(config.getConfigmapUid())).
                setConfiguration(config.getConfigurationMap());
    }
}
