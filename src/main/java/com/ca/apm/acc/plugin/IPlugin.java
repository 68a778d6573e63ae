/*
 * Contract for a plugin: invoke turns a request string into a response string or throws
 * PluginException; setAccPluginApi is optional and does nothing by default.
 */
package com.ca.apm.acc.plugin;

import com.ca.apm.acc.controller.plugin.api.AccPluginApi;
import com.ca.apm.acc.copyright.Copyright;

@Copyright("Copyright (c) 2014 CA.  All rights reserved.")
public interface IPlugin {
	
	public final static String kPluginType = "pluginType";
	
	public String invoke(String request) throws PluginException;

	default void setAccPluginApi(final AccPluginApi accPluginApi) {}
}
