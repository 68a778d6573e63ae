/*
 * Adapts the auto-attach controller service to the plugin-facing AccPluginApi by exposing a
 * UmaService that forwards application upgrade requests. Arguments are validated, the workload
 * type is translated by enum name, and the request goes to the controller service, which returns a
 * future of its internal response type. That future is wrapped so that cancellation and completion
 * queries pass straight through, while each get converts the internal response into the API's
 * AgentResponse.
 */
package com.ca.apm.acc.controller.core;

import com.ca.apm.acc.controller.plugin.api.AccPluginApi;
import com.ca.apm.acc.controller.plugin.api.uma.AgentResponse;
import com.ca.apm.acc.controller.plugin.api.uma.UmaService;
import com.ca.apm.acc.controller.transport.grpc.AutoAttachControllerServiceImpl;
import com.ca.apm.acc.util.Assert;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

public class AccPluginApiImpl implements AccPluginApi {
    final AutoAttachControllerServiceImpl autoAttachControllerService;

    /**
     * A null service is accepted here, and getUmaService then returns null instead of a usable
     * UmaService.
     */
    public AccPluginApiImpl(final AutoAttachControllerServiceImpl autoAttachControllerService) {
        this.autoAttachControllerService = autoAttachControllerService;
    }

    @Override
    public UmaService getUmaService() {
        if (autoAttachControllerService == null) return null;
        // A new anonymous UmaService is built on every call; it holds no state of its own and only
        // reads the captured controller service.
        return new UmaService() {
            @Override
            public Future<AgentResponse> sendUmaApplicationUpgradeRequest(WorkloadType owner, String ownerName, String namespace, String podName, String imageName) {
                // These checks run before anything is sent, so a rejected argument never reaches
                // the controller service; owner is later mapped to the internal enum by its
                // constant name.
                Assert.notNull(owner, "owner is null");
                Assert.check(StringUtils.hasText(ownerName), "ownerName is empty");
                Assert.check(StringUtils.hasText(namespace), "namespace is empty");
                Assert.check(StringUtils.hasText(imageName), "imageName is empty");
                // podName is allowed to be null or empty.

                Future<com.ca.apm.acc.controller.uma.AgentResponse> futureResp
                        = autoAttachControllerService.sendUmaApplicationUpgradeRequest(
                            // copy between WorkloadType enums
                            com.ca.apm.acc.controller.uma.WorkloadType.valueOf(owner.name()),
                            // the rest params as is
                            ownerName, namespace, podName, imageName);

                // Only the two get methods translate the result; cancel, isCancelled and isDone
                // forward to the inner future unchanged, so cancelling this wrapper cancels the
                // request's own future.
                return new Future<AgentResponse>() {
                    @Override
                    public boolean cancel(final boolean mayInterruptIfRunning) {
                        return futureResp.cancel(mayInterruptIfRunning);
                    }

                    @Override
                    public boolean isCancelled() {
                        return futureResp.isCancelled();
                    }

                    @Override
                    public boolean isDone() {
                        return futureResp.isDone();
                    }

                    @Override
                    public AgentResponse get() throws InterruptedException, ExecutionException {
                        // The response is converted again on every get call, so repeated calls
                        // return distinct objects that carry the same values.
                        com.ca.apm.acc.controller.uma.AgentResponse umaAgentResponse = futureResp.get();
                        return agentResponseUma2Api(umaAgentResponse);
                    }

                    @Override
                    public AgentResponse get(final long timeout, @NotNull final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                        com.ca.apm.acc.controller.uma.AgentResponse umaAgentResponse = futureResp.get(timeout, unit);
                        return agentResponseUma2Api(umaAgentResponse);
                    }

                    /**
                     * Convert response (DTO) from Uma package to the API one (AccPluginApi).
                     * @param uma fist response
                     * @return api response
                     */
                    private AgentResponse agentResponseUma2Api(com.ca.apm.acc.controller.uma.AgentResponse uma) {
                        // Message, status and exception are read once here and captured by the
                        // returned object, so later changes to the internal response are not seen
                        // through it.
                        String message = uma.getMessage();
                        com.ca.apm.acc.controller.uma.Status status = uma.getStatus();
                        com.ca.apm.acc.controller.uma.AgentException exception = uma.getException();

                        return new AgentResponse() {
                            @Override
                            public String getMessage() {
                                return message;
                            }

                            @Override
                            public Status getStatus() {
                                // The status is mapped by name on each call, and Enum.valueOf
                                // throws IllegalArgumentException if the API enum has no constant
                                // with the same name as the internal one.
                                return Status.valueOf(status.name());
                            }

                            @Override
                            public AgentException getException() {
                                // The exception uses the same name-based mapping as getStatus.
                                return AgentException.valueOf(exception.name());
                            }
                        };
                    }
                };
            }
        };
    }
}
