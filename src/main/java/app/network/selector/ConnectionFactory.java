/*
 * Declares how TCP and UDP sessions are opened, each returning an ErrorReporter.
 */
package app.network.selector;

public abstract class ConnectionFactory {
   public abstract ErrorReporter openTcpSession(Session session);

   public abstract ErrorReporter openUdpSession(Session session);
}
