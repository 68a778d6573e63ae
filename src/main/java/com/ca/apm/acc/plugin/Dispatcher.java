/*
 * Runs plugin requests asynchronously on a fixed thread pool. callPlugin looks the plugin up in
 * the registry, waiting up to 30 s, and reports lookup failures through the caller's IPostman.
 * Otherwise it queues a PluginTask, which may persist the message through
 * PluginMessageResilienceManager, invokes the plugin, posts the response or error, and then
 * deletes the stored copy. startDispatcher must be called before callPlugin. close stops new
 * calls, shuts the pool down and closes the registry.
 */
package com.ca.apm.acc.plugin;

import com.ca.apm.acc.copyright.Copyright;
import com.ca.apm.acc.plugin.impl.PluginRegistry;
import com.ca.apm.acc.utils.SecureLoggerFactory;
import com.ca.apm.contract.dto.acc.PluginMessageDto;
import com.ca.apm.contract.dto.acc.PluginServiceErrorMessageDto;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

@Copyright("Copyright (c) 2015 CA.  All rights reserved.")
public class Dispatcher {
	
	// Logger -------------
	private static final Logger LOGGER = SecureLoggerFactory.getLogger(Dispatcher.class);
	
	// Static Functions ------------
	private static class PluginTask implements Runnable {
		
		private final IPlugin plugin;
		private final String pluginType;
		private final String request;
		private final IPostman postman;
		private final PluginMessageDto pluginMessageDto;
		
		public PluginTask(final IPlugin plugin, final String pluginType, final String request, final IPostman postman,
				final PluginMessageDto pluginMessageDto) {
			this.plugin = plugin;
			this.pluginType = pluginType;
			this.request = request;
			this.postman = postman;
			this.pluginMessageDto = pluginMessageDto;
		}
		
		@Override
		public void run() {
			try {
				// Set only when a message was stored; a non-null value is what later triggers
				// deletion of the stored copy.
				String agentRootDir = null;
				try {
					LOGGER.debug("Plugin Run({})", this.pluginType);
					LOGGER.trace("Plugin Run({}, {})", this.pluginType, this.request);
					if (this.pluginMessageDto !=null) {
						agentRootDir = PluginMessageResilienceManager.getInstance().storePluginMessage(this.pluginMessageDto);
						LOGGER.debug("Stored Plugin Message for messageId: {}", this.pluginMessageDto.getMessageId());
					}
					final long startTime = System.currentTimeMillis();
					final String response = this.plugin.invoke(this.request);
					final long endTime = System.currentTimeMillis();
					// Elapsed time is the difference of two currentTimeMillis readings, so it is
					// in milliseconds.
					LOGGER.debug("Plugin Run time({}, {} us)", this.pluginType, (endTime - startTime));
					this.postman.sendResponseMessage(this.pluginType, response);
				} catch (final PluginException e) {
					LOGGER.debug("Error in running Plugin", e);
					final PluginServiceErrorMessageDto pse = createPluginError(this.pluginType,
							PluginServiceErrorMessageDto.ErrorKind.PLUGIN_EXECUTION_ERROR, e);
					this.postman.sendErrorMessage(pse);
				}
				// Runs after either a response or an error has been sent, so a stored message is
				// removed once the requester has been answered.
				if (agentRootDir!=null) {
					final boolean deleted = PluginMessageResilienceManager.getInstance().
							deletePluginResponseMessages(agentRootDir, this.pluginMessageDto);
					LOGGER.debug("Deleted Plugin Message status {} for messageId: {}", deleted, this.pluginMessageDto.getMessageId());
				}
			} catch (final OutOfMemoryError t) {
				LOGGER.error("Exiting due to out of memory error during execution of plugin {}", this.pluginType);
				LOGGER.error("Exception detail", t);
				// Terminates the whole JVM with status 2 rather than only this task.
				System.exit(2);
			} catch (final Throwable t) {
				LOGGER.error("Uncaught exception during execution of plugin {}", this.pluginType);
				LOGGER.error("Exception detail", t);
				// Rethrowing lets the pool see the failure; a task started with execute that
				// throws ends its worker thread, and the fixed pool starts a replacement.
				throw t;
			}
		}
	}
	
	/**
	 * Variant used when there is no exception to report, such as a lookup timeout, so no cause
	 * message is set.
	 */
	private static PluginServiceErrorMessageDto createPluginError(final String pluginType, final PluginServiceErrorMessageDto.ErrorKind errorKind, final String errorMessage) {
		final PluginServiceErrorMessageDto.PluginServiceErrorMessageDtoBuilder pse = PluginServiceErrorMessageDto.builder();
		pse.pluginType(pluginType);
		pse.errorKind(errorKind);
		pse.errorMessage(errorMessage);
		return pse.build();
	}
	
	
	/**
	 * Takes the message from the exception and from its direct cause only; the cause message is
	 * null when there is no cause, and deeper causes are not read.
	 */
	private static PluginServiceErrorMessageDto createPluginError(final String pluginType, final PluginServiceErrorMessageDto.ErrorKind errorKind, final Throwable except) {
		final PluginServiceErrorMessageDto.PluginServiceErrorMessageDtoBuilder pse = PluginServiceErrorMessageDto.builder();
		pse.pluginType(pluginType);
		pse.errorKind(errorKind);
		pse.errorMessage(except.getMessage());
		final Throwable cause = except.getCause();
		pse.causeErrorMessage(cause != null ? cause.getMessage() : null);
		return pse.build();
	}
	
