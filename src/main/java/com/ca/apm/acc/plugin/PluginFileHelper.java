/*
 * Resolves where plugin messages are persisted: the ACC directory under an agent root, and the
 * message and response files inside it. It also supplies one shared Gson that can serialize maps
 * with non-string keys.
 */
package com.ca.apm.acc.plugin;

import com.ca.apm.acc.copyright.Copyright;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.nio.file.Paths;

@Copyright("Copyright (c) 2015 CA.  All rights reserved.")
public class PluginFileHelper {
	
	/**
	 * Holder idiom: the Gson is built on the first getGson call, and class initialization makes
	 * that thread-safe.
	 */
	private static class GsonHolder {
		private static final Gson GSON = new GsonBuilder().enableComplexMapKeySerialization().create();
	}
	
	public File getAgentAccDirectory(final String agentRootDir) {
		return new File(Paths.get(agentRootDir, PluginMessageResilienceManager.AGENT_ACC_DIR).toString());
	}
	
	public File getPluginMessageFile(final File accDir, final String pluginMessageFile) {
		// Uses the absolute path, so a relative directory is resolved against the process working
		// directory.
		return new File(accDir.getAbsolutePath(), pluginMessageFile);
	}
	
	public File getPluginResponseMessageFile(final File accDir, final String pluginResponseMessageFile) {
		return new File(accDir.getAbsolutePath(), pluginResponseMessageFile);
	}
	
	public Gson getGson() {
		return GsonHolder.GSON;
	}
}
