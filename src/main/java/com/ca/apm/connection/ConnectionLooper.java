package com.ca.apm.connection;

/**
 * Keeps a connection to one location on its own thread: it calls {@link #connect()} with the
 * delays of its {@link DelayStrategy} until that answers <code>true</code>, then calls
 * {@link #onConnectionReady()} and waits. {@link #onConnectionInterrupted()} makes the thread
 * {@link #disconnect()} and connect again; {@link #stop()} disconnects and ends the thread.
 *
 * @param <T> the type of the location connected to
 */
public abstract class ConnectionLooper<T> {

    /**
     * Hands out the location for each attempt.
     *
     * @param <T> the type of the location
     */
    public interface LocationProvider<T> {
        T getNextLocation();
    }

    /**
     * There is one location, so every attempt gets the same one.
     */
    protected final LocationProvider<T> locationProvider;

    private final String name;
    private final LogWrapper logger;
    private final T location;
    private final DelayStrategy delayStrategy;
    private final Object lock = new Object();
    private volatile boolean running;
    private volatile boolean connectionAlive;
    /**
     * Guarded by lock.
     */
    private boolean interruptRequested;

    protected ConnectionLooper(final String name, final LogWrapper logger, final T location, final DelayStrategy delayStrategy) {
        this.name = name;
        this.logger = logger;
        this.location = location;
        this.delayStrategy = delayStrategy;
        this.locationProvider = () -> location;
    }

    /**
     * Runs once on the looper thread before the first attempt.
     */
    public abstract void initialize();

    /**
     * @return <code>true</code> when connected; an exception counts as a failed attempt
     */
    public abstract boolean connect();

    /**
     * Called after the connection was interrupted (while {@link #isConnectionAlive()} is already
     * <code>false</code>) and on {@link #stop()} (while it still tells whether the connection is
     * up).
     */
    public abstract void disconnect();

    /**
     * Called on the looper thread after each successful {@link #connect()}; an exception counts
     * as a failed attempt.
     */
    public abstract void onConnectionReady();

    public DelayStrategy getDelayStrategy() {
        return delayStrategy;
    }

    public void start() {
        running = true;
        Thread thread = new Thread(this::loop, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Ends the looper thread and disconnects on the calling thread.
     */
    public void stop() {
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }
        disconnect();
        connectionAlive = false;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isConnectionAlive() {
        return connectionAlive;
    }

    /**
     * Asks the looper thread to disconnect and connect again. Returns at once.
     */
    public void onConnectionInterrupted() {
        synchronized (lock) {
            interruptRequested = true;
            lock.notifyAll();
        }
    }

    private void loop() {
        try {
            initialize();
            while (running) {
                Throwable failure = null;
                try {
                    if (connect()) {
                        if (!running) {
                            break;
                        }
                        synchronized (lock) {
                            interruptRequested = false;
                        }
                        connectionAlive = true;
                        logger.info(name + ": connected to " + location);
                        onConnectionReady();
                        delayStrategy.reset();

                        awaitInterruption();
                        if (!running) {
                            break;
                        }
                        logger.info(name + ": connection to " + location + " interrupted, connecting again");
                        connectionAlive = false;
                        disconnect();
                        continue;
                    }
                } catch (RuntimeException e) {
                    failure = e;
                    if (connectionAlive) {
                        // onConnectionReady failed: undo it before the next attempt
                        connectionAlive = false;
                        disconnect();
                    }
                }

                boolean muted = delayStrategy.exceptionLoggingMuted();
                long delay = delayStrategy.nextDelayMillis(failure);
                String message = name + ": no connection to " + location + ", next attempt in " + delay + " ms";
                if (failure == null) {
                    if (muted) {
                        logger.debug(message);
                    } else {
                        logger.info(message);
                    }
                } else if (muted) {
                    logger.debug(message, failure);
                } else {
                    logger.warn(message, failure);
                }
                pause(delay);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            logger.error(name + ": connection loop failed", e);
        }
        logger.info(name + ": stopped");
    }

    private void awaitInterruption() throws InterruptedException {
        synchronized (lock) {
            while (running && !interruptRequested) {
                lock.wait();
            }
            interruptRequested = false;
        }
    }

    private void pause(final long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (lock) {
            long left = millis;
            while (running && left > 0) {
                lock.wait(left);
                left = end - System.currentTimeMillis();
            }
        }
    }
}
