package com.ca.apm.acc.plugin;

import com.ca.apm.acc.copyright.Copyright;

/**
 * A plugin could not be found, set up or run.
 */
@Copyright("Copyright (c) 2021 Example Corp.  All rights reserved.")
public class PluginException extends Exception {

    private static final long serialVersionUID = 1L;

    public PluginException(final String message) {
        super(message);
    }

    public PluginException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
