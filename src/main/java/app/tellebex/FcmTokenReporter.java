/*
 * Message sender that, once the base class has sent its message, stores the token it was built
 * with under the "fcm_token_report" preference key.
 */
package app.tellebex;

import android.content.Context;
import android.os.Handler;

import app.login.MeterSdkWrapperConstants;
import app.util2.ParamStore;

public class FcmTokenReporter extends MessageSender {
  private final ParamStore prefs;
  private final MeterSdkWrapperConstants constants;
  private final String token;

  public FcmTokenReporter(String token) {
    this.prefs = ParamStore.getInstance();
    this.constants = MeterSdkWrapperConstants.getInstance();
    this.token = token;
  }

  @Override
  public void sendMessage(Context context, Handler handler, String url, CommandType commandType, int codeResult, int code2, Boolean success) {
    super.sendMessage(context, handler, url, commandType, codeResult, code2, success);
    // Saved only after the base send returns; if that call throws, the token is not recorded.
    prefs.setStringValue(context, "fcm_token_report", token);
  }
}
