package com.ca.apm.acc.plugins;

import com.ca.apm.acc.copyright.Copyright;

/**
 * The plugin configuration holds no plugin of the requested type.
 */
@Copyright("Copyright (c) 2021 Example Corp.  All rights reserved.")
public class NoSuchPluginException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSuchPluginException(final String message) {
        super(message);
    }
}
