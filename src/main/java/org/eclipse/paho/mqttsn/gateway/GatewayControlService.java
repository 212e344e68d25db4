/*
 * Runs as an Android foreground service that keeps a persistent notification and exposes a
 * Messenger. The Messenger's handler runs on a background HandlerThread and turns integer command
 * codes from bound clients into calls on the controller returned by GatewayController.getInstance.
 * A start intent with no action or the start action obtains that controller; the stop action stops
 * the service. Every start intent rebuilds the foreground notification from optional title and
 * message extras. The config-read command answers with a broadcast limited to this package,
 * carrying the JSON configuration as a string.
 */
package org.eclipse.paho.mqttsn.gateway;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.torvetia.odm.metersdkapplication.R;

import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.json.JSONObject;

public class GatewayControlService extends Service {
      // Service notification constants
      public static final String SERVICENOTIFICATION = "com.torvetia.mqttsn.svcnotification";
      public static final String SERVICENOTIFICATIONTITLEEXTRA = "com.torvetia.mqttsn.svcnotification.title";
      public static final String SERVICENOTIFICATIONMESSAGEEXTRA = "com.torvetia.mqttsn.svcnotification.message";

      private static final String LOGTAG = "mqttsn.gateway";

      /**
       * Passed to startForeground on every createForeground call, so later calls update the same
       * notification rather than adding another.
       */
      public static final int SERVICENOTIFICATIONID = 1213;
      public static final String SERVICECHANNELID = "com.torvetia.mqttsn.gateway";
      public static final String SERVICECHANNELNAME = "MQTT-SN Gateway Service";
      public static final String SERVICEICONNAME = "ic_stat_gateway";
      public static final String SERVICEICONCATEGORY = "drawable";

      // Notification message types
      public static final String SNCONNECTIONNOTIFICATION = "com.torvetia.mqttsn.snconnection";
      public static final String ACTIVITYNOTIFICATION = "com.torvetia.mqttsn.activity";
      public static final String HEALTHNOTIFICATION = "com.torvetia.mqttsn.health";
      public static final String LOGNOTIFICATION = "com.torvetia.mqttsn.log";
      public static final String BTNOTIFICATION = "com.torvetia.mqttsn.bluetooth";
      public static final String RATENOTIFICATION = "com.torvetia.mqttsn.rate";
      /**
       * Used both as the broadcast action and as the extra key that holds the JSON text in the
       * CMDGETGATEWAYCONFIGSSL reply.
       */
      public static final String CONFIGNOTIFICATION = "com.torvetia.mqttsn.config";
      public static final String MQTTHEARTBEATNOTIFICATION = "com.torvetia.mqttsn.mqttheartbeat";

      // Notification type parameters
      public static final String SNCLIENTIDNOTIFICATIONEXTRA = "com.torvetia.mqttsn.snclientid";
      public static final String ACTIVITYSTATUSNOTIFICATIONEXTRA = "com.torvetia.mqttsn.activitystatus";
      public static final String HEALTHSTATUSNOTIFICATIONEXTRA = "com.torvetia.mqttsn.healthstatus";
      public static final String LOGNOTIFICATIONTIMEEXTRA = "com.torvetia.mqttsn.logtime";
      public static final String LOGNOTIFICATIONLEVELEXTRA = "com.torvetia.mqttsn.loglevel";
      public static final String LOGNOTIFICATIONEVENTEXTRA = "com.torvetia.mqttsn.logevent";
      public static final String LOGNOTIFICATIONMESSAGEEXTRA = "com.torvetia.mqttsn.logmessage";
      public static final String BTNOTIFICATIONDEVICEIDEXTRA = "com.torvetia.mqttsn.bluetooth.deviceid";
      public static final String BTNOTIFICATIONCONNECTEDEXTRA = "com.torvetia.mqttsn.bluetooth.connected";
      public static final String BTNOTIFICATIONMOVEMENTEXTRA = "com.torvetia.mqttsn.bluetooth.movement";
      public static final String RATESTATUSNOTIFICATIONEXTRA = "com.torvetia.mqttsn.ratestatus";

      // User message types
      public static final int LOGEVENTGENERIC = 0;
      public static final int LOGEVENTHEALTH = 1;
      public static final int LOGEVENTACTIVITY = 2;
      public static final int LOGEVENTRATE = 3;

