package com.ca.apm.acc.controller.core;

import com.ca.apm.acc.configserver.util.Safe;
import com.ca.apm.acc.copyright.Copyright;
import com.ca.apm.acc.utils.SecureLoggerFactory;
import com.ca.apm.contract.dto.acc.AgentMessageDto;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.springframework.core.task.TaskExecutor;

/**
 * This class will start a listener on a socket, presumably to listen for incoming registrations from any apm agents.
 */
@Copyright("Copyright (c) 2014 Example Corp.  All rights reserved.")
public class Discover implements Runnable {
    /**
     * Simple Enum to indicate the various agent types that are expected to register with us.
     */
    public enum AgentType {
        JAVA_AGENT,
        EP_AGENT,
        APMIA_AGENT,
        DNET_AGENT,
        UIA_AGENT,
        UMA_AGENT
    }
    
    // Logger for this class.
    private static final Logger LOGGER = SecureLoggerFactory.getLogger(Discover.class);

    // Agent registration message property names. APM agents will send these.
    public static final String AGENT_HOST_PROP = "acc.agent.hostname";
    public static final String AGENT_PROC_PROP = "acc.agent.processname";
    public static final String AGENT_NAME_PROP = "acc.agent.name";
    public static final String AGENT_PID_PROP = "acc.agent.pid";
    public static final String AGENT_PATH_PROP = "acc.agent.installpath";
    public static final String AGENT_VERSION_PROP = "acc.agent.version";
    public static final String AGENT_MSGT_PROP = "acc.agent.msgtype";
    public static final String AGENT_LOGGING_LEVEL = "log4j.logger.IntroscopeAgent";
    public static final String AGENT_LOGGING_LEVEL_LOGBACK = "introscope.agent.log.level.root";
    public static final String AGENT_DOTNET_LOGGING_LEVEL = "introscope.agent.log.level";
    public static final String AGENT_PROFILE_NAME = "com.wily.introscope.agentProfile";
    public static final String AGENT_PROFILE_SHORT_NAME = "agentProfile";
    public static final String AGENT_MOM_PROP = "acc.agent.collector";
    public static final String AGENT_MOMPORT_PROP = "acc.agent.collector.port";
    public static final String AGENT_METRIC_PROP = "acc.agent.metriccount";
    public static final String OS_VERSION_PROP = "os.version";
    public static final String OS_NAME_PROP = "os.name";
    public static final String OS_ARCH_PROP = "os.arch";
    public static final String JAVA_VERSION_PROP = "java.version";
    public static final String JAVA_VENDOR_PROP = "java.vendor";
    public static final String DOTNET_VERSION_PROP = "dotnet.version";
    public static final String DOTNET_RUNTIME_PROP = "dotnet.runtime";
    public static final String AGENT_UMA_CLUSTER_NAME_PROP = "acc.agent.uma.clustername";
    public static final String AGENT_UMA_CLUSTER_TYPE_PROP = "acc.agent.uma.clustertype";
    public static final String AGENT_UMA_EXT_TYPE_PROP = "acc.agent.uma.exttype";
    public static final String AGENT_UMA_NAMESPACE_NAME_PROP = "acc.agent.uma.namespacename";
    
    // Agent control channel protocol
    //
    // First, the controller sends a handshake with the protocol version number
    // in the form of "APMACC-Controller:X.Y", terminated by END_OF_LINE.
    //
    // Second, the agent then sends a message, read until the end of the stream.
    //
    // Third, the controller handles the message. This includes either attempting to register
    // the agent or handle a query
    
    // Handshake string to send to all agents.
    public static final String CONTROLLER_HANDSHAKE = "APMACC-Controller:";

    // Current protocol version.
    public static final String PROTOCOL_VERSION = "2.0";

    // End of line character
    public static final byte END_OF_LINE = 0xa;

    // Agent message types. APM agents will send these.
    public static final String MSGT_REGISTRATION = "registration";
    public static final String MSGT_HEARTBEAT = "heartbeat";
    public static final String MSGT_METRICCOUNT = "metriccount";
    public static final String MSGT_PING = "ping";

    // Java Agent type
    public static final String JAVA_AGENT_TYPE = "JavaAgent";
    // EP Agent type
    public static final String EP_AGENT_TYPE = "ep-agent";
    // APM Integration Agent type
    public static final String APMIA_AGENT_TYPE = "apmia";
    // UIA Agent type
    public static final String UIA_AGENT_TYPE = "uia";
    // .net Agent type
    public static final String DNET_AGENT_TYPE = ".NetAgent";
    // UMA Agent type
    public static final String UMA_AGENT_TYPE = "uma";

