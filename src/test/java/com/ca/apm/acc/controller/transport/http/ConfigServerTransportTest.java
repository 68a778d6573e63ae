/*
 * Drives the controller end to end against a config-server stub and small JDK HTTP servers,
 * checking what it sends over HTTP. Each test registers a controller by sending the agent
 * registration JSON through ControllerRun, then waits on the stub's recorded calls. One test
 * replaces the stub with a server that fails every call and times the availability checks. Another
 * queues a plugin message and inspects the answer and the gzip file data, a third routes all
 * traffic through a local authenticating proxy, and the last checks host names against self-signed
 * certificates. The proxy helper records each request line into a list that the proxy test shares
 * and asserts on.
 */
package com.ca.apm.acc.controller.transport.http;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.apm.acc.controller.ControllerRun;
import com.ca.apm.acc.controller.transport.http.util.RestTemplateUtil;
import com.ca.apm.contract.config.EndpointConfigDto;
import com.ca.apm.contract.factory.AccContractClientFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.assertj.core.api.ThrowableAssert.ThrowingCallable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.ConfigServerStub;

/** The config-server connection: registration, back-off, reconnect and down notice; mailbox; blobs; proxy. */
class ConfigServerTransportTest
{
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Upper bound for every wait in these tests; it is generous because the back-off test must see
     * at least three availability checks spread over growing delays.
     */
    private static final Duration WAIT = Duration.ofSeconds(60);
    /**
     * Every stub in these tests starts with this single token.
     */
    private static final Map<String, Integer> TOKENS = Collections.singletonMap("token1", 1);
    /**
     * Fed to the controller's input by run.send. The tests read element 0 of the result as a
     * status: 0 after a good registration, and 1 when the proxy refuses every call.
     */
    private static final String REGISTRATION = "{\"version\":\"1.0\",\"type\":\"JavaAgent\",\"environment\":{},\"properties\":{"
            + "\"acc.agent.msgtype\":\"registration\",\"acc.agent.version\":\"10.7.0.0 build 1\",\"acc.agent.pid\":\"4242\","
            + "\"acc.agent.hostname\":\"host\",\"acc.agent.processname\":\"proc\",\"acc.agent.name\":\"agent\",\"acc.agent.installpath\":\"/tmp\"}}";

    /**
     * Registers, stops the stub, and puts a server on the freed port that fails every call while
     * recording when availability is checked. The first two gaps must be at least about 1 s and 2
     * s and must grow; for example, checks at t, t+1000 and t+3000 give 1000 and 2000. A new stub
     * on the same port must then get a POST /controllers with the old id.
     */
    @Test
    void registersReconnectsWithBackOffAndReportsDown() throws Exception
    {
        // Port 0 lets the stub pick a free port; it is kept so that the down server and the
        // restarted stub can take the address the controller already uses.
        ConfigServerStub server = ConfigServerStub.start(0, TOKENS);
        int port = server.getPort();
        // Stays null unless the restart is reached, so the finally block only stops a stub that
        // was started.
        ConfigServerStub restarted = null;
        String id;
        try (ControllerRun run = new ControllerRun(server))
        {
            assertEquals(0, run.send(REGISTRATION)[0]);
            // The controller id comes from the body of the first POST /controllers, and the agent
            // registration must carry the same id as controllerId.
            id = ControllerRun.await(server, "/controllers", call -> true, WAIT).path("body").path("id").asText();
            assertEquals(id, ControllerRun.await(server, "/agents/registration", call -> true, WAIT).path("body").path("controllerId").asText());

            // The server goes away: mailbox checks fail until the connection is reported lost, then availability is
            // checked again and again with growing delays.
            server.stop();
            List<Long> checks = new ArrayList<>();
            // Same loopback address and port as the stopped stub, so the controller's next calls
            // land here without any change to its configuration.
            HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            down.createContext("/", exchange -> {
                // Only availability checks are timed; mailbox and other calls also get 503 but are
                // not recorded.
                if (exchange.getRequestURI().getPath().endsWith("/apm/acc/available"))
                {
                    synchronized (checks)
                    {
                        // The timestamp is taken when the request arrives, so a gap measures the
                        // controller's delay plus one request's latency.
                        checks.add(System.currentTimeMillis());
                        // Wakes the test thread waiting below, which then checks the count again.
                        checks.notifyAll();
                    }
                }
                // Length -1 sends no body; answering 503 to every path keeps the server looking
                // unavailable.
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
            });
            down.start();
            synchronized (checks)
            {
                long end = System.currentTimeMillis() + WAIT.toMillis();
                // Waits in 1 s slices until three checks have arrived or WAIT has passed; the
                // count is checked again after each wake because wait can return early.
                while (checks.size() < 3 && System.currentTimeMillis() < end)
                {
                    checks.wait(1000);
                }
            }
            // Stopped before the asserts so that the port is free for the restarted stub.
            down.stop(0);
            assertThat(checks).hasSizeGreaterThanOrEqualTo(3);
            // Two gaps come from three checks. The bounds 900 and 1900 leave 100 ms of slack below
            // delays of about 1 s and 2 s.
            long firstDelay = checks.get(1) - checks.get(0);
            long secondDelay = checks.get(2) - checks.get(1);
            assertThat(firstDelay).isGreaterThanOrEqualTo(900);
            assertThat(secondDelay).isGreaterThanOrEqualTo(1900).isGreaterThan(firstDelay);

            // Back on the same port: the controller registers again under the same id.
            restarted = ConfigServerStub.start(port, TOKENS);
            // Waits for a registration that carries the earlier id, not just any POST
            // /controllers.
            ControllerRun.await(restarted, "/controllers", call -> id.equals(call.path("body").path("id").asText()), WAIT);
        }
        finally
        {
            // Stopping the first stub here also covers a failure before it was stopped above.
            server.stop();
            if (restarted != null)
            {
                restarted.stop();
            }
        }
        // Checked after the run is closed, on the restarted stub, because calls to the stopped one
        // could not be recorded.
        assertThat(restarted.received(id)).anyMatch(call -> ("/controllers/" + id + "/down").equals(call.path("path").asText()));
    }

