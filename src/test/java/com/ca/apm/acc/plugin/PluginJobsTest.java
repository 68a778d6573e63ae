/*
 * Runs the controller against the stub with a temporary copy of the "plugin" folder as its plugin
 * directory, declaring plugins by appending lines to that copy's config.properties. Each test
 * registers once to learn the controller id and queues PLUGIN_MESSAGE or PLUGIN_PACKAGE mail for
 * that id. It then waits for the stub's recorded plugin calls, matched by message id or
 * correlation id. Setup starts a fresh stub and copies the folder; teardown closes the run, if one
 * was made, then stops the stub. One test uses no controller and instead checks the fallback JSON
 * parser of JavaScriptBindings.
 */
package com.ca.apm.acc.plugin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ca.apm.acc.controller.ControllerRun;
import com.ca.apm.acc.plugin.impl.JavaScriptBindings;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.stream.Stream;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.ConfigServerStub;

/** Jobs 12-16: plugin messages and packages queued at the config-server stand-in, each controller on its own plugin folder. */
class PluginJobsTest
{
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Duration WAIT = Duration.ofSeconds(60);

    /**
     * JUnit gives each test a new empty directory, so plugins and config lines written by one test
     * never reach another.
     */
    @TempDir
    Path plugins;

    private ConfigServerStub server;
    private ControllerRun run;
    /**
     * Set by register and read by mail and pushPackage, so mail can only be queued after
     * registration.
     */
    private String controllerId;

    @BeforeEach
    void copyPluginFolder() throws IOException
    {
        // Port 0 picks a free port; "token1" is the token the echo test expects plugins to
        // receive.
        server = ConfigServerStub.start(0, Collections.singletonMap("token1", 1));
        try (Stream<Path> files = Files.list(Paths.get("plugin")))
        {
            // files::iterator lets the stream be used in for-each. Files.list is not recursive,
            // and Files.copy of a directory creates only an empty directory.
            for (Path file : (Iterable<Path>) files::iterator)
            {
                Files.copy(file, plugins.resolve(file.getFileName()));
            }
        }
    }

    @AfterEach
    void stop()
    {
        // run stays null in the test that needs no controller.
        if (run != null)
        {
            run.close();
        }
        server.stop();
    }

    /**
     * Compiles a Java echo plugin into the plugin folder and declares it, an external "false"
     * command and an external shell script. jsEcho, groovyEcho and externalEcho are not declared
     * here, so they must come from the copied folder. Each echo must return hello:world plus the
     * token, the stub URL and trustSelfSignedCerts "false". The failing command must produce a
     * PLUGIN_EXECUTION_ERROR.
     */
    @Test
    void eachPluginKindAnswersWithTokenAndUrlAndAFailureIsAPluginError() throws Exception
    {
        String source = "public class JavaEcho implements com.ca.apm.acc.plugin.IPlugin { public String invoke(String r) { return r; } }";
        Files.write(plugins.resolve("JavaEcho.java"), source.getBytes(StandardCharsets.UTF_8));
        // The location that holds IPlugin becomes the class path for compiling the plugin.
        String classes = Paths.get(IPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // With no -d option, JavaEcho.class is written next to its source in the plugin folder; a
        // return value of 0 means success.
        assertThat(ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes, plugins.resolve("JavaEcho.java").toString())).isZero();
        // an OS command that names a script of the plugin folder
        Files.write(plugins.resolve("echo.sh"), "cat\n".getBytes(StandardCharsets.UTF_8));
        configure("javaEcho.script=JavaEcho", "javaEcho.kind=java", "failing.script=false", "failing.kind=external",
                "scriptEcho.script=sh echo.sh", "scriptEcho.kind=external");
        start();

        String[] types = { "jsEcho", "groovyEcho", "javaEcho", "externalEcho", "scriptEcho" };
        String[] ids = new String[types.length];
        for (int i = 0; i < types.length; i++)
        {
            ids[i] = mail(types[i], null, null);
        }
        String failing = mail("failing", null, null);
        for (int i = 0; i < types.length; i++)
        {
            String type = types[i];
            // jsonMessage holds JSON as a string, so it is parsed a second time.
            JsonNode request = MAPPER.readTree(response(ids[i]).path("jsonMessage").asText());
            assertThat(request.path("hello").asText()).as(type).isEqualTo("world");
            assertThat(request.path("com.ca.apm.acc.controller.configurationServer.token").asText()).as(type).isEqualTo("token1");
            assertThat(request.path("com.ca.apm.acc.controller.configurationServer.url").asText()).as(type).isEqualTo(server.getUrl());
            assertThat(request.path("com.ca.apm.acc.cs.trustSelfSignedCerts").asText()).as(type).isEqualTo("false");
        }
        JsonNode error = run.await("/plugins/error", call -> failing.equals(call.path("body").path("messageId").asText()), WAIT).path("body");
        assertThat(error.path("errorKind").asText()).isEqualTo("PLUGIN_EXECUTION_ERROR");
        assertThat(error.path("pluginType").asText()).isEqualTo("failing");
    }