	// Constants ---------------
	
	private static final long RUNNER_SHUTDOWN_TIMEOUT = 30 * 1000;
	
	/**
	 * Maximum time, in milliseconds, that callPlugin waits for the registry to produce a plugin; a
	 * null result after this is reported as PLUGIN_NOT_FOUND.
	 */
	private static final long PLUGIN_WAIT_TIMEOUT = 30 * 1000;
	
	// Data Members ------------
	
	private final PluginRegistry registry;
	
	/**
	 * Null until startDispatcher runs; close dereferences it, so close also depends on
	 * startDispatcher having run.
	 */
	private ExecutorService runner;
	
	private final int numberRunnerThreads;
	
	/**
	 * Volatile so that callPlugin on any thread sees the change made by startDispatcher or close
	 * without further locking.
	 */
	private volatile boolean started = false;
	
	// Functions ------------
	
	public Dispatcher(final PluginRegistry registry, final int numberThreads) {
		LOGGER.debug("Dispatcher(<context>, {})", numberThreads);
		
		this.numberRunnerThreads = numberThreads;
		
		this.registry = registry;
	}
	
	public void startDispatcher() {
		LOGGER.debug("startDispatcher()");
		// newFixedThreadPool throws IllegalArgumentException when numberRunnerThreads is zero or
		// negative.
		this.runner = Executors.newFixedThreadPool(this.numberRunnerThreads);
		this.started = true;
	}
	
	public void callPlugin(final String pluginType, final String request, final IPostman postman) {
		callPlugin(pluginType, request, postman, null);
	}
	
	public void callPlugin(final String pluginType, final String request, final IPostman postman, final PluginMessageDto pluginMessageDto) {
		LOGGER.debug("callPlugin({})", pluginType);
		LOGGER.trace("callPlugin({}, {})", pluginType, request);
		// Thrown to the caller rather than reported through the postman, since no plugin work was
		// attempted.
		if (!this.started) {
			LOGGER.debug("Error - Dispatcher is not running");
			throw new IllegalStateException("Error - Dispatcher is not running");
		}
		try {
			IPlugin plugin = null;
			try {
				// Blocks the calling thread, not a pool thread, for up to PLUGIN_WAIT_TIMEOUT.
				plugin = this.registry.getPlugin(pluginType, PLUGIN_WAIT_TIMEOUT);
			} catch (final InterruptedException e) {
				LOGGER.debug("Interrupted while getting plugin", e);
				final PluginServiceErrorMessageDto error =
						createPluginError(pluginType, PluginServiceErrorMessageDto.ErrorKind.PLUGIN_NOT_FOUND, e);
				postman.sendErrorMessage(error);
				Thread.currentThread().interrupt();	// Make sure interrupted state is set upon this thread, in event something else relies upon it upstream.
				return;
			}
			if (plugin == null) {
				final String msg = String.format("Error - Timeout while looking up Plugin (%s)", pluginType);
				LOGGER.debug(msg);
				final PluginServiceErrorMessageDto error =
						createPluginError(pluginType, PluginServiceErrorMessageDto.ErrorKind.PLUGIN_NOT_FOUND, msg);
				postman.sendErrorMessage(error);
				return;
			}
			// The task keeps the postman and the optional message so the reply and the cleanup
			// happen on the pool thread.
			final PluginTask task = new PluginTask(plugin, pluginType, request, postman, pluginMessageDto);
			// After close has shut the pool down, execute rejects the task, and the resulting
			// exception is logged by the catch below.
			this.runner.execute(task);
		} catch (final Throwable t) {
			// ThreadDeath must propagate so the thread can actually stop.
			if (t instanceof ThreadDeath) {
				throw (ThreadDeath) t;
			}
			
			// Pass off anything non exit-worthy.
			LOGGER.error("Dispatcher unexpected exception ({})", t.getMessage(), t);
		}
	}
	
	public void close() {
		LOGGER.debug("close()");
		// Cleared first so any callPlugin arriving during shutdown fails fast instead of
		// submitting to a closing pool.
		this.started = false;
		// Queued and running tasks are allowed to finish; no new ones are accepted.
		this.runner.shutdown();
		this.registry.close();
		try {
			// Waits up to 30 s for tasks to finish; after that, shutdownNow interrupts the workers
			// and drops tasks still queued.
			if (!this.runner.awaitTermination(RUNNER_SHUTDOWN_TIMEOUT, TimeUnit.MILLISECONDS)) {
				this.runner.shutdownNow();
			}
		} catch (final InterruptedException e) {
			if (!this.runner.isTerminated()) {
				this.runner.shutdownNow();
			}
			Thread.currentThread().interrupt();	// Make sure interrupted state is set upon this thread, in event something else relies upon it upstream.
		}
	}
}
