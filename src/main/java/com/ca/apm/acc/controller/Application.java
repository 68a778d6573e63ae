/*
 * Configures the controller's Spring beans and drives its start and stop. The beans cover the
 * controller, a plugin updater backed by a plugin cache, the plugin manager and plugin API, the
 * agent watcher, a task executor and a task scheduler. start() first copies trust store settings
 * from the first file config location into system properties. It then runs a SpringApplication
 * that has no shutdown hook, the stock logging listener swapped for a custom one, and a
 * version-file listener. The resulting context is kept in a field so that stop(), which needs a
 * successful start first, can stop and exit it.
 */
package com.ca.apm.acc.controller;

import com.ca.apm.acc.controller.config.ApplicationEnvironmentPreparedListener;
import com.ca.apm.acc.controller.config.CustomLoggingApplicationListener;
import com.ca.apm.acc.controller.core.AccPluginApiImpl;
import com.ca.apm.acc.controller.core.AgentWatcher;
import com.ca.apm.acc.controller.core.ControllerBean;
import com.ca.apm.acc.controller.core.PluginUpdater;
import com.ca.apm.acc.controller.core.PluginUpdaterImpl;
import com.ca.apm.acc.controller.plugin.api.AccPluginApi;
import com.ca.apm.acc.controller.transport.grpc.AutoAttachControllerServiceImpl;
import com.ca.apm.acc.copyright.Copyright;
import com.ca.apm.acc.plugin.PluginManager;
import com.ca.apm.acc.plugins.PluginCache;
import com.ca.apm.acc.utils.SecureLoggerFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/*
 * Spring Boot Application class
 */
@Configuration(proxyBeanMethods = false)
@ComponentScan
@PropertySource(
    "classpath:config/application.properties"
)
@EnableConfigurationProperties
@EnableScheduling
@Copyright("Copyright (c) 2021 Example Corp.  All rights reserved.")
public class Application
{
    private static final Logger LOGGER = SecureLoggerFactory.getLogger(Application.class);

    /**
     * JSSE reads these system property keys when it builds the default SSL context, so they must
     * be set before any TLS connection is made.
     */
    public static final String JAVAX_NET_SSL_TRUST_STORE = "javax.net.ssl.trustStore";
    public static final String JAVAX_NET_SSL_TRUST_STORE_PASSWORD = "javax.net.ssl.trustStorePassword";

    /** the spring configuration location argument prefix */
    public static final String SPRING_CONFIG_LOCATION_ARG_PREFIX = "--spring.config.location=";

    /** the default spring configuration location (if not overridden on command line) */
    public static final String DEFAULT_SPRING_CONFIG_LOCATION = "file:config/apmccctrl.properties";

    /**
     * Defaults to 25 when the property is absent; taskExecutor() uses it as the core pool size.
     */
    @Value("${com.ca.apm.acc.threadpool:25}")
    private Integer threadPoolSize;

    /**
     * Set only when app.run succeeds; it stays null after a failed start, and stop() depends on
     * that.
     */
    private ApplicationContext context;

    @Bean ControllerBean controller() 
    {
        return new ControllerBean();
    }

    @Bean PluginUpdater getPluginUpdater(@Value("${com.ca.apm.acc.plugin.directory:plugin}") final String pluginBaseDir,
                                         @Value("${com.ca.apm.acc.plugin.configFile:config.properties}") final String pluginFile,
                                         @Value("${com.ca.apm.acc.controller.autoupdate:true}") final Boolean autoupdateOn,
                                         @Value("${com.ca.apm.acc.pluginRuntimeVersion:0.0}") final Float pluginRuntimeVersion) 
    {
        // With the defaults the cache file is plugin/config.properties, resolved against the
        // working directory.
        PluginCache pluginCache = new PluginCache(Paths.get(pluginBaseDir, pluginFile));
        return new PluginUpdaterImpl(autoupdateOn, pluginRuntimeVersion, pluginCache);
    }

    @Bean PluginManager pluginManager(final AccPluginApi accPluginApi) 
    {
        return new PluginManager(accPluginApi);
    }

    @Bean
    public AgentWatcher agentWatcher(final TaskScheduler taskScheduler) 
    {
        // Runs its work on the taskScheduler bean defined below.
        return new AgentWatcher(taskScheduler);
    }

    @Bean public TaskExecutor taskExecutor() 
    {
        ThreadPoolTaskExecutor te = new ThreadPoolTaskExecutor();
        // Spring's default queue capacity is unbounded, so tasks queue up once the core threads
        // are busy and the pool does not grow past this size.
        te.setCorePoolSize(threadPoolSize);
        return te;
    }

    @Bean
    public TaskScheduler taskScheduler()
    {
        // Left at Spring's default pool size of one thread, so scheduled tasks such as the agent
        // watcher's run one after another.
        return new ThreadPoolTaskScheduler();
    }

    @Bean
    public AccPluginApi accPluginApi(@Autowired(required = false) final AutoAttachControllerServiceImpl autoAttachControllerService) 
    {
        // The service is optional; when no such bean exists, AccPluginApiImpl receives null.
        return new AccPluginApiImpl(autoAttachControllerService);
    }

