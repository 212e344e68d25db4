/*
 * Singleton message sender that posts the EULA acknowledgement status report to the given handler.
 * It packs the two result codes into the message arguments and the success flag into the message
 * object.
 */
package app.tellebex;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.login.EmailError;

public class AckEulaStatusReporter extends MessageSender {
  private static final AckEulaStatusReporter instance = new AckEulaStatusReporter();

  public static AckEulaStatusReporter getInstance() {
    return instance;
  }

  @Override
  public void sendMessage(Context context, Handler handler, String url, CommandType commandType, int codeResult, int code2, Boolean success) {
    Message m = Message.obtain(handler, EmailError.ACK_EULA_STATUS_REPORT.getCode(), codeResult, code2, success);
    handler.sendMessage(m);
  }
}
