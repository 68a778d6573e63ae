/*
 * A plugin answer whose version and className fields default to the values in its JSON form.
 * Callers fill the mutable properties map through its getter.
 */
package com.ca.apm.acc.messaging.plugins;

import com.ca.apm.acc.copyright.Copyright;

import java.util.HashMap;
import java.util.Map;

/**
 * A plugin answer made of properties, as JSON:
 * {@code {"version":"1.0","className":"KeyValuePairs","properties":{"key":"value"}}}.
 */
@Copyright("Copyright (c) 2021 Example Corp.  All rights reserved.")
public class KeyValuePairs {

    private String version = "1.0";

    private String className = "KeyValuePairs";

    private Map<String, String> properties = new HashMap<>();

    /**
     * Returns the live map, so callers add entries in place.
     */
    public Map<String, String> getProperties() {
        return properties;
    }
}