    /**
     * The plugin request names a 200-line log under logs/ and a file that does not exist, with dir
     * as baseDir. The jsEcho answer must echo the request text unchanged. For a.log the file data
     * must carry the path relative to baseDir, correlation id c1, the size on disk and gzip
     * content; the missing file must yield fileError ENOENT and no content.
     */
    @Test
    void collectsPostedMailAndSendsTheAnswerWithItsFiles(@TempDir final Path dir) throws Exception
    {
        Path file = Files.createDirectories(dir.resolve("logs")).resolve("a.log");
        // Each line "a log line" is 10 bytes, so 200 lines joined by 199 newlines give 2199 bytes.
        Files.write(file, String.join("\n", Collections.nCopies(200, "a log line")).getBytes());
        String request = JSON.createObjectNode().put("baseDir", dir.toString())
                .set("files", JSON.createArrayNode().add(file.toString()).add(dir.resolve("missing.log").toString())).toString();
        String messageId = UUID.randomUUID().toString();
        ConfigServerStub server = ConfigServerStub.start(0, TOKENS);
        try (ControllerRun run = new ControllerRun(server))
        {
            assertEquals(0, run.send(REGISTRATION)[0]);
            String id = ControllerRun.await(server, "/controllers", call -> true, WAIT).path("body").path("id").asText();
            server.queueMail(id, "PLUGIN_MESSAGE", JSON.createObjectNode().put("messageId", messageId).put("jmsCorrelationID", "c1")
                    .put("pluginType", "jsEcho").put("jsonMessage", request).toString());

            JsonNode response = ControllerRun.await(server, "/plugins/response", call -> messageId.equals(call.path("body").path("messageId").asText()), WAIT);
            assertEquals(request, response.path("body").path("jsonMessage").asText());
            // filePath is relative to baseDir: "logs/a.log" here and "missing.log" for the other
            // file.
            JsonNode sent = ControllerRun.await(server, "/plugins/fileData", call -> "logs/a.log".equals(call.path("body").path("filePath").asText()), WAIT).path("body");
            assertEquals("c1", sent.path("jmsCorrelationID").asText());
            // size is the uncompressed length on disk (2199 bytes), not the length of the gzip
            // data.
            assertEquals(Files.size(file), sent.path("size").asLong());
            // binaryValue decodes the base64 text of content before it is gunzipped.
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(sent.path("content").binaryValue())))
            {
                assertArrayEquals(Files.readAllBytes(file), in.readAllBytes());
            }
            JsonNode missing = ControllerRun.await(server, "/plugins/fileData", call -> "missing.log".equals(call.path("body").path("filePath").asText()), WAIT).path("body");
            assertEquals("ENOENT", missing.path("fileError").asText());
            assertThat(missing.has("content")).isFalse();
        }
        finally
        {
            server.stop();
        }
    }

    /**
     * After one registration and one plugin round trip, every expected call must reach the proxy
     * as an absolute-URI request line. The first POST /controllers must have been refused before
     * credentials were sent. Then a proxy host without a port must still start with error code 0.
     * Finally, a wrong password must leave every proxy line a 407 and the stub with no calls.
     */
    @Test
    void configServerTrafficGoesThroughTheProxyWithItsCredentials() throws Exception
    {
        // Synchronized because proxy handlers add lines while the test thread reads them.
        List<String> proxied = Collections.synchronizedList(new ArrayList<>());
        HttpServer proxy = proxy(proxied);
        ConfigServerStub server = ConfigServerStub.start(0, TOKENS);
        String id;
        try
        {
            // The run is closed inside this nested try, so its down notice has also gone through
            // the proxy before the lines are checked.
            try (ControllerRun run = new ControllerRun(server, proxyArgs(proxy, "secret")))
            {
                assertEquals(0, run.send(REGISTRATION)[0]);
                id = ControllerRun.await(server, "/agents/registration", call -> true, WAIT).path("body").path("controllerId").asText();
                server.queueMail(id, "PLUGIN_MESSAGE", JSON.createObjectNode().put("messageId", UUID.randomUUID().toString())
                        .put("jmsCorrelationID", "c1").put("pluginType", "jsEcho").put("jsonMessage", "{}").toString());
                ControllerRun.await(server, "/plugins/response", call -> true, WAIT);
            }
            // Every forwarded request line starts with the method and this absolute prefix.
            String target = server.getUrl() + ConfigServerStub.CONTEXT + "/";
            // the look-ups and the availability check (RestTemplate), the rest (Feign client), each sent again with the
            // credentials after the proxy's 407
            for (String call : new String[] { "GET /apm/acc/private/commandCenter", "GET /information", "GET apm/acc/available",
                    "POST /controllers", "POST /agents/registration", "GET /mailbox/status", "GET /mailbox?state", "POST /plugins/response",
                    "POST /controllers/" + id + "/down" })
            {
                // Each entry is split at its space into the method and a fragment the line must
                // contain, so "/mailbox?state" matches the start of a query string.
                String[] methodAndPath = call.split(" ");
                assertThat(proxied).anyMatch(line -> line.startsWith(methodAndPath[0] + " " + target) && line.contains(methodAndPath[1]));
            }
            // Ending in "/controllers" means this refused attempt carried no Proxy-Authorization
            // header; a wrong one would end in " with credentials".
            assertThat(proxied).anyMatch(line -> line.startsWith("407 POST " + target) && line.endsWith("/controllers"));

            // a proxy host without a port: the proxy's default port
            try (ControllerRun run = new ControllerRun(server, "--com.ca.apm.acc.controller.configurationServer.proxy.host=127.0.0.1"))
            {
                // Only start-up with error code 0 is checked here.
                assertEquals(0, run.getErrorCode());
            }

            // a wrong password: the proxy refuses everything, nothing reaches the server
            proxied.clear();
            HttpServer refusing = proxy(proxied);
            ConfigServerStub other = ConfigServerStub.start(0, TOKENS);
            try (ControllerRun run = new ControllerRun(other, proxyArgs(refusing, "wrong")))
            {
                assertEquals(1, run.send(REGISTRATION)[0]);
                // Waits until the controller has retried with its wrong password and been refused,
                // which the " with credentials" suffix shows.
                ControllerRun.waitFor(() -> proxied.stream().anyMatch(line -> line.startsWith("407") && line.endsWith("credentials")), WAIT);
                assertThat(proxied).allMatch(line -> line.startsWith("407"));
                // The proxy forwards nothing without the exact expected header, so the second stub
                // records no calls.
                assertThat(other.received()).isEmpty();
            }
            finally
            {
                other.stop();
                refusing.stop(0);
            }
        }
        finally
        {
            server.stop();
            proxy.stop(0);
            // Clears JVM-wide proxy properties so that later tests in the same JVM connect
            // directly.
            for (String scheme : new String[] { "http", "https" })
            {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
                System.clearProperty(scheme + ".nonProxyHosts");
            }
        }
    }

    /**
     * The URL always names localhost, while the certificate's name changes per round. With a
     * matching name, both the trusting RestTemplate and the Feign-built agent client succeed. With
     * "elsewhere", both fail on the host name even though self-signed certificates are trusted:
     * RestTemplate with an SSLPeerUnverifiedException root cause, Feign with a
     * CertificateException.
     */
    @Test
    void clientsThatTrustSelfSignedCertificatesStillCheckTheHostName(@TempDir final Path dir) throws Throwable
    {
        // a self-signed certificate for the host the clients call, then one for another host
        for (String host : new String[] { "localhost", "elsewhere" })
        {
            HttpsServer server = httpsServer(dir, host);
            String url = "https://localhost:" + server.getAddress().getPort();
            // Kept as callables so the same calls can run directly or under assertThatThrownBy.
            ThrowingCallable restCall = () -> RestTemplateUtil.createTrustingRestTemplate().getForObject(url + "/x", String.class);
            ThrowingCallable feignCall = () -> new AccContractClientFactory(EndpointConfigDto.builder().apiUrl(url).build())
                    .agentClient(AccContractClientFactory.ClientSetup.builder().isSecure(false).build()).controllerDown("c1");
            try
            {
                if ("localhost".equals(host))
                {
                    restCall.call();
                    feignCall.call();
                }
                else
                {
                    assertThatThrownBy(restCall).hasRootCauseInstanceOf(SSLPeerUnverifiedException.class);
                    assertThatThrownBy(feignCall).hasRootCauseInstanceOf(CertificateException.class);
                }
            }
            finally
            {
                server.stop(0);
            }
        }
    }

    /** A loopback HTTPS server with a self-signed certificate for the host, made by keytool; answers 204 to everything. */
    private static HttpsServer httpsServer(final Path dir, final String host) throws Exception
    {
        Path store = dir.resolve(host + ".p12");
        char[] password = "secret".toCharArray();
        // Uses keytool from the running JDK's java.home. The subject alternative name makes the
        // certificate valid only for host, and inheritIO sends keytool's output to the test log.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", host, "-keyalg", "RSA", "-dname", "CN=" + host, "-ext", "san=dns:" + host, "-validity", "1",
                "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "secret").inheritIO().start();
        // A nonzero exit fails the test before a keystore that was never written is loaded.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store))
        {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only the key managers matter for serving; null keeps the default trust managers and
        // random source.
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            // 204 with no body for every path, so both GET /x and the controllerDown call succeed
            // once the TLS handshake passes.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String[] proxyArgs(final HttpServer proxy, final String password)
    {
        // Points the controller at the proxy on loopback as proxyUser. The proxy accepts only the
        // password "secret", so passing "wrong" gets every request refused.
        return new String[] { "--com.ca.apm.acc.controller.configurationServer.proxy.host=127.0.0.1",
                "--com.ca.apm.acc.controller.configurationServer.proxy.port=" + proxy.getAddress().getPort(),
                "--com.ca.apm.acc.controller.configurationServer.proxy.user.name=proxyUser",
                "--com.ca.apm.acc.controller.configurationServer.proxy.password=" + password };
    }

    /**
     * A loopback HTTP proxy that asks for Basic credentials proxyUser:secret: forwards absolute-URI requests and keeps
     * their request lines; a refused one is kept as "407 &lt;request line&gt;[ with credentials]".
     */
    private static HttpServer proxy(final List<String> proxied) throws IOException
    {
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Compared as an exact string against the Proxy-Authorization header, so any other user,
        // password or scheme is refused.
        String expected = "Basic " + Base64.getEncoder().encodeToString("proxyUser:secret".getBytes(StandardCharsets.UTF_8));
        proxy.createContext("/", exchange -> {
            String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            String credentials = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
            if (!expected.equals(credentials))
            {
                // The request body is read before answering so the exchange is complete.
                exchange.getRequestBody().readAllBytes();
                proxied.add("407 " + line + (credentials == null ? "" : " with credentials"));
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                exchange.sendResponseHeaders(407, -1);
                exchange.close();
                return;
            }
            proxied.add(line);
            // A proxied request has an absolute URI, so it can be opened directly. NO_PROXY keeps
            // the forwarder from following the JVM proxy properties that the proxy test clears
            // afterwards.
            HttpURLConnection target = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
            target.setRequestMethod(exchange.getRequestMethod());
            exchange.getRequestHeaders().forEach((name, values) -> {
                // Drops hop-by-hop and proxy headers; HttpURLConnection sets Host and
                // Content-Length itself.
                if (!name.matches("(?i)host|connection|proxy-connection|proxy-authorization|content-length"))
                {
                    values.forEach(value -> target.addRequestProperty(name, value));
                }
            });
            byte[] body = exchange.getRequestBody().readAllBytes();
            // A body is written only when one came, because setDoOutput on a GET would make
            // HttpURLConnection send a POST.
            if (body.length > 0)
            {
                target.setDoOutput(true);
                target.getOutputStream().write(body);
            }
            int status = target.getResponseCode();
            // Statuses of 400 and above use the error stream, because getInputStream throws for
            // them; that stream can be null when there is no body.
            InputStream answer = status < 400 ? target.getInputStream() : target.getErrorStream();
            byte[] answerBody = answer == null ? new byte[0] : answer.readAllBytes();
            target.getHeaderFields().forEach((name, values) -> {
                // A null name is the status line in getHeaderFields. Framing headers are dropped
                // because sendResponseHeaders sets its own.
                if (name != null && !name.matches("(?i)transfer-encoding|content-length|connection"))
                {
                    exchange.getResponseHeaders().put(name, values);
                }
            });
            // In HttpServer, -1 means no body and 0 would mean chunked, so an empty answer must
            // use -1.
            exchange.sendResponseHeaders(status, answerBody.length == 0 ? -1 : answerBody.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(answerBody);
            }
        });
        proxy.start();
        return proxy;
    }
}
