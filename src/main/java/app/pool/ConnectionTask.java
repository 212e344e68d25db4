/*
 * Abstract unit of work with no state; subclasses supply execute.
 */
package app.pool;

public abstract class ConnectionTask {
    public ConnectionTask(){

    }

    public abstract void execute();
}
