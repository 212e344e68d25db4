/*
 * Holds a cancellation flag that cancel sets to true; the class has no method that clears it.
 */
package app.pool;

public class StopSignal {
    private ConnectionTask task;
    private boolean cancelled;

    public StopSignal(){

    }

    public void cancel(){
        this.cancelled = true;
    }
}
