/*
 * The config server's stand-in, for running and testing the controller without the real server.
 * It is a separate small HTTP server on the loopback address and shares no code with the
 * controller: it serves exactly the calls the controller makes, under the controller's default
 * context /apm/appmap/acc (paths with doubled slashes are accepted):
 *
 *   GET  <context>/apm/acc/available                   availability check
 *   GET  <context>/apm/acc/private/commandCenter       the server id, as _embedded.commandCenter[0].serverId
 *   GET  <context>/information                         the token's tenant, as user.internalTenantId
 *   POST <context>/controllers                         controller registration
 *   POST <context>/controllers/{id}/down               controller going down
 *   GET  <context>/controllers/{id}/mailbox/status     header X-READY-FOR-PICKUP: 1 when mail waits, else 0
 *   GET  <context>/controllers/{id}/mailbox?state=..   the waiting mail in those states; it is collected
 *   POST <context>/agents/{registration|heartbeat|state|metricCount}
 *   POST <context>/plugins/{response|error|packageAck|compatibility|fileData}
 *   POST <context>/uma/configurations, <context>/uma/applications/{action}
 *
 * Each of these needs "Authorization: Bearer <token>" with a token it was given and has not
 * revoked; otherwise it answers 401. Every POST is kept, per controller, as
 * {"method", "path" (after the context), "tenant", "body"}. The controller of a call is the one in
 * its path or body (id of a registration, else controllerId or controllerID), else the last
 * controller registered with the same token, else "unregistered". The server id is derived from
 * the port.
 *
 * Control surface (no token):
 *   POST /stub/mail/{controllerId}[?type=PLUGIN_MESSAGE|PLUGIN_PACKAGE]
 *        body: the JSON of the plugin message or plugin package; queued as POSTED (default type
 *        PLUGIN_MESSAGE)
 *   GET  /stub/received                   {"<controllerId>": [ kept calls ], ...}
 *   GET  /stub/received/{controllerId}    [ kept calls of that controller ]
 *   POST /stub/revoke/{token}             the token is answered 401 from now on
 *
 * Command line: java -cp <jackson-databind, -core, -annotations>:<classes> stub.ConfigServerStub PORT TOKEN=TENANT...
 *   PORT is the TCP port (0 picks a free one); each TOKEN=TENANT gives a token and the number of
 *   its tenant (split at the last '=').
 *   Example: java ... stub.ConfigServerStub 8088 secretA=1 secretB=2
 *
 * Java API (in-process, for tests): ConfigServerStub.start(port, tenantsByToken), getPort(),
 * getUrl(), revoke(token), queueMail(controllerId, type, json), received(), received(controllerId),
 * stop().
 */