      /**********************************************************************
       * The implementation provides a message dispatcher for messages
       * received via the messaging interface to the gateway service.
       *
       **********************************************************************/
      public static final String STARTGATEWAYACTION = "com.torvetia.mqttsn.startgateway";
      public static final String STOPGATEWAYACTION = "com.torvetia.mqttsn.stopgateway";

      // Client message verbs to gateway service
      public static final int CMDGETGATEWAYCONFIG = 0x1;
      public static final int CMDSETCONFIG = 0x2;
      public static final int CMDSTOPGATEWAY = 0x3;
      public static final int CMDSTARTGATEWAY = 0x4;
      public static final int CMDRESTARTSNCLIENT = 0x5;
      public static final int CMDGETGATEWAYCONFIGSSL = 0x6;
      public static final int CMDSETDEVICE = 0x7;
      
      // The control message handler for inbound messages from the client
      Messenger mMessenger;

      @Override
      public void onCreate() {
            super.onCreate();

            // Build the notification and start the foreground service
            createForeground("", "MQTTSN Gateway Service");

            // Start up the thread running the service. Note that we create a separate
            // thread because the service normally runs in the process's main thread, which we don't want to block.
            HandlerThread thread = new HandlerThread("GatewayControlServiceHandler", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            // getLooper waits until the thread's looper is ready, so start must come first.
            mServiceLooper = thread.getLooper();
            // onBind returns this messenger's binder, so it has to exist before any client binds;
            // Android calls onCreate before onBind.
            if (mMessenger == null) {
                  mMessenger = new Messenger(new ServiceHandler(mServiceLooper));
            }
      }

      @SuppressLint({"LaunchActivityFromNotification", "InlinedApi"})
      private void createForeground(String title, String body) {
            Log.d(LOGTAG, "Start foreground service.");

            // Register the notification channel to be used, then build the notification
            // and turn on foreground service for this service
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel must exist before the builder uses its ID; calling this again on later
            // start commands does not fail.
            String channel = createNotificationChannel(nm);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channel);
            // A tap sends a broadcast limited to this package. FLAG_CANCEL_CURRENT replaces an
            // earlier PendingIntent for request code 0, and FLAG_IMMUTABLE stops other senders
            // from changing the intent.
            Notification notification = notificationBuilder.setOngoing(true)
                    .setContentTitle(title).setContentText(body)
                    .setSmallIcon(R.drawable.ic_stat_gateway)
                    .setCategory("service")
                    .setShowWhen(false)
                    .setContentIntent(PendingIntent.getBroadcast(
                                this, 0,
                                new Intent(SERVICENOTIFICATION).setPackage(getPackageName()),
                                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                             .build();
            // This assignment replaces every flag the builder set with the ongoing flag alone.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            // onCreate calls this once with an empty title, so the service is in the foreground
            // before any start command arrives; each start command then calls it again with new
            // text.
            startForeground(SERVICENOTIFICATIONID, notification);

      }

      private String createNotificationChannel(NotificationManager nm) {
            NotificationChannel chan =
                    new NotificationChannel(SERVICECHANNELID, SERVICECHANNELNAME,
                                            NotificationManager.IMPORTANCE_HIGH);
            chan.setShowBadge(true);
            // The importance given to the constructor is replaced here before registration, so the
            // channel is created with IMPORTANCE_NONE.
            chan.setImportance(NotificationManager.IMPORTANCE_NONE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            nm.createNotificationChannel(chan);
            return SERVICECHANNELID;
        }

      @Override
      public int onStartCommand(Intent intent, int flags, int startId) {
            if (intent == null)   {
                  Log.e(LOGTAG,"Service was started with null intent");
                  // A null intent stops the service with an unchecked exception instead of running
                  // with default text.
                  throw new RuntimeException("Service was started with null intent");
            }

            // Perform the verb\object command
            String action = intent.getAction();
            // A missing action is treated like STARTGATEWAYACTION; any other action only refreshes
            // the notification below.
            if (action == null) {
                  startGateway(intent, flags);
            } else if (action.equals(STARTGATEWAYACTION)) {
                  startGateway(intent, flags);
            } else if (action.equals(STOPGATEWAYACTION)) {
                  // stopSelf does not return early, so the notification is still rebuilt below
                  // before the service is torn down.
                  stopSelf();
            }

            // Turn on foreground service
            String title = intent.getStringExtra(SERVICENOTIFICATIONTITLEEXTRA);
            String msg = intent.getStringExtra(SERVICENOTIFICATIONMESSAGEEXTRA);
            if (title == null) {
                  title = "";
            }
            if (msg == null) {
                  msg = "MQTTSN Gateway Service";
            }
            createForeground(title, msg);

            // Redeliver the last intent if the service is killed
            return START_REDELIVER_INTENT;
      }

      /********************************************************
       * Service start helper
       *******************************************************/
      private void startGateway(Intent intent, int flags) {
            // Initialize the gateway controller singleton
            GatewayController.getInstance(getApplicationContext());
      }

      /********************************************************
       * Binding interface. This implementation provides a
       * message dispatch for the gateway service controller.
       *******************************************************/
      @Override
      public IBinder onBind(Intent intent) {
            // Return a reference to the service side of the client's messenger interface.
            return mMessenger.getBinder();
      }

      @Override
      public void onDestroy() {
            // Null if onCreate never reached the looper; quitSafely lets messages already due be
            // handled before the thread ends.
            if (mServiceLooper != null) {
                  mServiceLooper.quitSafely();
            }
            super.onDestroy();
      }

      /**
       * Command handler thread and handler class
       */
      private Looper mServiceLooper;
      /**
       * Bound to the background looper, so commands run one at a time, in arrival order and off
       * the main thread.
       */
      private final class ServiceHandler extends Handler {
            public ServiceHandler(Looper looper) {
                  super(looper);
            }

            // Message dispatch loop for gateway service messages from client
            @Override
            public void handleMessage(Message msg) {
                  GatewayController gwController = null;

                  switch (msg.what) {
                  case GatewayControlService.CMDSETCONFIG:
                        // Payloads that are not strings are ignored. JSON parse errors and
                        // controller failures are caught and only printed, so the client gets no
                        // error back.
                        if (msg.obj instanceof String) {
                              try {
                                    JSONObject config = new JSONObject((String)msg.obj);
                                    gwController = GatewayController.getInstance(getApplicationContext());
                                    gwController.setConfiguration(getApplicationContext(), config);
                              } catch (Exception e) {
                                    e.printStackTrace();
                              }
                        }
                        break;
                  case GatewayControlService.CMDSETDEVICE:
                	  // Same pattern as CMDSETCONFIG, but the parsed JSON goes to
                	  // setFinderConfiguration.
                	  if (msg.obj instanceof String) {
                          try {
                                JSONObject device = new JSONObject((String)msg.obj);
                                gwController = GatewayController.getInstance(getApplicationContext());
                                gwController.setFinderConfiguration(getApplicationContext(), device);
                          } catch (Exception e) {
                                e.printStackTrace();
                          }
                      }
                  	break;
                  case GatewayControlService.CMDSTOPGATEWAY:
                        // The controller is looked up again on each message rather than kept in a
                        // field.
                        gwController = GatewayController.getInstance(getApplicationContext());
                        gwController.stop();
                        break;
                  case GatewayControlService.CMDSTARTGATEWAY:
                        gwController = GatewayController.getInstance(getApplicationContext());
                        gwController.start();
                        break;
                  case GatewayControlService.CMDRESTARTSNCLIENT:
                        gwController = GatewayController.getInstance(getApplicationContext());
                        gwController.restartSNClient();
                        break;
                  case GatewayControlService.CMDGETGATEWAYCONFIGSSL:
                        // Filled in by readGatewayConfigParams and sent as a broadcast; nothing is
                        // sent to msg.replyTo.
                        JSONObject config = new JSONObject();
                        GWParameters.readGatewayConfigParams(config);

                        Intent configIntent = new Intent(CONFIGNOTIFICATION).setPackage(getPackageName());
                        configIntent.putExtra(CONFIGNOTIFICATION, config.toString());
                        sendBroadcast(configIntent);
                        break;
                  default:
                        // Unknown codes, including CMDGETGATEWAYCONFIG, go to the base Handler,
                        // whose handleMessage does nothing.
                        super.handleMessage(msg);
                  }
            }
      }
}
