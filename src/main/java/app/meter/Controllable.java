package app.meter;

/**
 * The component that hosts the meter engine (the foreground service): the engine asks it to stop
 * and to run timers.
 */
public interface Controllable {

    /**
     * Stops the host and with it the meter.
     */
    void shutdown();

    /**
     * Starts the host's timer id, which fires after delayMs.
     */
    void startTimer(int id, long delayMs);
}