    // Max time the socket accept() call will block. The thread will check that it has not been interrupted.
    private static final int SOCKET_TIMEOUT = 4000;

    // the socket port we are listening on.
    private final int port;

    // pointer to the spawned thread that we start in the start() method.
    private Thread runner = null;

    // controller bean that registers agents and answers agent queries
    private final ControllerBean controllerProcess;
    /**
     * Volatile because bindServerSocket assigns it on the caller's thread while the listener
     * thread and isConnected read it.
     */
    protected volatile ServerSocket socket;
    private boolean running = true;
    private final AgentWatcher agentWatcher;
    private final TaskExecutor taskExecutor;
    private boolean isDummy;
    
    private final Gson gson;

    /* package */ Discover(final ControllerBean controllerProcess, final AgentWatcher agentWatcher,
            final boolean isDummy, final TaskExecutor taskExecutor, final int port) {
        this.controllerProcess = controllerProcess;
        this.agentWatcher = agentWatcher;
        this.taskExecutor = taskExecutor;
        this.port = port;
        this.isDummy = isDummy;
        this.gson = new Gson();
    }

    /**
     * Hands a pinging agent over to the agent watcher.
     *
     * @param managedAgent
     *            - the agent that sent the ping
     * @return the result reported by the agent watcher.
     */
    protected boolean addPinger(final AgentWatcher.ManagedAgent managedAgent) {
        return agentWatcher.addPinger(managedAgent);
    }

    private void addAgent(final AgentWatcher.ManagedAgent managedAgent) {
        agentWatcher.addAgent(managedAgent);
    }

    /**
     * POJO to define the schema of the registration message we expect to receive from the APM Agent.
     */
    public static class AgentRegistration {
        /**
         * Gson fills these package-private fields by name, so renaming one changes the JSON key an
         * agent must send. Missing keys stay null, which registerObject checks for version, type and
         * properties.
         */
        String version;
        String type;
        Map<String, String> properties;
        Map<String, String> environment;
    }