    /**
     * Each case gives type, checksum, protocol version and the expected errorKind. Checksum "old"
     * against the configured "abc" is out of date. The matching checksum with 1.0 against the
     * configured 2.0 is an incompatible protocol. Runtime 9.0 is an incompatible runtime, and an
     * undeclared type is not found. No case may be answered.
     */
    @Test
    void missingOrIncompatiblePluginsAreReportedAndNotRun() throws Exception
    {
        configure("versioned.script=jsEcho.js", "versioned.checksum=abc", "versioned.protocolVersion=2.0",
                "future.script=jsEcho.js", "future.runtimeVersion=9.0");
        start();

        String[][] cases = { { "nosuch", null, null, "PLUGIN_NOT_FOUND" }, { "versioned", "old", "2.0", "PLUGIN_OUT_OF_DATE" },
            { "versioned", "abc", "1.0", "INCOMPATIBLE_PROTOCOL" }, { "future", null, null, "INCOMPATIBLE_RUNTIME" } };
        String[] ids = new String[cases.length];
        for (int i = 0; i < cases.length; i++)
        {
            ids[i] = mail(cases[i][0], cases[i][1], cases[i][2]);
        }
        // queued last, so the others were handled when its answer comes
        response(mail("versioned", "abc", "2.0"));
        for (int i = 0; i < cases.length; i++)
        {
            String id = ids[i];
            JsonNode notice = run.await("/plugins/compatibility", call -> id.equals(call.path("body").path("jmsCorrelationID").asText()), WAIT);
            assertThat(notice.path("body").path("errorKind").asText()).isEqualTo(cases[i][3]);
            assertThat(notice.path("body").path("pluginType").asText()).isEqualTo(cases[i][0]);
            // Only a snapshot of answers already recorded; it means something because the last
            // message, queued after these, has been answered.
            assertThat(answers(id)).isFalse();
        }
    }

    /**
     * A package with a script in the folder must be stored, acknowledged with ACK_OK and added to
     * config.properties with checksum c1. A script path under a directory that does not exist must
     * give ACK_FAILED. A message with checksum c1 must then be answered by the pushed script
     * without a restart.
     */
    @Test
    void pushedPackageIsStoredAnswersWithoutRestartAndIsAcknowledged() throws Exception
    {
        start();
        String ok = pushPackage("pushed", "pushed.js");
        String failed = pushPackage("unwritable", "no-such-dir/unwritable.js");

        assertThat(ack(ok).path("ackKind").asText()).isEqualTo("ACK_OK");
        assertThat(ack(failed).path("ackKind").asText()).isEqualTo("ACK_FAILED");
        assertThat(plugins.resolve("pushed.js")).exists();
        assertThat(Files.readAllLines(plugins.resolve("config.properties"))).contains("pushed.script=pushed.js", "pushed.checksum=c1");
        JsonNode answer = MAPPER.readTree(response(mail("pushed", "c1", null)).path("jsonMessage").asText());
        assertThat(answer.path("pushed").asText()).isEqualTo("yes");
    }

    @Test
    void pluginsAddedChangedAndRemovedInTheConfigurationWhileRunning() throws Exception
    {
        // Assigns a fixed response, so its answers are easy to tell apart from jsEcho's echo.
        Files.write(plugins.resolve("constant.js"), "response = '{\"constant\":\"yes\"}';".getBytes(StandardCharsets.UTF_8));
        start();
        Path config = plugins.resolve("config.properties");
        // Kept so the appended lines can be removed later by writing these bytes back.
        String original = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);

