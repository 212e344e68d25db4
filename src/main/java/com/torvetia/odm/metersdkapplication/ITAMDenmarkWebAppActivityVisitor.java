/*
 * Adapts web-app activity lifecycle events. Back closes the task's activities. Resume sends an
 * enter-foreground heartbeat and starts a diagnostic log upload, once each and only for a valid
 * panelist. Stop resets the foreground flag and clears the last heartbeat. Boolean flags kept in
 * ParamStore stop each resume action from repeating until the flag is reset.
 */
package com.torvetia.odm.metersdkapplication;

import android.app.Activity;
import android.os.Bundle;

import app.login.HeartbeatUtil;

import app.nms.PanelistValidationUtil;

import app.util2.AppConfig;
import app.util2.ErrorReporter;
import app.util2.ParamStore;

import app.diagnostics.FieldDiagnosticLog;

public class ITAMDenmarkWebAppActivityVisitor
        extends WebAppActivityVisitor {

  private final String LOG_TAG
          = "NMS:ITAMDenmarkWebAppActivityVisitor";

  private final HeartbeatUtil itamHeartbeatUtil
          = HeartbeatUtil.getInstance();

  private final ParamStore meterSdkParams
          = ParamStore.getInstance();
  private final AppConfig meterSdkNames
          = AppConfig.getInstance();

  @Override
  public boolean onBackPressed(Activity activity) {
    try {
      FieldDiagnosticLog.debug(LOG_TAG, "onBackPressed");
      // finishAffinity closes this activity and those below it in the task that share its
      // affinity. False is returned in every case, including after a caught error.
      activity.finishAffinity();
    } catch (Exception e) {
      FieldDiagnosticLog
              .errorWithCause(LOG_TAG, ErrorReporter.getInstance().TAG_EXCEPTION, e);
    }
    return(false);
  }

  @Override
  protected void onCreate(Activity activity, Bundle savedInstanceState) {
    FieldDiagnosticLog.debug(LOG_TAG, "onCreate");
  }

  @Override
  protected void onResume(Activity activity, String url) {
    super.onResume(activity, url);
    sendHBEnterForegroundFDL(activity);
  }

  // Reset so the next resume sends the enter-foreground heartbeat again.
  @Override
  protected void onStop(Activity activity) {
    super.onStop(activity);
    meterSdkParams.setBooleanValue(activity
            , meterSdkNames.ENTER_FOREGROUND
            , false);
    itamHeartbeatUtil.clearLastHeartbeat(activity);
  }

  /**
   * Sends the enter-foreground heartbeat and starts the FDL upload,
   * each only once and only for a valid panelist.
   */
  private void sendHBEnterForegroundFDL(Activity activity) {
    // Validity is checked once and gates both actions below.
    boolean isPanelistIdValid
            = ! PanelistValidationUtil
            .getInstance().isPanelistInvalid(activity
                    .getApplicationContext(), LOG_TAG);
    // Example: the first resume with a valid panelist finds ENTER_FOREGROUND false, sets it to
    // true and sends the heartbeat; a later resume before onStop finds it true and skips. Because
    // the flag is set first, a send that throws is not tried again before the next stop.
    if(! meterSdkParams.getBooleanOrDefault(activity
            .getApplicationContext(), meterSdkNames.ENTER_FOREGROUND, false)
            && isPanelistIdValid) {
      // 1st time for this. Update the state to prevent from repeating.
      meterSdkParams.setBooleanValue(activity.getApplicationContext()
              , meterSdkNames.ENTER_FOREGROUND, true);
      itamHeartbeatUtil.checkAndSendHeartbeatIfNeeded(activity, HeartbeatUtil.HeartbeatReason.ENTER_FOREGROUND);
    }

    // Unlike ENTER_FOREGROUND, SENDING_FDL is not reset in onStop, so later resumes skip the
    // upload for as long as it stays true.
    if(! meterSdkParams.getBooleanOrDefault(activity
            .getApplicationContext(), meterSdkNames.SENDING_FDL, false)
            && isPanelistIdValid) {
      // 1st time for this. Update the state to prevent from repeating.
      meterSdkParams.setBooleanValue(activity.getApplicationContext()
              , meterSdkNames.SENDING_FDL, true);
      FieldDiagnosticLog.clearLastSendDate(activity);
      FieldDiagnosticLog.addUploadRequest(activity, "start");
    }
  }
}