    /**
     * Starts listening for messages.
     *
     * @return - true if the listener was started successfully, false otherwise.
     */
    public synchronized boolean start() {
        controllerProcess.cacheAgentOsInfo();
        // A listener already running keeps its socket.
        if (isRunning()) {
            return true;
        }
        // The socket must be bound before the thread starts, because run() calls accept() on it at
        // once.
        if (bindServerSocket()) {
            running = true;
            if (runner == null) {
                runner = new Thread(this, "ControllerDiscoverThread");
                runner.start();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stops listening for messages.
     */
    public synchronized void stop() {
        boolean debugEnabled = LOGGER.isDebugEnabled();
        if (debugEnabled) {
            LOGGER.debug("Stopping registration listener");
        }
        if (runner != null) {
            running = false;
            runner.interrupt();
            try {
                // runner is cleared only after a completed join. If the caller is interrupted
                // while waiting, runner stays set and isRunning() then reports whether the thread
                // is still alive.
                runner.join();
                runner = null;
            } catch (InterruptedException e) {
                if (debugEnabled) {
                    LOGGER.debug("Caught exception", e);
                }
            }
        }
    }

    /**
     * Tells us whether we are listening or not (meaning we have been started, or we have stopped).
     *
     * @return - true if the listener is receiving, false otherwise.
     */
    public synchronized boolean isRunning() {
        if (runner != null) {
            return runner.isAlive();
        }
        return false;
    }

    /**
     * Tells us whether the server socket is bound and open.
     *
     * @return - true if the listener socket is bound and not closed, false otherwise.
     */
    public boolean isConnected() {
        if (socket != null) {
            if (!socket.isClosed() && socket.isBound()) {
                return true;
            }
            return false;
        }
        return false;
    }
    /**
     * Retrieves all the lines from the socket, assuming utf-8 encoding, and joins them.
     *
     * @return the text read so far; empty if nothing could be read.
     */
    private String readMessage(InputStream stream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder msg = new StringBuilder();
        String line;
        try {
            // readLine drops line terminators, so a message sent over several lines is joined
            // without separators. Reading ends only when the agent shuts down its output. The
            // client socket's 4000 ms timeout surfaces as an IOException, and the text read before
            // it is still returned.
            while ((line = reader.readLine()) != null) {
                msg.append(line);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to read APM Agent message", e);
        }
        return msg.toString();
    }

    /**
     * Tries to parse the input stream as an AgentRegistration object and performs any necessary processing on it.
     *
     * @param stream
     *            - the InputStream reference to handle.
     */
    protected boolean registerObject(final InputStream stream) {
        String msg = readMessage(stream);
        // An empty read means the agent sent nothing or the read failed at once. It is answered
        // false without parsing.
        if (msg.isEmpty()) {
            return false;
        }
        return registerObject(msg);
    }

    /**
     * Parses an APM agent message as an AgentRegistration object and performs any necessary processing on it.
     *
     * @param message
     *            - APM agent message
     */
    protected boolean registerObject(final String message) {
        boolean result = false;
        boolean debugEnabled = LOGGER.isDebugEnabled();
        if (debugEnabled) {
            LOGGER.trace("Received a message from APM Agent: {}", message);
        }
        AgentRegistration ar;
        try {
            ar = gson.fromJson(message, AgentRegistration.class);
        } catch (JsonIOException | JsonSyntaxException e) {
            LOGGER.error("Failed to parse APM Agent message!", e);
            return false;
        }
        // Gson returns null for empty or whitespace-only input, so ar itself can be null here.
        if ( (ar == null) || (ar.version == null) || (ar.type == null) || (ar.properties == null) ) {
            if (debugEnabled) {
                LOGGER.debug("Failed to parse APM Agent message! Version, type or properties is null!");
                LOGGER.debug("Message: {}", message);
            }

            return false;
        }

        // Only protocol versions "1.0" and "2.0" are accepted. Version "2.0" registrations are
        // also handed to the agent watcher through hasAPinger.
        if ((!ar.version.equals("1.0")) && (!ar.version.equals("2.0"))) {
            LOGGER.warn("Unsupported protocol version {}", ar.version);
            return false;
        }
        // No case maps UMA_AGENT_TYPE. UMA agents register only through umaAgentRegistration, so a
        // socket message of type "uma" ends at the warning and returns false.
        switch (ar.type) {
          case JAVA_AGENT_TYPE:
            result = registerAgent(ar, AgentType.JAVA_AGENT);
            break;
          case EP_AGENT_TYPE:
            result = registerAgent(ar, AgentType.EP_AGENT);
            break;
          case UIA_AGENT_TYPE:
            result = registerAgent(ar, AgentType.UIA_AGENT);
            break;
          case APMIA_AGENT_TYPE:
            result = registerAgent(ar, AgentType.APMIA_AGENT);
            break;
          case DNET_AGENT_TYPE:
            result = registerAgent(ar, AgentType.DNET_AGENT);
            break;
          default:
            LOGGER.warn("Unknown agent type {}", ar.type);
        }
        return result;
    }

    /**
     * Registers incoming APM Agents.
     *
     * @param ar
     *            - the AgentRegistration object to register.
     */
    protected boolean registerAgent(final AgentRegistration ar, final AgentType agtType) {
        boolean debugEnabled = LOGGER.isDebugEnabled();
        // Every version except "1.0" counts as having a pinger. Socket messages are limited to
        // "1.0" or "2.0" by registerObject, but umaAgentRegistration passes its version through
        // unchecked.
        boolean hasAPinger =
                (ar.version != null) && !ar.version.equals("1.0");
        if (debugEnabled) {
            LOGGER.debug("Received {} properties", ar.properties.size());
        }
        String msgType = ar.properties.get(AGENT_MSGT_PROP);
        if (msgType == null) {
            LOGGER.warn("Incomplete registration message received!");
            if (debugEnabled) {
                LOGGER.debug(ar.properties.toString());
            }
            return false;
        }
        if (debugEnabled) {
            LOGGER.debug("Received {} message from agent {}", msgType,
                ar.properties.get(AGENT_NAME_PROP));
        }

        // Pings are settled before the switch and never reach controllerProcess. The ManagedAgent
        // built here carries no pid.
        if (msgType.equals(MSGT_PING)) {
            boolean ret =
                    addPinger(new AgentWatcher.ManagedAgent(
                            ar.properties.get(AGENT_HOST_PROP),
                            ar.properties.get(AGENT_PROC_PROP),
                            ar.properties.get(AGENT_NAME_PROP),
                            null));
            if (debugEnabled) {
                LOGGER.debug("A ping message has been received, agent known={}", ret);
            }
            return ret;
        }
        switch (msgType) {
          case MSGT_REGISTRATION:
              Optional<AgentMessageDto> agentMessageDtoOptional = controllerProcess.registerAgent(ar, agtType, true);
              if(!agentMessageDtoOptional.isPresent()){
                  return false;
              }
              // The watcher entry uses the identity from the controller's reply, not the raw
              // properties.
              if (hasAPinger) {
                  AgentMessageDto agentMessageDto = agentMessageDtoOptional.get();
                  addAgent(new AgentWatcher.ManagedAgent(
                          agentMessageDto.getServerName(),
                          agentMessageDto.getProcessName(),
                          agentMessageDto.getAgentName(),
                          agentMessageDto.getAgentPid()
                  ));
              }
              return true;
          case MSGT_HEARTBEAT:
              // Heartbeats use the same controller call with false in place of true. Unlike
              // registrations, they are never added to the watcher.
              Optional<AgentMessageDto> agentMessageDto = controllerProcess.registerAgent(ar, agtType, false);
              if(!agentMessageDto.isPresent()){
                  return false;
              }
              AgentMessageDto agentMessageDtoObj = agentMessageDto.get();
              LOGGER.info("APM Agent {}|{}|{} heartbeat",
                      agentMessageDtoObj.getServerName(),
                      agentMessageDtoObj.getProcessName(),
                      agentMessageDtoObj.getAgentName());
              return true;
          case MSGT_METRICCOUNT:
              // Metric counts are always answered as success.
              controllerProcess.agentMetricCount(ar);
              return true;
          default:
              final String message = "Unsupported message type: " + msgType;
              // This exception reaches ClientHandler.run, which logs it and closes the socket
              // without writing a status byte, so the agent gets neither 0 nor 1.
              throw new IllegalStateException(message);
        }
    }

    /* Registration entry point for UMA agents. */
    public boolean umaAgentRegistration(String type,  String version,
            Map<String, String> properties, Map<String, String> environment) {
        AgentRegistration ar = new AgentRegistration();
        ar.type = type;
        ar.version = version;
        ar.properties = properties;
        ar.environment = environment;
        // No version check is made here, unlike registerObject. properties must be non-null, since
        // registerAgent reads from it at once.
        return registerAgent(ar, AgentType.UMA_AGENT);
    }

    /**
     * Sets the running state for this process.
     *
     * @param state
     *            - true is running, false is not running.
     */
    public void setRunning(final boolean state) {
        running = state;
    }

    /**
     * This method is implemented to run forever, or at least until interrupt() has been sent to the running thread. The
     * ServerSocket is configured with a timeout, so it will reliably get out of the accept()-call (with a
     * SocketTimeoutException), every so often to check if there has been a notice to shutdown.
     */
    @Override
    public void run() {
        LOGGER.info("Registration listener started on port {}", port);

        do {
            Socket client = null;
            try {
                client = socket.accept();
                // Each accepted connection gets the same 4000 ms read timeout, which bounds how
                // long readMessage waits on a silent agent. If setting it fails, the connection is
                // closed and the loop goes on.
                client.setSoTimeout(SOCKET_TIMEOUT);
            } catch (SocketTimeoutException ignore) {
                Safe.safeClose(client);
                // In a do-while, continue jumps to the loop condition, so each accept timeout is
                // where an interrupt or a cleared running flag is noticed. stop() can therefore
                // wait up to SOCKET_TIMEOUT (4000 ms) for this thread to end.
                continue;
            } catch (IOException e) {
                LOGGER.warn("Socket error:", e);
                Safe.safeClose(client);
                continue;
            }
            // Handling runs on the executor, so a slow agent does not hold up the accept loop.
            // isDummy picks the handler that fails every registration.
            taskExecutor.execute(isDummy ? new DummyClientHandler(client) : new ClientHandlerImpl(client));
        } while (!Thread.currentThread().isInterrupted() && running);

        /*
         * Once we break out of that accept()-loop, it usually is time to close up the socket and make off home.
         */
        Safe.safeClose(socket);

        LOGGER.info("Stopped registration listener");
    }

    /**
     * Creates and binds the serverSocket to the configured port on the loopback address.
     */
    /* package */ boolean bindServerSocket() {
        try {
            socket = new ServerSocket();
            // Ranks short connection time above low latency, and both above bandwidth.
            socket.setPerformancePreferences(2, 1, 0);
            // Set before bind so the accept() in run() returns every 4000 ms with
            // SocketTimeoutException instead of blocking for good.
            socket.setSoTimeout(SOCKET_TIMEOUT);
            // getByName(null) yields the loopback address, so only connections from this host are
            // accepted. The backlog holds up to 100 pending connections.
            socket.bind(new InetSocketAddress(
                InetAddress.getByName(null), port), 100);
        } catch (IOException e) {
            LOGGER.error("Failed to bind on port {}", port, e);
            // The field keeps the closed socket, so isConnected() reports false after a failed
            // bind.
            Safe.safeClose(socket);
            return false;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Registration listener bound to port {}", port);
        }
        return true;
    }

    private abstract class ClientHandler implements Runnable {
        protected Socket client;

        /**
         * Constructor for a runnable client socket interaction reader.
         *
         * @param client
         *            - the accepted socket from the server.
         */
        public ClientHandler(final Socket client) {
            this.client = client;
        }

        @Override
        public void run() {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("{} handling registration in thread {}",
                        this.getClass().getSimpleName(), Thread.currentThread()
                        .getName());
            }

            try {
                OutputStream out = client.getOutputStream();
                InputStream in = client.getInputStream();
                processIncomingMessage(in, out);
                // Shutting down output first sends end-of-stream to the agent after the reply,
                // before the socket is closed in finally.
                client.shutdownOutput();
                client.shutdownInput();
            } catch (IOException e) {
                LOGGER.error("Failed to receive from agent: ", e);
                return;
            } catch (Exception e) {
                LOGGER.error(
                        "Unexpected exception in socket acceptor thread, trying to continue: ",
                        e);
                return;
            } finally {
                Safe.safeClose("Failure in closing socket", client);
                client = null;
            }
        }

        // Sends the handshake and protocol version, terminated by a newline, in a single write.
        protected void sendHandshakeMessage(OutputStream out) throws IOException {
            out.write((CONTROLLER_HANDSHAKE + PROTOCOL_VERSION + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        protected void processIncomingMessage(InputStream in, OutputStream out) throws IOException {
            // Protocol order: the handshake is written before anything is read, since the agent
            // sends its message only after it.
            sendHandshakeMessage(out);
            String msg = readMessage(in);

            // An agent that closes without sending anything gets the handshake only, with no
            // reply.
            if (msg.isEmpty()) {
                return;
            }

            if (isQueryRequest(msg)) {
                handleQueryRequest(msg, out);
            } else {
                handleRegistrationRequest(msg, out);
            }
        }

        protected abstract void handleRegistrationRequest(String message, OutputStream out) throws IOException;

        protected void handleQueryRequest(final String message, final OutputStream out) throws IOException {
            // Query request is "query?"
            // Query string is the rest of the message
            String response = null;
            // Only the exact text "query?agentPid" is recognised. Any other query, or a null pid,
            // is answered with "unknown" followed by a newline.
            if(message.equals("query?agentPid")) {
                response = controllerProcess.getAgentPid();
            }
            if(response == null) {
               response = "unknown";
            }
            out.write((response + '\n').getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        protected boolean isQueryRequest(final String message) {
            // Any message starting with "query?" takes the query path, so such text is never
            // parsed as JSON.
            return (message.startsWith("query?")) ? true : false;
        }
    }

    private class ClientHandlerImpl extends ClientHandler {

        public ClientHandlerImpl(Socket client) {
            super(client);
        }

        @Override
        protected void handleRegistrationRequest(final String message, final OutputStream out) throws IOException {
            boolean result = registerObject(message);
            // One status byte answers the agent: 0 when registration succeeded, 1 otherwise.
            out.write(result ? 0 : 1);
            out.flush();
        }
    }

    /**
     * Queries are still answered by the base class in this mode; only registrations get the
     * failure byte.
     */
    private class DummyClientHandler extends ClientHandler {

        public DummyClientHandler(Socket client) {
            super(client);
        }

        @Override
        protected void handleRegistrationRequest(final String message, final OutputStream out) throws IOException {
            // Used in dummy mode: every registration is answered as failed.
            out.write(1);
            out.flush();
        }
    }
}
