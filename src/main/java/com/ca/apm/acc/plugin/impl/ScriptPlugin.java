/*
 * Runs a script file from the plugin directory for each request and returns what the script left
 * in its `response` variable as a string. invoke checks the shell's directory and script name,
 * then gets a script engine from a small expiring cache keyed by script name: Rhino for js,
 * otherwise whatever engine the file extension selects. runScript evaluates the file on a fresh
 * single-thread executor, waiting no longer than the shell's timeout. Script errors become
 * PluginException, and running out of memory exits the JVM with status 2.
 */
package com.ca.apm.acc.plugin.impl;

import com.ca.apm.acc.controller.plugin.api.AccPluginApi;
import com.ca.apm.acc.copyright.Copyright;
import com.ca.apm.acc.plugin.PluginException;
import com.ca.apm.acc.utils.SecureLoggerFactory;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.apache.commons.io.input.ClosedReader;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.stream.slf4j.Slf4jErrorOutputStream;
import org.zeroturnaround.exec.stream.slf4j.Slf4jInfoOutputStream;

/**
 * Include script(s), such as JavaScript.
 * The script gets the variables {@code request}, {@code logger} and, if set, {@code accPluginApi},
 * and hands its result back in the {@code response} variable.
 *
 * <h3>Examples</h3>
 * <h4>JavaScript</h4>
 * <pre><code class="js">
 * // generate random integer in range [0..request]
 * var rand = Math.floor(Math.random()*(request+1));
 *
 * // create JSON manually
 * var json = "{ \"result\":" + rand + "}";
 *
 * response = json;
 * </code></pre>
 */
@Copyright("Copyright (c) 2015 CA.  All rights reserved.")
@SuppressWarnings("WeakerAccess")
public class ScriptPlugin extends DefaultPluginShell {
    private static final Logger LOGGER = SecureLoggerFactory.getLogger(ScriptPlugin.class);
    /**
     * Extra bindings per file extension, filled once by the constructor; only "js" has an entry.
     */
    private final Map<String, Bindings> scriptBindings = new HashMap<>();
    /**
     * Keyed by script name, not extension, so each script has its own engine. It holds at most
     * five engines, each dropped one minute after it is created or earlier under memory pressure
     * because values are soft, and every removal is logged at debug.
     */
    private final com.google.common.cache.Cache<String, ScriptEngine> engineCache = CacheBuilder.newBuilder()
        .softValues()
        .concurrencyLevel(4)
        .expireAfterWrite(1, TimeUnit.MINUTES)
        .maximumSize(5)
        .removalListener(
            notification -> LOGGER.debug("Remove from cache. Reason: {}: {} => {}",
                notification.getCause().name(), notification.getKey(), notification.getValue())
        )
        .build();
    private AccPluginApi accPluginApi;

    /**
     * @param timeOutMillis request time out
     */
    public ScriptPlugin(long timeOutMillis) {
        super(timeOutMillis);
        // Must run in the constructor so the extra bindings exist before the first invoke.
        createScriptBindings();
    }

    @Override
    public void setAccPluginApi(AccPluginApi accPluginApi) {
        this.accPluginApi = accPluginApi;
    }

    /*
     * Creates bindings/libraries for scripting engines
     */
    private void createScriptBindings() {
        scriptBindings.put("js", JavaScriptBindings.getInstance().getAdditionalBindings());
    }

    /**
     * Called after request, logger and accPluginApi are set, so an extra binding with one of those
     * names replaces it; an extension with no entry leaves the bindings unchanged.
     */
    private void addScriptBindings(Bindings bin, String scriptType) {
        Bindings b = scriptBindings.get(scriptType);
        if (b != null) {
            bin.putAll(b);
        }
    }