package stub;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigServerStub {

    /** The controller's default config server context. */
    public static final String CONTEXT = "/apm/appmap/acc";

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern CONTROLLER_PATH = Pattern.compile("/controllers/([^/]+)/(down|mailbox|mailbox/status)");
    private static final Set<String> MESSAGE_PATHS = new HashSet<>(Arrays.asList(
            "/controllers",
            "/agents/registration", "/agents/heartbeat", "/agents/state", "/agents/metricCount",
            "/plugins/response", "/plugins/error", "/plugins/packageAck", "/plugins/compatibility", "/plugins/fileData",
            "/uma/configurations"));
    private static final Pattern UMA_APPLICATION_PATH = Pattern.compile("/uma/applications/[^/]+");

    private final HttpServer server;
    private final String serverId;
    private final Map<String, Integer> tenantsByToken;
    private final Set<String> revokedTokens = new HashSet<>();
    private final Map<String, String> controllerByToken = new HashMap<>();
    private final Map<String, List<JsonNode>> receivedByController = new LinkedHashMap<>();
    /** Waiting (POSTED) mail per controller, each entry {"type", "message"}. */
    private final Map<String, List<ObjectNode>> mailboxes = new HashMap<>();

    private ConfigServerStub(final int port, final Map<String, Integer> tenantsByToken) throws IOException {
        this.tenantsByToken = new HashMap<>(tenantsByToken);
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.serverId = UUID.nameUUIDFromBytes(("config-server-stub:" + getPort()).getBytes(StandardCharsets.UTF_8)).toString();
        server.createContext("/", this::handle);
    }

    /**
     * Starts a stand-in on the loopback address.
     *
     * @param port           the TCP port, 0 for a free one
     * @param tenantsByToken the accepted tokens and their tenants
     */
    public static ConfigServerStub start(final int port, final Map<String, Integer> tenantsByToken) throws IOException {
        ConfigServerStub stub = new ConfigServerStub(port, tenantsByToken);
        stub.server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL to give the controller as the config server URL. */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    public synchronized void revoke(final String token) {
        revokedTokens.add(token);
    }

    /**
     * Queues a mailbox message for a controller.
     *
     * @param type PLUGIN_MESSAGE or PLUGIN_PACKAGE
     * @param json the plugin message or plugin package as JSON
     */
    public synchronized void queueMail(final String controllerId, final String type, final String json) {
        ObjectNode entry = MAPPER.createObjectNode();
        entry.put("type", type);
        entry.put("message", json);
        mailboxes.computeIfAbsent(controllerId, k -> new ArrayList<>()).add(entry);
    }

    /** Everything kept so far, per controller id. */
    public synchronized Map<String, List<JsonNode>> received() {
        Map<String, List<JsonNode>> copy = new LinkedHashMap<>();
        receivedByController.forEach((id, calls) -> copy.put(id, new ArrayList<>(calls)));
        return copy;
    }

    /** The calls kept for one controller, oldest first. */
    public synchronized List<JsonNode> received(final String controllerId) {
        return new ArrayList<>(receivedByController.getOrDefault(controllerId, new ArrayList<>()));
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(final String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: stub.ConfigServerStub PORT TOKEN=TENANT...");
            System.exit(2);
        }
        Map<String, Integer> tenantsByToken = new HashMap<>();
        for (String arg : Arrays.asList(args).subList(1, args.length)) {
            int split = arg.lastIndexOf('=');
            tenantsByToken.put(arg.substring(0, split), Integer.valueOf(arg.substring(split + 1)));
        }
        ConfigServerStub stub = start(Integer.parseInt(args[0]), tenantsByToken);
        System.out.println("Config server stand-in listening on " + stub.getUrl() + CONTEXT + "/ with server id " + stub.serverId);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            String method = exchange.getRequestMethod();
            byte[] requestBody = exchange.getRequestBody().readAllBytes();
            int status;
            synchronized (this) {
                if (path.startsWith("/stub/")) {
                    status = handleControl(exchange, method, path.substring("/stub".length()), requestBody);
                } else if (path.startsWith(CONTEXT + "/")) {
                    status = handleController(exchange, method, path.substring(CONTEXT.length()), requestBody);
                } else {
                    status = send(exchange, 404, null);
                }
            }
            System.out.println(method + " " + exchange.getRequestURI() + " -> " + status);
        } catch (JsonProcessingException e) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> 400 " + e.getOriginalMessage());
            send(exchange, 400, null);
        } finally {
            exchange.close();
        }
    }

    private int handleControl(final HttpExchange exchange, final String method, final String path, final byte[] body) throws IOException {
        if ("POST".equals(method) && path.startsWith("/mail/")) {
            String query = exchange.getRequestURI().getQuery();
            String type = query != null && query.startsWith("type=") ? query.substring("type=".length()) : "PLUGIN_MESSAGE";
            queueMail(path.substring("/mail/".length()), type, new String(body, StandardCharsets.UTF_8));
            return send(exchange, 204, null);
        }
        if ("POST".equals(method) && path.startsWith("/revoke/")) {
            revoke(path.substring("/revoke/".length()));
            return send(exchange, 204, null);
        }
        if ("GET".equals(method) && "/received".equals(path)) {
            return send(exchange, 200, MAPPER.valueToTree(received()));
        }
        if ("GET".equals(method) && path.startsWith("/received/")) {
            return send(exchange, 200, MAPPER.valueToTree(received(path.substring("/received/".length()))));
        }
        return send(exchange, 404, null);
    }

    private int handleController(final HttpExchange exchange, final String method, final String path, final byte[] body) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring("Bearer ".length()) : null;
        Integer tenant = token == null || revokedTokens.contains(token) ? null : tenantsByToken.get(token);
        if (tenant == null) {
            return send(exchange, 401, null);
        }

        Matcher controllerPath = CONTROLLER_PATH.matcher(path);
        if ("GET".equals(method)) {
            if ("/apm/acc/available".equals(path)) {
                return send(exchange, 200, null);
            }
            if ("/apm/acc/private/commandCenter".equals(path)) {
                ObjectNode answer = MAPPER.createObjectNode();
                answer.putObject("_embedded").putArray("commandCenter").addObject().put("serverId", serverId);
                return send(exchange, 200, answer);
            }
            if ("/information".equals(path)) {
                ObjectNode answer = MAPPER.createObjectNode();
                answer.putObject("user").put("internalTenantId", tenant);
                return send(exchange, 200, answer);
            }
            if (controllerPath.matches() && "mailbox/status".equals(controllerPath.group(2))) {
                boolean waiting = !mailboxes.getOrDefault(controllerPath.group(1), new ArrayList<>()).isEmpty();
                exchange.getResponseHeaders().set("X-READY-FOR-PICKUP", waiting ? "1" : "0");
                return send(exchange, 200, null);
            }
            if (controllerPath.matches() && "mailbox".equals(controllerPath.group(2))) {
                return send(exchange, 200, collect(controllerPath.group(1), exchange.getRequestURI().getQuery()));
            }
        } else if ("POST".equals(method)
                && (MESSAGE_PATHS.contains(path) || UMA_APPLICATION_PATH.matcher(path).matches()
                    || controllerPath.matches() && "down".equals(controllerPath.group(2)))) {
            JsonNode json = body.length == 0 ? null : MAPPER.readTree(body);
            String controllerId = controllerPath.matches() ? controllerPath.group(1) : controllerOf(path, json, token);
            if ("/controllers".equals(path)) {
                controllerByToken.put(token, controllerId);
            }
            ObjectNode call = MAPPER.createObjectNode();
            call.put("method", method);
            call.put("path", path);
            call.put("tenant", tenant);
            call.set("body", json);
            receivedByController.computeIfAbsent(controllerId, k -> new ArrayList<>()).add(call);
            return send(exchange, 200, null);
        }
        return send(exchange, 404, null);
    }

    /**
     * Answers the controller's waiting mail as [{"type", "message"}] and takes it out of the
     * mailbox, when the query (state=A&state=B...) asks for POSTED mail; all waiting mail is
     * POSTED.
     */
    private ArrayNode collect(final String controllerId, final String query) {
        ArrayNode answer = MAPPER.createArrayNode();
        if (query != null && Arrays.asList(query.split("&")).contains("state=POSTED")) {
            List<ObjectNode> mailbox = mailboxes.getOrDefault(controllerId, new ArrayList<>());
            answer.addAll(mailbox);
            mailbox.clear();
        }
        return answer;
    }

    private String controllerOf(final String path, final JsonNode body, final String token) {
        List<String> fields = "/controllers".equals(path) ? Arrays.asList("id") : Arrays.asList("controllerId", "controllerID");
        for (String field : fields) {
            if (body != null && body.hasNonNull(field)) {
                return body.get(field).asText();
            }
        }
        return controllerByToken.getOrDefault(token, "unregistered");
    }

    private static int send(final HttpExchange exchange, final int status, final JsonNode json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = MAPPER.writeValueAsBytes(json);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        return status;
    }
}
