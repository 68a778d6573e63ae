package com.ca.apm.acc.controller;

import static com.ca.apm.acc.controller.ControllerProfiles.GRPC;

import io.grpc.ServerBuilder;

import java.util.concurrent.Executors;

import net.devh.boot.grpc.server.serverfactory.GrpcServerConfigurer;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Spring Boot Configuration for gRPC connections.
 */
@Configuration(proxyBeanMethods = false)
@Profile(GRPC)
@EnableAutoConfiguration
public class GrpcConfiguration {
    /**
     * Configures a fixed thread pool server executor, limiting the number of server threads to what you configure.
     *
     * @see ServerBuilder#executor(java.util.concurrent.Executor)
     * @see GrpcServerConfigurer
     * @see Executors#newFixedThreadPool(int)
     * @param threads the number of threads
     * @return the configurer
     */
    @SuppressWarnings("JavaDoc")
    @Bean
    GrpcServerConfigurer grpcServerConfigurer(@Value("${com.ca.apm.acc.controller.grpc.server.executor.threads}") int threads)
    {
        // The threads property has no default, so the grpc profile cannot start without it. Each
        // server built through this configurer gets a fixed pool of that many threads. Further
        // requests wait for a free thread.
        return builder -> builder.executor(Executors.newFixedThreadPool(threads));
    }
}
