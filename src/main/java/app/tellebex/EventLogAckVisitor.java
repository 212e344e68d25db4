/*
 * Extends the event log response visitor so that an ACK_GET_EVENT_LOG message reaches a handler
 * after the base class has handled each ok or error response. The message carries the
 * acknowledgement argument given at construction in arg1. Its object is a flag that is true after
 * an error and false after success. Upload errors are logged with the same argument and the HTTP
 * error mapping.
 */
package app.tellebex;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.core.EventLogResponseVisitor;
import app.core.ResponseBase;
import app.util2.EventLogRequestListener;

/**
 * Event log response visitor that notifies a handler with an ACK_GET_EVENT_LOG message
 * once a response has been handled.
 */
public class EventLogAckVisitor extends EventLogResponseVisitor {
  private final Handler handler;
  private final int ackArg;
  private final String logTag = "NMS:EventLogWithAckResponseVisitor";

  public EventLogAckVisitor(Context context,
                                  EventLogRequestListener requestSender,
                                  int ackArg,
                                  Handler handler) {
    super(context, requestSender);
    this.ackArg = ackArg;
    this.handler = handler;
  }

  private void notifyAck(boolean timerReset) {
    Message m = Message.obtain(handler, MessageType.ACK_GET_EVENT_LOG.getCode());
    m.obj = timerReset;
    m.arg1 = ackArg;
    handler.sendMessage(m);
  }

  @Override
  public void handleErrorResponse(ResponseBase response, int parsing, int errCode, int errorCode, StringBuilder ss) {
    // Base handling runs first, so the acknowledgement is sent only once the response has been
    // processed.
    super.handleErrorResponse(response, parsing, errCode, errorCode, ss);
    notifyAck(true);
  }

  @Override
  public void handleOkResponse(ResponseBase response, int parsing, int errCode, int errorCode, StringBuilder ss) {
    super.handleOkResponse(response, parsing, errCode, errorCode, ss);
    notifyAck(false);
  }

  @Override
  public void logUploadError(String responseString, int errCode) {
    analytics.logResponseError(context, logTag, "EventLoggerUploadFailed", null,
            ackArg, "::uploadComplete", responseString, errCode,
            HttpErrorMapping.getInstance(), null);
  }
}