        configure("added.script=jsEcho.js");
        assertThat(MAPPER.readTree(response(mail("added", null, null)).path("jsonMessage").asText()).path("hello").asText()).isEqualTo("world");

        // The added.script line is appended after the first one. Because the change is picked up
        // some time later, new messages are sent until an answer shows "constant".
        configure("added.script=constant.js");
        long end = System.currentTimeMillis() + WAIT.toMillis();
        while (!response(mail("added", null, null)).path("jsonMessage").asText().contains("constant"))
        {
            // Each pass already waits up to WAIT for its own answer; this check fails the loop
            // once the overall deadline has passed.
            assertThat(System.currentTimeMillis()).as("changed plugin answers").isLessThan(end);
        }

        // Writing the original bytes back drops the added lines, so the plugin must be reported as
        // PLUGIN_NOT_FOUND.
        Files.write(config, original.getBytes(StandardCharsets.UTF_8));
        String removed = mail("added", null, null);
        JsonNode notice = run.await("/plugins/compatibility", call -> removed.equals(call.path("body").path("jmsCorrelationID").asText()), WAIT);
        assertThat(notice.path("body").path("errorKind").asText()).isEqualTo("PLUGIN_NOT_FOUND");
    }

    /**
     * A message file and a response file are left under home/.acc/plugin for one id. After
     * registration, the stored response must be sent and the message file removed. A slow plugin
     * then waits for a "go" file; meanwhile its message must stand on disk, and once the file
     * exists it is answered and the message file is deleted.
     */
    @Test
    void messageStandsOnDiskWhileItsPluginRunsAndALeftResponseIsSentAfterRegistration() throws Exception
    {
        Path home = Files.createTempDirectory("acc-home");
        Path acc = home.resolve(".acc/plugin");
        Files.createDirectories(acc);
        String left = UUID.randomUUID().toString();
        Files.write(acc.resolve("controller-plugin-message-" + left + ".json"),
                ("{\"messageId\":\"" + left + "\",\"pluginType\":\"jsEcho\",\"jsonMessage\":\"{}\"}").getBytes(StandardCharsets.UTF_8));
        // {"left":"yes"} differs from what jsEcho would return for "{}", so the test can tell that
        // the stored response was sent rather than the message being run again.
        Files.write(acc.resolve("controller-plugin-response-message-" + left + ".json"), "{\"left\":\"yes\"}".getBytes(StandardCharsets.UTF_8));
        Path go = plugins.resolve("go");
        // Polls every 50 ms for the go file, whose path is embedded in a Groovy string literal,
        // then echoes the request.
        Files.write(plugins.resolve("slow.groovy"), ("while (!new File('" + go + "').exists()) { Thread.sleep(50) }\nresponse = request")
                .getBytes(StandardCharsets.UTF_8));
        configure("slow.script=slow.groovy");
        // Built directly with the home directory, because start() makes a run without one;
        // register() then sets controllerId.
        run = new ControllerRun(server, home, "--com.ca.apm.acc.plugin.directory=" + plugins);
        register();

        assertThat(MAPPER.readTree(response(left).path("jsonMessage").asText()).path("left").asText()).isEqualTo("yes");
        ControllerRun.waitFor(() -> !Files.exists(acc.resolve("controller-plugin-message-" + left + ".json")), WAIT);

        String slow = mail("slow", null, null);
        Path stored = acc.resolve("controller-plugin-message-" + slow + ".json");
        ControllerRun.waitFor(() -> Files.exists(stored), WAIT);
        assertThat(new String(Files.readAllBytes(stored), StandardCharsets.UTF_8)).contains("\"pluginType\":\"slow\"");
        Files.createFile(go);
        response(slow);
        ControllerRun.waitFor(() -> !Files.exists(stored), WAIT);
    }

    /**
     * A proxy forwards every call to the real engine, except an eval whose script contains "typeof
     * JSON", which returns null. The bindings built against the proxy go into the real engine's
     * bindings. JSON.parse must then decode arrays, exponent numbers, escaped quotes and null, and
     * reject "1 + 1" with a SyntaxError.
     */
    @Test
    void fallbackJsonOfAnEngineWithoutJsonParsesJsonAloneAndSkipsOtherText() throws Exception
    {
        ScriptEngine rhino = new ScriptEngineManager().getEngineByName(JavaScriptBindings.JAVASCRIPT_ENGINE);
        // the same engine, but its check for a built-in JSON finds none
        ScriptEngine withoutJson = (ScriptEngine) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ScriptEngine.class },
                (proxy, method, args) -> {
                    if ("eval".equals(method.getName()) && String.valueOf(args[0]).contains("typeof JSON"))
                    {
                        return null;
                    }
                    try
                    {
                        return method.invoke(rhino, args);
                    }
                    catch (InvocationTargetException e)
                    {
                        // Unwraps the reflective wrapper so the engine's own exceptions reach the
                        // caller unchanged.
                        throw e.getCause();
                    }
                });
        Bindings bindings = rhino.createBindings();
        bindings.putAll(new JavaScriptBindings(withoutJson) { }.getAdditionalBindings());
        // The Java literal gives the JavaScript source x\\"y inside single quotes. That becomes
        // the JSON text x\"y, which decodes to x"y.
        assertThat(rhino.eval("JSON.parse('{\"a\":[1,-2.5e3,\"x\\\\\"y\"],\"b\":{\"c\":null}}').a[2]", bindings)).isEqualTo("x\"y");
        // "1 + 1" is not a single JSON value, so the parse must fail.
        assertThatThrownBy(() -> rhino.eval("JSON.parse('1 + 1')", bindings)).hasMessageContaining("SyntaxError");
    }

    private void configure(final String... lines) throws IOException
    {
        // The leading newline keeps the first appended line from being glued onto a last line that
        // has no line ending; a later line for the same key follows the earlier one in the file.
        Files.write(plugins.resolve("config.properties"), ("\n" + String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
    }

    private void start() throws Exception
    {
        // Uses the temporary folder as plugin directory, then registers so that controllerId is
        // set before any mail.
        run = new ControllerRun(server, "--com.ca.apm.acc.plugin.directory=" + plugins);
        register();
    }

    private void register() throws Exception
    {
        // A minimal registration with only the message type.
        run.send("{\"version\":\"1.0\",\"type\":\"JavaAgent\",\"properties\":{\"acc.agent.msgtype\":\"registration\"}}");
        controllerId = run.await("/controllers", call -> true, WAIT).path("body").path("id").asText();
    }

    /** Queues a plugin message {"hello":"world"}; answers its message id, which is also its correlation id. */
    private String mail(final String type, final String checksum, final String protocolVersion)
    {
        String id = UUID.randomUUID().toString();
        // A null checksum is stored as JSON null, not left out.
        ObjectNode message = MAPPER.createObjectNode().put("messageId", id).put("jmsCorrelationID", id).put("pluginType", type)
                .put("checksum", checksum).put("jsonMessage", "{\"hello\":\"world\"}");
        if (protocolVersion != null)
        {
            // Sent as a number, so "2.0" becomes 2.0.
            message.put("pluginProtocolVersion", Float.parseFloat(protocolVersion));
        }
        server.queueMail(controllerId, "PLUGIN_MESSAGE", message.toString());
        return id;
    }

    private String pushPackage(final String type, final String script)
    {
        String id = UUID.randomUUID().toString();
        // The message id doubles as the correlation id, and ack matches on it.
        ObjectNode pluginPackage = MAPPER.createObjectNode().put("messageId", id).put("jmsCorrelationID", id);
        // pluginScript is a path relative to the plugin folder, and checksum c1 is what a later
        // message must carry to use this package.
        pluginPackage.putObject("details").put("pluginName", type).put("pluginScript", script).put("checksum", "c1")
                .put("pluginContent", "response = '{\"pushed\":\"yes\"}';");
        server.queueMail(controllerId, "PLUGIN_PACKAGE", pluginPackage.toString());
        return id;
    }

    private JsonNode response(final String id) throws InterruptedException
    {
        // Waits for the answer carrying this message id and returns its body.
        return run.await("/plugins/response", call -> id.equals(call.path("body").path("messageId").asText()), WAIT).path("body");
    }

    private boolean answers(final String id)
    {
        // Checks only the calls recorded so far, without waiting.
        return run.received("/plugins/response").stream().anyMatch(call -> id.equals(call.path("body").path("messageId").asText()));
    }

    private JsonNode ack(final String id) throws InterruptedException
    {
        return run.await("/plugins/packageAck", call -> id.equals(call.path("body").path("messageId").asText()), WAIT).path("body");
    }
}