    public static void main(final String[] args) 
    {
        // The instance is created outside Spring; only the context built in start() holds the
        // beans.
        new Application().start(args);
    }

    @Bean
    public static PropertySourcesPlaceholderConfigurer placeHolderConfigurer() 
    {
        return new PropertySourcesPlaceholderConfigurer();
    }

    private static Set<ApplicationListener<?>> getCustomizedListeners(final Set<ApplicationListener<?>> defaultListeners) 
    {
        // Works on a copy so the set returned by SpringApplication is not changed.
        Set<ApplicationListener<?>> listeners = new HashSet<>(defaultListeners);
        for(ApplicationListener<?> listener : listeners) 
        {
            // Matches the exact class name, so a subclass, including
            // CustomLoggingApplicationListener, is never replaced.
            if ("org.springframework.boot.context.logging.LoggingApplicationListener".equals(listener.getClass().getCanonicalName())) 
            {
                listeners.remove(listener);
                listeners.add(new CustomLoggingApplicationListener());
                // The set was just changed inside the for-each, so going on would make the
                // iterator throw ConcurrentModificationException; the break also limits the swap
                // to the first match.
                break;
            }
        }

        return listeners;
    }

    /**
     * Starts the Spring application.
     *
     * @return the error code, 0 on success
     */
    public Integer start(final String[] args) 
    {
        int errorCode = 0;

        // Runs before app.run so the trust store properties exist before startup can open any TLS
        // connection. An IOException raised here escapes start(), because this call is outside the
        // try below.
        loadTrustStores(args);

        SpringApplication app = new SpringApplication(Application.class);
        // The JVM will not close the context on exit; closing is left to stop().
        app.setRegisterShutdownHook(false);
        app.setListeners(getCustomizedListeners(app.getListeners()));
        app.addListeners(new ApplicationEnvironmentPreparedListener());
        // Default properties have the lowest precedence, so a --spring.config.location argument
        // overrides this, which matches the fallback in loadTrustStores.
        app.setDefaultProperties(Collections.singletonMap("spring.config.location", DEFAULT_SPRING_CONFIG_LOCATION));

        try 
        {
            context = app.run(args);
        } 
        catch (Exception e) 
        {
            LOGGER.error("Failed to start Controller Application", e);
            // Any startup failure is reduced to error code 1, and context stays null.
            errorCode = 1;
        }

        return errorCode;
    }

    /**
     * Reads the trust store settings from the first file based spring configuration location and sets them as
     * system properties, unless a trust store is already set, so that the SSL socket factories can use them.
     *
     * @param args the command line arguments.
     */
    private void loadTrustStores(final String[] args)
    {
        // Only the first --spring.config.location= argument counts; for example,
        // "--spring.config.location=classpath:a.properties,file:conf/b.properties" yields both
        // locations.
        String configLocation = DEFAULT_SPRING_CONFIG_LOCATION;

        // search arguments for a spring config location
        for (String arg : args)
        {
            if (arg.startsWith(SPRING_CONFIG_LOCATION_ARG_PREFIX))
            {
                configLocation = arg.substring(SPRING_CONFIG_LOCATION_ARG_PREFIX.length());
                break;
            }
        }

        Properties config = new Properties();
        String[] configLocations = configLocation.split(",");
        for (String configLoc : configLocations)
        {
            // Entries that are not file: URLs, such as classpath: ones, are skipped; if there is
            // no file: entry, config stays empty and no property is set.
            if (configLoc.startsWith("file:"))
            {
                try (InputStream inStream = new URL(configLoc).openStream())
                {
                    config.load(inStream);
                }
                catch (FileNotFoundException fnfe)
                {
                    // A missing file skips trust store setup entirely, and the whole location list
                    // is logged.
                    LOGGER.warn("Could not load configuration file for trust store setup: {}", configLocation);
                    return;
                }
                catch (IOException ioe)
                {
                    // Other read errors are not recoverable here and abort startup.
                    throw new RuntimeException(ioe);
                }
                // Only the first file: location is read, even when later ones exist.
                break;
            }
        }

        String trustStore = config.getProperty("configurationServer.trustStore");
        String trustStorePassword = config.getProperty("configurationServer.trustStorePassword");
        // A trust store already given, for example with -D on the command line, always wins, and
        // its password is then left alone too.
        if (trustStore != null && System.getProperty(JAVAX_NET_SSL_TRUST_STORE) == null)
        {
            System.setProperty(JAVAX_NET_SSL_TRUST_STORE, trustStore);
            if (trustStorePassword != null)
            {
                System.setProperty(JAVAX_NET_SSL_TRUST_STORE_PASSWORD, trustStorePassword);
            }
        }
    }

    /**
     * Stops the process
     *
     * @return the int
     */
    public int stop() 
    {
        // A failed start leaves no context to stop; its error code was 1.
        if (context == null)
        {
            return 1;
        }
        // Stopping first publishes the ContextStoppedEvent that stops the controller's tenants.
        ((ConfigurableApplicationContext) context).stop();
        // Runs any exit code generators, closes the context, and returns their exit code, which is
        // 0 when none are registered.
        return SpringApplication.exit(context);
    }

}
