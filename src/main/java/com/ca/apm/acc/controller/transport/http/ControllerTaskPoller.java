/*
 * Polls the ACC mailbox of one controller UUID on a single named background thread. startPolling
 * submits a TaskPoller, which waits the start delay and then loops. Each pass calls checkMailbox
 * and, when the X-READY-FOR-PICKUP header holds exactly "1", collects POSTED messages and hands
 * them to the mailbox callback. It then sleeps the poll interval, or the server's retry-after when
 * given. Failures add strikes, and once strikes exceed the tolerance the callback is told the
 * connection was interrupted and the loop ends. stop cancels the task and shuts the executor down
 * for good, so this instance cannot poll again afterwards.
 */
package com.ca.apm.acc.controller.transport.http;

import com.ca.apm.contract.api.AccAgentContract;
import com.ca.apm.contract.dto.ResponseEntity;
import com.ca.apm.contract.dto.acc.MailboxMessageDto;
import com.ca.apm.contract.dto.acc.MessageState;

import feign.RetryableException;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControllerTaskPoller {
    private static final Logger LOGGER = LoggerFactory.getLogger(ControllerTaskPoller.class);
    /**
     * Seconds stop waits for the polling thread to finish after interrupting it.
     */
    private static final int DEFAULT_TERMINATION_WAIT_IN_SECONDS = 3;
    private static final int DEFAULT_START_DELAY_IN_SECONDS = 10;
    /**
     * Polling stops only when strikes exceed this value, so four strikes in a row without a reset
     * end it.
     */
    private static final int CONNECTION_DISRUPTION_TOLERANCE = 3;
    /**
     * Only messages in POSTED state are requested when collecting mail.
     */
    static final List<MessageState> DEFAULT_COLLECTION_STATE = Collections.singletonList(MessageState.POSTED);

    private final ExecutorService executorService;
    private final MailboxMessageCallback mailboxMessageCallback;
    private final long sleepTimeInMillis;
    private final AccAgentContract accAgentContract;
    private final UUID uuid;
    private final long startDelayInSeconds;
    /**
     * The last submitted task; it is used to refuse a second concurrent start and to cancel the
     * running loop in stop.
     */
    private Future<?> currentTaskFuture;


    /**
     * Creates a poller that starts after the default delay.
     *
     * @param mailboxMessageCallback   {@link MailboxMessageCallback} used to process messages fetched by this class.
     * @param accAgentContract         feign client for the REST APIs provided by ACC
     * @param uuid                     UUID of this Controller Instance.
     * @param pollTimeInMillis         time in milliseconds to sleep between every polling cycle.
     */
    ControllerTaskPoller(final MailboxMessageCallback mailboxMessageCallback,
                         final AccAgentContract accAgentContract,
                         final UUID uuid,
                         final long pollTimeInMillis) {
        this(mailboxMessageCallback, accAgentContract, uuid, pollTimeInMillis, DEFAULT_START_DELAY_IN_SECONDS);
    }

    /**
     * Creates a poller that starts after the given delay.
     *
     * @param mailboxMessageCallback   {@link MailboxMessageCallback} used to process messages fetched by this class.
     * @param accAgentContract         feign client for the REST APIs provided by ACC
     * @param uuid                     UUID of this Controller Instance.
     * @param pollTimeInMillis         time in milliseconds to sleep between every polling cycle.
     * @param startDelayInSeconds      Delay in seconds before the first poll is done
     */
    ControllerTaskPoller(@NotNull final MailboxMessageCallback mailboxMessageCallback,
                         @NotNull final AccAgentContract accAgentContract,
                         @NotNull final UUID uuid,
                         final long pollTimeInMillis,
                         final long startDelayInSeconds) {
        this.uuid = uuid;
        this.startDelayInSeconds = startDelayInSeconds;
        // The single thread guarantees at most one polling loop runs at a time; naming it after
        // the UUID identifies the controller in thread dumps.
        this.executorService = Executors.newSingleThreadExecutor(r -> {
            Thread ret = Executors.defaultThreadFactory().newThread(r);
            ret.setName(String.format("ControllerTaskPoller %s", uuid));
            return ret;
        });

        this.mailboxMessageCallback = mailboxMessageCallback;
        this.accAgentContract = accAgentContract;
        this.sleepTimeInMillis = pollTimeInMillis;
    }

    void startPolling() {
        // Starting again is allowed once the previous task has finished, as long as stop has not
        // shut the executor down; after that, submit throws RejectedExecutionException.
        if ((currentTaskFuture != null) && (!currentTaskFuture.isDone())) {
            throw new IllegalStateException("A polling task is already in progress");
        }

        //Submit the TaskPoller
        LOGGER.info("Initiating {}", TaskPoller.class.getSimpleName());
        currentTaskFuture = executorService.submit(new ControllerTaskPoller.TaskPoller(accAgentContract, uuid));
    }

    public void stop() {
        // isTerminated becomes true only after the thread has actually ended, so if an earlier
        // stop timed out waiting, a second stop does not throw here.
        if (isTerminated()) {
            throw new IllegalStateException("Task was already stopped");
        }

        LOGGER.info("Stopping {}", ControllerTaskPoller.class.getSimpleName());
        if ((currentTaskFuture != null) && (!currentTaskFuture.isDone())) {
            // cancel(true) interrupts the polling thread, which the loop notices while sleeping
            // and then exits.
            currentTaskFuture.cancel(true);
        }

        // shutdownNow also interrupts running work and blocks any later submission.
        this.executorService.shutdownNow();
        try {
            boolean terminationResult = this.executorService.awaitTermination(DEFAULT_TERMINATION_WAIT_IN_SECONDS, TimeUnit.SECONDS);
            if (terminationResult) {
                LOGGER.info("{} shutdown gracefully", ControllerTaskPoller.class.getSimpleName());
            } else {
                LOGGER.warn("{} failed to shutdown after {} {}", ControllerTaskPoller.class.getSimpleName(), DEFAULT_TERMINATION_WAIT_IN_SECONDS, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            LOGGER.debug("{} was interrupted while awaiting shutdown of {}", Thread.currentThread().getName(), ControllerTaskPoller.class.getSimpleName());
            // The interrupt status is restored so the caller's thread still sees that it was
            // interrupted.
            Thread.currentThread().interrupt();
        }

    }

    boolean isPollingActive() {
        if ((currentTaskFuture != null) && (!currentTaskFuture.isDone())) {
            return true;
        }
        return false;
    }

    boolean isTerminated() {
        return this.executorService.isTerminated();
    }

    private class TaskPoller implements Runnable {
        private final AccAgentContract accAgentContract;
        private final UUID uuid;
        /**
         * Loop flag, read and written only on the polling thread.
         */
        private boolean execute = true;
        /**
         * Counts failed or headerless mailbox checks; it is reset only by a single-valued pickup
         * header.
         */
        private int strikes = 0;

        TaskPoller(final @NotNull AccAgentContract accAgentContract, final @NotNull UUID uuid) {
            super();
            this.accAgentContract = accAgentContract;
            this.uuid = uuid;
        }

        @Override
        public void run() {
            LOGGER.info("Polling for tasks shall begin after {} seconds", startDelayInSeconds);
            try {
                // An interrupt during the start delay ends the task without polling and without
                // telling the callback.
                Thread.sleep(TimeUnit.SECONDS.toMillis(startDelayInSeconds));
            } catch (InterruptedException e) {
                LOGGER.warn("{} was interrupted before beginning operation. Aborting", ControllerTaskPoller.class.getSimpleName(), e);
                Thread.currentThread().interrupt();
                return;
            }
            // toSeconds truncates, so an interval of 1500 ms is logged as 1 second.
            LOGGER.info("Starting polling for tasks every {} seconds", TimeUnit.MILLISECONDS.toSeconds(ControllerTaskPoller.this.sleepTimeInMillis));
            // The polling loop
            while (execute) {
                //strike tolerance
                long retryAfterSleep = 0;
                // Checked before each fetch, so the interruption callback fires once and the loop
                // ends without a final sleep.
                if (strikes > CONNECTION_DISRUPTION_TOLERANCE) {

                    LOGGER.error("Fetching mailbox/status failed {} times. Connection disrupted. Stopping poller", strikes);

                    // connection disrupted
                    ControllerTaskPoller.this.mailboxMessageCallback.onConnectionInterrupted();

                    execute = false;
                } else {
                    // fetch mailbox/status
                    try {
                        ResponseEntity<Void> response = accAgentContract.checkMailbox(uuid);
                        Map<String, List<String>> headers = response.getHeaders();
                        //Ready for pickup
                        if (headers.containsKey("X-READY-FOR-PICKUP")) {
                            // Found the READY FOR PICKUP Header
                            Collection<String> values = headers.get("X-READY-FOR-PICKUP");

                            // Defaults to "0" so a header with zero or several values is treated
                            // as no mail; that case neither adds a strike nor resets them.
                            String collect = "0";
                            if (values.size() == 1) {
                                //Only 1 value is expected

                                collect = values.iterator().next();
                                LOGGER.trace("Received status of mailbox collection {}", collect);

                                if (strikes > 0) {
                                    //reset strikes
                                    strikes = 0;
                                }
                            }
                            // Only the exact value "1" triggers collection; any other value, such
                            // as "2", is ignored.
                            if ("1".equals(collect)) {
                                //There are messages in the mailbox. So, collect it

                                LOGGER.debug("Mail available. Pulling mail");

                                // An exception from collecting or from processMail lands in the
                                // catch below and counts as a strike.
                                Collection<MailboxMessageDto> mail = accAgentContract.collectMailbox(uuid, ControllerTaskPoller.DEFAULT_COLLECTION_STATE);
                                // callback
                                ControllerTaskPoller.this.mailboxMessageCallback.processMail(mail);
                            }
                        } else {
                            // A response without the pickup header counts as a strike, just like a
                            // failed request.
                            strikes++;
                            LOGGER.warn("Response did not contain header {}", "X-READY-FOR-PICKUP");
                        }
                    } catch (Exception e) {
                        if (e instanceof RetryableException) {
                            Date retryAfter = ((RetryableException) e).retryAfter();
                            if (retryAfter != null) {
                                // Example: a retry-after 5 s ahead gives about 5000 ms. A date
                                // already in the past gives a negative value, and the normal
                                // interval is used instead.
                                retryAfterSleep = retryAfter.getTime() - System.currentTimeMillis();
                            }
                        }
                        strikes++;
                        if (retryAfterSleep < 0) {
                            LOGGER.warn("Error fetching mailbox/status. Strike {}", strikes, e);
                        } else {
                            LOGGER.warn("Error fetching mailbox/status with retry-after: {}. Strike {}", retryAfterSleep, strikes, e);
                        }
                    }

                    // sleep
                    try {
                        // The server's wait is used only when positive; an interrupt from stop
                        // ends the loop after restoring the interrupt flag.
                        Thread.sleep(retryAfterSleep > 0 ? retryAfterSleep : ControllerTaskPoller.this.sleepTimeInMillis);
                    } catch (InterruptedException e) {
                        LOGGER.info("{} is interrupted. Stopping", TaskPoller.class.getSimpleName(), e);
                        execute = false;
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }

}
