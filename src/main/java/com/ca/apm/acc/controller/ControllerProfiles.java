package com.ca.apm.acc.controller;

/**
 * Just the profile names we use, one place.
 */
public interface ControllerProfiles {
    /** the grpc profile, use the gRPC server and client code */
    String GRPC = "grpc";
}
