/*
 * Loads the only *.ver file found in the bin directory into the Spring environment as its
 * highest-precedence property source, named "app-versions". This happens when the
 * environment-prepared event fires. Every failure path goes through logOrThrowException and
 * returns without changing the environment. That path throws, and so aborts startup, unless
 * version checking is relaxed.
 */
package com.ca.apm.acc.controller.config;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * This listener loads the values of the *.ver file in bin dir into the Spring environment, as the property source
 * with the highest precedence.
 */
public class ApplicationEnvironmentPreparedListener implements ApplicationListener<ApplicationEnvironmentPreparedEvent> {

    private final Logger log = LoggerFactory.getLogger(ApplicationEnvironmentPreparedListener.class);

    @Override
    public void onApplicationEvent(final ApplicationEnvironmentPreparedEvent event) {
        // Only the presence of the property counts, so even skip.ver.check=false relaxes the
        // check.
        boolean skipVerCheck = event.getEnvironment().getProperty("skip.ver.check") != null;
        String[] profiles = event.getEnvironment().getActiveProfiles();
        // STEP 2, we have environment with all property sources from /config
        MutablePropertySources propSources = event.getEnvironment().getPropertySources();

        // STEP 1, load all properties from /bin/*.ver. There is just one allowed.
        Properties verProps = new Properties();
        Path verFile = null;
        // "bin" is resolved against the working directory; a missing directory lands in the
        // IOException branch.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get("bin"), "*.ver")) {
            for (Path path : stream) {
                // A second match stops the scan; neither file is loaded.
                if (verFile != null) {
                    logOrThrowException(skipVerCheck, profiles, "Multiple .ver files found. Just one is expected.", null);
                    return;
                }
                verFile = path;
            }
        } catch (IOException e) {
            logOrThrowException(skipVerCheck, profiles, "The bin directory not found.", e);
            return;
        }

        if (verFile == null) {
            logOrThrowException(skipVerCheck, profiles, "No .ver file found in bin directory. One is expected.", null);
            return;
        } else {
            try (BufferedInputStream inStream = new BufferedInputStream(Files.newInputStream(verFile))) {
                verProps.load(inStream);
            } catch (IOException e) {
                logOrThrowException(skipVerCheck, profiles, "Failed to load " + verFile, e);
                return;
            }
        }

        // STEP 3, use the properties in spring context.
        PropertiesPropertySource verPropsSource = new PropertiesPropertySource("app-versions", verProps);
        // addFirst lets the version properties override the same keys in every config file.
        propSources.addFirst(verPropsSource);
    }

    private void logOrThrowException(boolean skipVerCheck, String[] profiles, String message, Throwable t) {
        // Any active profile counts as non-production. For example, profiles [grpc] log a warning
        // that ends in ", profiles: [grpc]"; with no profile and no skip.ver.check, the message
        // and cause are thrown instead. The warning never includes message.
        boolean nonProduction = skipVerCheck || profiles.length > 0;
        if (nonProduction) {
            log.warn("Running in non-production environment{}. Make sure, that for testing and development, version " +
                            "information is provided in respective .properties file.",
                    profiles.length > 0 ? ", profiles: " + Arrays.toString(profiles) : "");
        } else {
            throw new RuntimeException(message, t);
        }
    }
}
