/*
 * Factory that gives the event log machinery visitors which send acknowledgements. It keeps the
 * acknowledgement argument and handler, and passes them together with each call's context and
 * request listener into a new EventLogAckVisitor.
 */
package app.tellebex;

import android.content.Context;
import android.os.Handler;

import app.core.EventLogResponseVisitor;
import app.core.EventLogVisitorFactory;
import app.util2.EventLogRequestListener;

public class EventLogAckVisitorFactory extends EventLogVisitorFactory {
  private final Handler handler;
  private final int ackArg;

  public EventLogAckVisitorFactory(int ackArg, Handler handler) {
    super();
    this.ackArg = ackArg;
    this.handler = handler;
  }

  @Override
  public EventLogResponseVisitor createVisitor(Context context,
                                               EventLogRequestListener requestRetry) {
    return new EventLogAckVisitor(context, requestRetry, ackArg, handler);
  }
}
