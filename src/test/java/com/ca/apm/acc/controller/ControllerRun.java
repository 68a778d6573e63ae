package com.ca.apm.acc.controller;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import stub.ConfigServerStub;

/**
 * Test helper: the controller run in this JVM by {@link Application#start}, from the test home (a copy of the
 * install folder, the working directory of the tests), against a config-server stand-in, with its own agent port
 * and its own agent install home.
 */
public class ControllerRun implements AutoCloseable
{
    public final ConfigServerStub server;
    public final int agentPort;
    public final Path installHome;
    private final Application application = new Application();
    private final int errorCode;

    /** Starts a controller against the server; extra arguments are Spring arguments such as "--a.b=c". */
    public ControllerRun(final ConfigServerStub server, final Path installHome, final String... extraArgs) throws IOException
    {
        this(server, installHome, freePort(), extraArgs);
    }

    /** Starts a controller on the given agent port, e.g. again on the install home and port of an earlier one. */
    public ControllerRun(final ConfigServerStub server, final Path installHome, final int agentPort, final String... extraArgs) throws IOException
    {
        this.server = server;
        this.installHome = installHome;
        this.agentPort = agentPort;
        List<String> args = new ArrayList<>(Arrays.asList(
                "--com.ca.apm.acc.controller.configurationServer.url=" + server.getUrl(),
                "--com.ca.apm.acc.controller.discoverAgentPort=" + agentPort,
                "--com.ca.apm.acc.cs.agentInstallHome=" + installHome,
                "--com.ca.apm.acc.cs.http.polltime.seconds=1"));
        args.addAll(Arrays.asList(extraArgs));
        errorCode = application.start(args.toArray(new String[0]));
    }

    public ControllerRun(final ConfigServerStub server, final String... extraArgs) throws IOException
    {
        this(server, Files.createTempDirectory("acc-home"), extraArgs);
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    /** Sends one agent message over the local socket; answers what the controller wrote back after its handshake. */
    public byte[] send(final String message) throws IOException
    {
        return send(agentPort, message);
    }

    /** Sends one agent message to the listener on the port; answers what it wrote back after its handshake. */
    public static byte[] send(final int agentPort, final String message) throws IOException
    {
        try (Socket socket = new Socket("127.0.0.1", agentPort))
        {
            socket.setSoTimeout(60_000);
            InputStream in = socket.getInputStream();
            int c;
            while ((c = in.read()) != '\n' && c != -1)
            {
                // skip the handshake line
            }
            OutputStream out = socket.getOutputStream();
            out.write(message.getBytes(StandardCharsets.UTF_8));
            out.flush();
            socket.shutdownOutput();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            in.transferTo(answer);
            return answer.toByteArray();
        }
    }

    /** The calls the server kept for all controllers whose path (after the context) is the given one. */
    public List<JsonNode> received(final String path)
    {
        return received(server, path);
    }

    private static List<JsonNode> received(final ConfigServerStub server, final String path)
    {
        return server.received().values().stream().flatMap(List::stream)
                .filter(call -> path.equals(call.path("path").asText())).collect(Collectors.toList());
    }

    /** Waits up to the time for a kept call on the path that matches. */
    public JsonNode await(final String path, final Predicate<JsonNode> match, final Duration timeout) throws InterruptedException
    {
        return await(server, path, match, timeout);
    }

    /** Waits up to the time for a call that the server kept on the path and that matches. */
    public static JsonNode await(final ConfigServerStub server, final String path, final Predicate<JsonNode> match,
                                 final Duration timeout) throws InterruptedException
    {
        JsonNode[] found = new JsonNode[1];
        waitFor(() -> (found[0] = received(server, path).stream().filter(match).findFirst().orElse(null)) != null, timeout,
                () -> "No call on " + path + "; received " + server.received());
        return found[0];
    }

    /** Waits up to the time for the condition; a condition that throws counts as not met yet. */
    public static void waitFor(final Callable<Boolean> condition, final Duration timeout) throws InterruptedException
    {
        waitFor(condition, timeout, () -> "condition not met");
    }

    private static void waitFor(final Callable<Boolean> condition, final Duration timeout, final Supplier<String> failure)
            throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeout.toMillis();
        while (!isTrue(condition))
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError(failure.get() + " within " + timeout);
            }
            Thread.sleep(200);
        }
    }

    private static boolean isTrue(final Callable<Boolean> condition)
    {
        try
        {
            return condition.call();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static int freePort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    @Override
    public void close()
    {
        if (errorCode == 0)
        {
            application.stop();
        }
    }
}