    /**
     * @return extension string or empty: {@code ""}, e.g.:
     * {@code test.js -> js}
     * {@code test -> ""}
     * {@code test.a.b.c.txt -> txt }
     */
    private String getExtension(final String fileName) {
        // lastIndexOf means only the last segment counts: ".js" gives "js" and "a." gives "".
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            return fileName.substring(dot + 1);
        } else {
            // no file extension in name
            return "";
        }
    }

    private String runScript(final ScriptEngine se, final Path scriptFile, final String request) throws
        PluginException {

        // Levels are read once on the calling thread, and the worker reuses the flags; trace
        // implies debug here.
        final boolean traceLog = LOGGER.isTraceEnabled();
        final boolean debugLog = traceLog || LOGGER.isDebugEnabled();

        if (debugLog) {
            LOGGER.debug("runScript({})", scriptFile);
        }

        if (traceLog) {
            LOGGER.trace("runScript({},  {})", scriptFile, request);
        }

        // Runs on the worker thread. The engine-scope bindings are created fresh each call, so one
        // request's variables are not handed to the next even though the engine is cached.
        Callable<String> script = () -> {
            Bindings b = se.createBindings();
            b.put("request", request);
            b.put("logger", LOGGER);
            if (accPluginApi != null) {
                b.put("accPluginApi", accPluginApi);
            }
            // The type comes from the script name (getContent()), so .js scripts get the
            // JavaScriptBindings extras.
            ScriptPlugin.this.addScriptBindings(b, getExtension(getContent()));

            String result = null;

            try {
                // The file is reread on every call, so edits apply without evicting the cached
                // engine.
                String scriptContents = new String(Files.readAllBytes(scriptFile), StandardCharsets.UTF_8);

                SimpleScriptContext scriptContext = prepareScriptContext(scriptFile, b);

                se.eval(scriptContents, scriptContext);

                // The result comes from the bindings rather than eval's return value; if the
                // script never assigns response, null is returned to the caller.
                Object ret = b.get("response");

                if (traceLog) {
                    LOGGER.trace("var = {}", (ret != null) ? ret : "undefined");
                }

                if (ret != null) {

                    // A Rhino wrapper around a Java object is unwrapped so toString gives the Java
                    // object's text, not the wrapper's.
                    if (ret instanceof org.mozilla.javascript.Wrapper) {
                        org.mozilla.javascript.Wrapper wrapper = (org.mozilla.javascript.Wrapper) ret;
                        Object unwrapped = wrapper.unwrap();
                        result = unwrapped.toString();
                    } else {
                        result = ret.toString();
                    }
                }
            } catch (ScriptException | IOException e) {
                // The callable rethrows this as PluginException, the outer ExecutionException
                // handler logs it, and that handler passes it on as the cause of another
                // PluginException.
                String message = String.format("Error - Cannot execute script '%s': %s", getContent(), e);
                if (debugLog) {
                    LOGGER.debug(message, e);
                }

                throw new PluginException(message, e);
            } catch (OutOfMemoryError t) {
                LOGGER.error("Exiting due to out of memory error during execution script plugin {}", scriptFile);
                LOGGER.error("Exception detail", t);
                // Out of memory ends the whole process with status 2 instead of reporting an error
                // to the caller.
                System.exit(2);
            } catch (Throwable t) {
                LOGGER.error("Uncaught exception during script plugin {}", scriptFile);
                LOGGER.error("Exception detail", t);
                throw t;
            }

            return result;
        };

        // A new named executor per call lets a timed-out script be abandoned without blocking
        // later requests.
        ExecutorService runner = Executors.newSingleThreadExecutor(r -> new Thread(r, "ScriptPluginRunner"));

        try {
            Future<String> scriptResponse = runner.submit(script);
            // Blocks for at most getTimeOut() milliseconds; with 5000, a script still running
            // after 5 s raises TimeoutException.
            return scriptResponse.get(getTimeOut(), TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            String msg = String.format("Error - Failure while executing script '%s'", getContent());
            LOGGER.error(msg, e);
            throw new PluginException(msg, e.getCause());
        } catch (InterruptedException | TimeoutException e) {
            LOGGER.error("Script Failure - stack trace", e);
            // No cause is attached here. shutdownNow in finally only interrupts the worker, so a
            // script that ignores interrupts can keep running.
            throw new PluginException(String.format("Error - time out or interrupt while executing script '%s'", getContent()));
        } finally {
            runner.shutdownNow();
            runner = null;
        }
    }

    @NotNull
    private static SimpleScriptContext prepareScriptContext(final Path scriptFile, final Bindings b) {
        SimpleScriptContext scriptContext = new SimpleScriptContext();

        // scripts get no input
        scriptContext.setReader(ClosedReader.INSTANCE);

        // Only the file name is used, so dir/test.js logs under "test.js".
        String loggerName = scriptFile.getFileName().toString();

        Logger scriptLogger = LoggerFactory.getLogger(loggerName);

        scriptContext.setWriter(
            new OutputStreamWriter(new Slf4jInfoOutputStream(scriptLogger), StandardCharsets.UTF_8)
        );

        scriptContext.setErrorWriter(
            new OutputStreamWriter(new Slf4jErrorOutputStream(scriptLogger), StandardCharsets.UTF_8)
        );

        scriptContext.setBindings(b, ScriptContext.ENGINE_SCOPE);
        return scriptContext;
    }

    @Override
    public String invoke(final String request) throws PluginException {

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("invoke({})", request);
        }

        // Both values come from the shell and must be set before the first invoke.
        if ((getDirectory() == null) || (getContent() == null)) {
            throw new PluginException("Error - Plugin Directory or Script File Name is not set");
        }

        final String scriptName = getContent();
        final Path scriptFile = getDirectory().resolve(scriptName);

        // Checked before an engine is chosen, so a missing file never creates a cache entry.
        if (!Files.exists(scriptFile) || !Files.isReadable(scriptFile)) {
            throw new PluginException(String.format("Error - (%s) is not a readable script file", scriptFile));
        }

        String ext = getExtension(scriptName);
        // A name with no extension fails with an unchecked IllegalArgumentException, not
        // PluginException.
        if ((ext == null) || ext.isEmpty()) {
            throw new IllegalArgumentException(String.format("Error - No ScriptEngine registered for files with this extension (%s)", getContent()));
        }

        ScriptEngine se = null;

        try {
            // The loader runs only on a cache miss; "JS" matches too because the comparison
            // ignores case. A null engine makes the loader throw, and the cache wraps that in
            // ExecutionException.
            se = engineCache.get(scriptName, () -> {
                final ScriptEngineManager sem = new ScriptEngineManager();
                final ScriptEngine result;
                // JavaScript always runs on the Rhino engine
                if (ext.equalsIgnoreCase("js")) {
                    result = sem.getEngineByName("rhino");
                } else {
                    result = sem.getEngineByExtension(ext);
                }

                if (result == null) {
                    throw new PluginException("Error - No appropriate script engine found for " + scriptName);
                } else {
                    return result;
                }
            });
        } catch (ExecutionException ex) {
            // Rethrows the loader's cause unwrapped, so the caller sees the PluginException
            // itself; rethrow always throws, and the return exists only for the compiler.
            return ExceptionUtils.rethrow(ex.getCause());
        }

        return runScript(se, scriptFile, request);
    }
}
