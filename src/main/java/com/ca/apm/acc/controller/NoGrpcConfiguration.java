package com.ca.apm.acc.controller;

import static com.ca.apm.acc.controller.ControllerProfiles.GRPC;

import net.devh.boot.grpc.server.autoconfigure.GrpcServerAutoConfiguration;
import net.devh.boot.grpc.server.autoconfigure.GrpcServerFactoryAutoConfiguration;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Disables the gRPC server auto-configuration when the grpc profile is not active.
 */
@Configuration
@Profile("!" + GRPC)
@EnableAutoConfiguration(exclude = { GrpcServerAutoConfiguration.class, GrpcServerFactoryAutoConfiguration.class })
public class NoGrpcConfiguration {
}
