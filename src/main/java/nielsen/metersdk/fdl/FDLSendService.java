/*
 * Gathers the app's diagnostics into an encrypted zip and then either saves a copy in the app's
 * files directory or uploads it by HTTP POST, all inside a started Android service. onStartCommand
 * checks the panelist and mobile ids and, for some markets, EULA consent. It then records the
 * intent's action and "reason" extra in fields and starts the single worker thread. The sendTask
 * runnable on that thread builds the temporary zip and reads it back through one reader. It picks
 * the store branch, the .txt branch or the upload from the storeAction and otherStore flags. Store
 * results reach the main thread as StatusHandler messages 1 and 2, which show a toast and stop the
 * service.
 */
package nielsen.metersdk.fdl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import app.util2.AppConfig;
import app.util2.AppConfig2;
import app.util2.CrashlyticsUtil;
import app.util2.EncryptUtils;
import app.util2.EulaConsentChecker;
import app.util2.FileUtility;
import app.util2.LocaleUtils;
import vpn.service.NamedThreadFactory;
import app.util2.NetworkUtil;
import app.util2.ParamStore;
import app.util2.PrefsHelper;
import app.util2.Separators;
import app.util2.TokenUtil;

import app.diagnostics.DatabaseWriter;
import app.diagnostics.FieldDiagnosticLog;
import app.diagnostics.LogcatWriter;
import app.diagnostics.SharedPrefsWriter;

import app.core.AppConstants;

import app.links.LinkUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.ZipOutputStream;

public class FDLSendService extends Service {
    /**
     * Combined with storeAction in onStartCommand: when an ACTION_STORE intent arrives and this is
     * true, otherStore is set as well.
     */
    private boolean storeAllowed = false;
    private final Separators deviceInfo = Separators.getInstance();
    private final AppConfig2 configStore = AppConfig2.getInstance();
    private final CrashlyticsUtil logger = CrashlyticsUtil.getInstance();
    private final TokenUtil requestSigner = TokenUtil.getInstance();
    private final ParamStore prefs = ParamStore.getInstance();
    private final AppConfig prefsKeys = AppConfig.getInstance();
    /**
     * Error code passed to reportServerError when the server answers with a status other than 200;
     * ioExceptionCode is used instead when the request throws an IOException.
     */
    private final String serverUnreachableCode = "FDLUploadServerUnreachable";
    /**
     * Domain prefix for the non-200 report, with the reason appended, e.g. reason "manual" gives
     * "FDLCommandErrorDomain with FDL_manual"; the "::" form goes with the IOException report.
     */
    private final String commandErrorDomain = "FDLCommandErrorDomain with FDL_";
    private final String ioExceptionCode = "FDLUploadServerIOException";
    private final String commandErrorDomainPrefixed = "::FDLCommandErrorDomain with FDL_";
    private final String uploadLimitMessage = "isAbleToUpload - Unable to upload more than: ";
    /**
     * Bytes written into the .txt file that the otherStore branch of sendTask creates.
     */
    private final byte[] payload = "file data would go here".getBytes();
    private Handler messageHandler;
    /**
     * True from an accepted onStartCommand until stopWithReason; while true, another start request
     * makes the service stop instead of starting a second send.
     */
    private boolean sending = false;
    /**
     * Set when the intent action is ACTION_STORE; makes sendTask save the zip read back from the
     * temporary file into the files directory.
     */
    private boolean storeAction = false;
    /**
     * Set for ACTION_STORE_OTHER, or for ACTION_STORE when storeAllowed; routes sendTask to the
     * .txt branch and suppresses the store branch's own toast message.
     */
    private boolean otherStore = false;
    private Service context = this;
    /**
     * Taken from the intent's "reason" extra, or "unknown"; it becomes part of file names and
     * error domains, and the value "diagnostic" (any case) changes what happens after an upload
     * succeeds or fails.
     */
    private String reason = "";
    /**
     * Chunk size in bytes for both copy loops, the local store and the upload.
     */
    private final int bufferSize = 4096;

    /**
     * Called only after a successful upload whose reason is "diagnostic": turns the
     * diagnostic_mode preference off and hands the stored max_debug_log_size (40 when absent) with
     * false to FieldDiagnosticLog.
     */
    private void disableDiagnosticMode() {
        Log.d("NMS:FDLSendService", "Disable Diagnostic Mode!");
        prefs.setBooleanValue(this, "diagnostic_mode", false);
        int intValue;
        intValue = prefs.getIntOrDefault(this, "max_debug_log_size", 40);
        FieldDiagnosticLog.updateParameters(intValue, false);
    }

    /**
     * Formats the current time in the device's default time zone as eight digits, year then month
     * then day; Locale.US keeps the digits ASCII whatever the device locale.
     */
    private static String getTodayDate() {
        Calendar c = Calendar.getInstance();
        Date todaysDate = c.getTime();
        SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return df1.format(todaysDate.getTime());
    }

    /**
     * Keeps a per-day counter of upload attempts keyed by getTodayDate. The first call on a new
     * day stores the date and resets the count to 1; later calls that day add one, so the sequence
     * runs 1, 2, 3.
     */
    private void updateSendCount() {
        String lastDate = prefs.getString(this, "fdl_last_send_date");

        String today = getTodayDate();
        // A null stored date counts as a new day, so the very first send starts the counter at 1.
        if (lastDate == null || !lastDate.equals(today)) {
            prefs.setStringValue(context, "fdl_last_send_date", today);
            prefs.setIntInRange(context, "fdl_today_send_count", 1,
                    Integer.MIN_VALUE, Integer.MAX_VALUE);
        } else {
            int sendCount = this.prefs.getInt(this.context, "fdl_today_send_count");
            // A same-day value below 1 is treated as 1, so the count stored after this call is at
            // least 2, e.g. a stored 0 becomes 2.
            if (sendCount < 1) {
                sendCount = 1;
            }
            this.prefs.setIntInRange(this.context, "fdl_today_send_count",
                    sendCount + 1, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }
    }

    /**
     * Ends a run: logs aReason, clears sending so a later start request is accepted, and calls
     * stopSelf. It does not touch the sending_fdl preference; callers reset that themselves where
     * needed.
     */
    private void stopWithReason(String aReason) {
        Log.d("NMS:FDLSendService", "Stopping FDLSendService" + " - reason: " + aReason);
        sending = false;
        stopSelf();
    }

    /**
     * Returning null means the service cannot be bound; it is driven only through start intents.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override  // android.app.Service
    public void onCreate() {
        super.onCreate();
        Log.d("NMS:FDLSendService", "onCreate");
        // Created here because onCreate runs on the main thread, so the handler's implicit Looper
        // is the main one and its toasts run on the UI thread.
        messageHandler = new StatusHandler(this);
        logger.registerTokenListener(this);
    }

    @Override  // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Consent is assumed unless LocaleUtils marks the stored market as one needing an EULA
        // check, in which case EulaConsentChecker decides.
        boolean agreedToEula = true;
        String country = PrefsHelper.getString2(this, "user_selected_market", "");
        String panelistId = this.prefs.getStringOrDefault(this, "panelist_id", "");
        String mobileId = this.prefs.getStringOrDefault(this, "mobile_id", "");

        if (LocaleUtils.getInstance().isEmmCountry(country)) {
            agreedToEula = EulaConsentChecker.getInstance().isEulaSatisfied(this);
        }
        // A request while a send is in progress stops the service rather than starting a second
        // send; both refusal branches also reset the sending_fdl preference to false.
        if (this.sending) {
            this.prefs.setBooleanValue(getApplicationContext(), "sending_fdl", false);
            stopWithReason("onStartCommand: ");
            return START_NOT_STICKY;
        } else if (panelistId.equals("")
                || mobileId.equals("")
                || !agreedToEula) {
            this.prefs.setBooleanValue(getApplicationContext(), "sending_fdl", false);
            stopWithReason("onStartCommand: ");
            return START_NOT_STICKY;
        } else {
            this.sending = true;
            // A null intent leaves storeAction and otherStore at their previous values and sets
            // reason to "unknown".
            if (intent != null) {

                this.storeAction = "com.torvetia.metersdk.fdl.ACTION_STORE".equals(intent.getAction());
                this.otherStore = "com.torvetia.metersdk.fdl.ACTION_STORE_OTHER".equals(intent.getAction());
                // Example: ACTION_STORE with storeAllowed true gives storeAction and otherStore
                // both true, so sendTask first saves the zip and then also takes the .txt branch.
                this.otherStore = this.otherStore || this.storeAction && this.storeAllowed;
            }

            Log.d("NMS:FDLSendService", "onStartCommand: " + this.storeAction);
            if (intent != null) {

                String aReason = intent.getStringExtra("reason");
                if (aReason != null) {
                    this.reason = aReason;
                } else {
                    this.reason = "unknown";
                }
            } else {
                this.reason = "unknown";
            }
            // A Thread can be started only once, so this check keeps a repeat start from throwing
            // IllegalThreadStateException; each service instance runs sendTask at most one time.
            if (this.sendThread.getState() == Thread.State.NEW) {
                this.sendThread.start();
            }
            return START_NOT_STICKY;
        }
    }

    /**
     * Carries store results from the worker thread to the main thread. It holds the service
     * through a WeakReference, so a queued message does not keep a destroyed service reachable;
     * once the service is collected, messages are dropped.
     */
    private static class StatusHandler extends Handler {
        WeakReference serviceRef;

        StatusHandler(FDLSendService service) {
            this.serviceRef = new WeakReference(service);
        }

        public void handleMessage(Message msg) {
            try {
                FDLSendService service = (FDLSendService) this.serviceRef.get();
                if (service != null) {
                    // What 1 means success and 2 failure; both show a long toast at the bottom
                    // centre and stop the service, and any other value is ignored.
                    switch (msg.what) {
                        case 1:
                            Toast toast = Toast.makeText(service, "FDL Stored! Thanks.", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                            toast.show();
                            service.stopWithReason("FDL Stored! Thanks.");
                            return;
                        case 2:
                            Toast toast2 = Toast.makeText(service, "Error. Check the SD card!", Toast.LENGTH_LONG);
                            toast2.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                            toast2.show();
                            service.stopWithReason("Error. Check the SD card!");
                            return;
                    }
                }
            } catch (Exception e) {
                // Exceptions from the toast or the stop are logged here rather than thrown out of
                // the main-thread looper.
                CrashlyticsUtil logger = CrashlyticsUtil.getInstance();
                logger.logError("NMS:FDLSendService", "Exception", e);
            }
        }
    }

    /**
     * Runs on sendThread, keeping disk and network work off the main thread. The zip is written,
     * finished and flushed, then reopened for reading through one reader that the store branch,
     * the .txt branch or the upload consumes.
     */
    private final Runnable sendTask = new Runnable() {
        private final NetworkUtil networkUtil = NetworkUtil.getInstance();

        @Override  // java.lang.Runnable
        public void run() {
            try {
                String deviceID = FileUtility.getDeviceAndroidId(FDLSendService.this.context);
                // Name has the form androidId_timestamp_FDL_reason.zip; it names the stored copy
                // and is sent as the filename request header, while the temporary file on disk is
                // always FDLTemp.zip.
                String filename = deviceID + "_" + FieldDiagnosticLog.fileTimestamp()
                        + "_FDL_" + FDLSendService.this.reason + ".zip";

                // Delete previous temporary FDL file if it still exists.
                File file = new File(context.getFilesDir(), "FDLTemp.zip");
                file.delete();
                // Files directory path, used as the parent for the stored .zip and .txt copies.
                String strLogText = getApplicationContext().getFilesDir().toString();
                ZipOutputStream out2 = null;
                InputStream reader;
                try {
                    // Chain writes zip entries through a byte counter, then the encrypting stream,
                    // then a buffer into FDLTemp.zip; closing out2 closes every layer because
                    // CountingOutputStream forwards close.
                    out2 = new ZipOutputStream(new CountingOutputStream(EncryptUtils.openEncryptStream(context,
                            new BufferedOutputStream(Files.newOutputStream(file.toPath())))));
                    // Sections are added in this order: shared preferences, database, the field
                    // diagnostic log, then logcat.
                    SharedPrefsWriter.getInstance().writeSharedPrefs(context, out2);
                    DatabaseWriter.getInstance().writeDatabase(context, out2);
                    FieldDiagnosticLog.addToZip(context, out2);
                    LogcatWriter.writeLogcat(out2);
                    // finish writes the zip's closing directory and flush pushes buffered bytes
                    // down the chain before the same file is opened for reading.
                    out2.finish();
                    out2.flush();

                    // Reader goes through openDecryptStream, the counterpart of the stream used
                    // for writing, so everything below reads through it.
                    reader = EncryptUtils.openDecryptStream(context,
                            Files.newInputStream(file.toPath()));
                } catch (Exception zex) {
                    FDLSendService.this.logger.logError("NMS:FDLSendService::Runnable",
                            "Unable to create temporary FDL file", zex);
                    // On any failure while building the zip the partial file is removed and the
                    // run ends before anything is stored or sent.
                    file.delete();
                    // Stop this service.
                    FDLSendService.this.stopWithReason("Unable to create temporary FDL file");
                    return;
                } finally {
                    if (out2 != null) {
                        try {
                            out2.close();
                        } catch (IOException e) {
                            FDLSendService.this.logger.logError("NMS:FDLSendService::Runnable",
                                    "Error while closing stream", e);
                        } catch (Exception e2) {
                            FDLSendService.this.logger.logError("NMS:FDLSendService::Runnable",
                                    "Unknown exception while close the stream", e2);
                        }
                    }
                }

                // Store a copy of the FDL in the app's files directory.
                FileOutputStream output = null;
                // Store branch. When otherStore is false it ends the run after posting message 1
                // or 2; when true it falls through to the .txt branch.
                if (FDLSendService.this.storeAction) {
                    try {
                        byte[] data = new byte[bufferSize];
                        output = new FileOutputStream(new File(strLogText, filename));
                        // Copies in bufferSize chunks until read returns -1, so the file is never
                        // loaded whole.
                        for (int count = reader.read(data); count != -1; count = reader.read(data)) {
                            output.write(data, 0, count);
                        }
                        if (!FDLSendService.this.otherStore) {
                            FDLSendService.this.messageHandler.sendEmptyMessage(1);
                        }
                    } catch (Exception e) {
                        FDLSendService.this.logger.logError("NMS:FDLSendService::Runnable",
                                "Unable to write FDL to SD card or internal storage", e);
                        if (!FDLSendService.this.otherStore) {
                            FDLSendService.this.messageHandler.sendEmptyMessage(2);
                        }
                    } finally {
                        // The temporary file is deleted and the reader closed whatever the copy's
                        // outcome.
                        file.delete();
                        try {
                            if (reader != null) {
                                reader.close();
                            }
                            if (output != null) {
                                output.close();
                            }
                        } catch (IOException e) {
                            FDLSendService.this.logger.logError("NMS:FDLSendService::Runnable",
                                    "Error while closing stream", e);
                        } catch (Exception e2) {
                            FDLSendService.this.logger.logError("NMS:FDLSendService::Runnable",
                                    "Unknown exception while close the stream", e2);
                        }
                    }
                    if (!FDLSendService.this.otherStore) {
                        return;
                    }
                }

                // Upload URL comes from the server_post_debug_log_links link via LinkUtils and is
                // logged with the file name before either remaining branch runs.
                String link = LinkUtils.getInstance().getLink(FDLSendService.this.context,
                        "server_post_debug_log_links", true);
                FieldDiagnosticLog.logMessage("NMS:FDLSendService::Runnable",
                        "Sending FDL file " + filename + " to " + link);
                // The upload below runs only when storeAction and otherStore are both false, since
                // the store branch and this branch each return.
                if (FDLSendService.this.otherStore) {
                    try {
                        String textName = FileUtility.getDeviceAndroidId(FDLSendService.this.context) + "_"
                                + FieldDiagnosticLog.fileTimestamp() + "_FDL_" + FDLSendService.this.reason
                                + ".txt";
                        // Same base name as the zip, with a .txt extension, in the files
                        // directory.
                        output = new FileOutputStream(new File(strLogText, textName));
                        output.write(FDLSendService.this.payload);
                        output.flush();
                        output.close();
                        FDLSendService.this.messageHandler.sendEmptyMessage(1);
                        return;
                    } catch (Exception e) {
                        FDLSendService.this.logger.logError("NMS:FDLSendService::Runnable",
                                "Unable to write FDL to SD card or internal storage", e);
                        FDLSendService.this.messageHandler.sendEmptyMessage(2);
                        return;
                    } finally {
                        file.delete();
                        try {
                            if (reader != null) {
                                reader.close();
                            }
                            if (output != null) {
                                output.close();
                            }
                        } catch (IOException e) {
                            FDLSendService.this.logger.logError("NMS:FDLSendService::Runnable",
                                    "Error while closing stream", e);
                        } catch (Exception e2) {
                            FDLSendService.this.logger.logError("NMS:FDLSendService::Runnable",
                                    "Unknown exception while close the stream", e2);
                        }
                    }
                }

                // Preference is cleared before the request starts, and the day's count is
                // incremented whether or not the upload succeeds.
                FDLSendService.this.prefs.setBooleanValue(getApplicationContext(), "sending_fdl", false);
                byte[] buffer = new byte[bufferSize];
                FDLSendService.this.updateSendCount();
                OutputStream uploadStream = null;
                // Stays -1 when the request fails before a status is read, and that -1 goes into
                // the IOException report.
                int responseCode = -1;
                try {
                    URL url = new URL(link);
                    String token = FDLSendService.this.requestSigner.getToken(FDLSendService.this);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    if (connection != null) {
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Charset", "UTF-8");
                        connection.setRequestProperty("filename", filename);
                        connection.setRequestProperty("http.useragent", AppConstants.userAgent);
                        // Chunk length 0 selects the platform default chunk size, so the body
                        // streams without a known length.
                        connection.setChunkedStreamingMode(0);
                        connection.setRequestProperty("Content-Type", "application/octet-stream");
                        // Without a token the request gets the default headers; with one,
                        // addTokenHeaders attaches it.
                        if (token == null) {
                            networkUtil.addDefaultHeaders(FDLSendService.this, connection);
                        } else {
                            networkUtil.addTokenHeaders(FDLSendService.this, connection, token);
                        }
                        networkUtil.prepareConnection(connection);
                        uploadStream = connection.getOutputStream();
                        while (true) {
                            int count = reader != null ? reader.read(buffer) : 0;
                            if (count == -1) {
                                break;
                            }
                            uploadStream.write(buffer, 0, count);
                        }
                        uploadStream.flush();
                        responseCode = connection.getResponseCode();
                        // Only status 200 counts as success; any other status, including other 2xx
                        // codes, is reported and falls through to the wait below.
                        if (responseCode == 200) {
                            String message = "Successfully sent the FDL File";
                            // A diagnostic-mode upload switches diagnostic mode off once it
                            // succeeds.
                            if (FDLSendService.this.reason.equalsIgnoreCase("diagnostic")) {
                                message = "Successfully sent FDL in Diagnostic Mode!";
                                FDLSendService.this.disableDiagnosticMode();
                            }
                            file.delete();
                            FDLSendService.this.stopWithReason(message);
                            FieldDiagnosticLog.logMessage("NMS:FDLSendService::Runnable", message);
                            return;
                        }
                        Log.e("NMS:FDLSendService::Runnable",
                                "Invalid response code while sending FDL: " + responseCode);
                        FDLSendService.this.logger.reportServerError(getApplicationContext(),
                                "NMS:FDLSendService::Runnable", serverUnreachableCode, null, -1,
                                commandErrorDomain + FDLSendService.this.reason, link, responseCode, null);
                        FDLSendService.this.prefs.setBooleanValue(getApplicationContext(), "sending_fdl", false);
                    }
                } catch (IOException e) {
                    // IOException covers connection, write and status-read failures; these get a
                    // server error report with the prefixed domain.
                    FDLSendService.this.logger.logError("NMS:FDLSendService::Runnable",
                            "Exception while sending FDL", e);
                    FDLSendService.this.logger.reportServerError(getApplicationContext(),
                            "NMS:FDLSendService::Runnable", ioExceptionCode, null, -1,
                            commandErrorDomainPrefixed + FDLSendService.this.reason, link, responseCode, e);
                    FDLSendService.this.prefs.setBooleanValue(getApplicationContext(), "sending_fdl", false);
                } catch (Exception e) {
                    // Other exceptions are only logged, without a server error report.
                    FDLSendService.this.logger.logError("NMS:FDLSendService::Runnable",
                            "Exception while sending FDL", e);
                } finally {
                    try {
                        // requireNonNull turns a null reader into a NullPointerException, which
                        // the second catch logs.
                        Objects.requireNonNull(reader).close();
                        if (uploadStream != null) {
                            uploadStream.close();
                        }
                    } catch (IOException e) {
                        FDLSendService.this.logger.logError("NMS:FDLSendService::Runnable",
                                "Error while closing stream", e);
                    } catch (Exception e2) {
                        FDLSendService.this.logger.logError("NMS:FDLSendService::Runnable",
                                "Unknown exception while close the stream", e2);
                    }
                }

                // Failed diagnostic uploads stop at once, without the five-minute wait.
                if (FDLSendService.this.reason.equalsIgnoreCase("diagnostic")) {
                    file.delete();
                    FDLSendService.this.stopWithReason("Error sending FDL in Diagnostic Mode!");
                    return;
                }
                // Wait five minutes before giving up on the upload.
                try {
                    // 300000 ms is 5 × 60 × 1000. sending stays true during the wait, so a start
                    // request arriving then is refused by onStartCommand; no further attempt
                    // follows the wait.
                    Thread.sleep(300000L);
                } catch (InterruptedException e) {
                    Log.e("NMS:FDLSendService::Runnable",
                            "FDL send was interrupted while waiting for retries");
                    file.delete();
                    FDLSendService.this.stopWithReason("FDL send was interrupted while waiting for retries");
                    return;
                }
                // After the wait the temporary file is deleted and the service stops.
                Log.e("NMS:FDLSendService::Runnable", "FDL sends fails (retries exceeded)");
                file.delete();
                FDLSendService.this.stopWithReason("FDL sends fails (retries exceeded)");
            } catch (Exception ex) {
                // Any exception not caught by an inner block ends up here and is only logged.
                FDLSendService.this.logger.logError("NMS:FDLSendService::Runnable", "Exception", ex);
            }
        }
    };
    /**
     * Pass-through stream that forwards every call to the wrapped stream and adds the number of
     * bytes written to count, after the delegate write returns, so a write that throws is not
     * counted.
     */
    private static class CountingOutputStream extends OutputStream {
        private final OutputStream out;

        private int count = 0;

        public CountingOutputStream(OutputStream out) {
            this.out = out;
        }

        public void write(int b) throws IOException {
            out.write(b);
            count++;
        }

        /**
         * Forwards the whole array in one delegate call and adds b.length.
         */
        public void write(byte[] b) throws IOException {
            out.write(b);
            count += b.length;
        }

        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            count += len;
        }

        /**
         * close and flush forward to the wrapped stream, so closing the zip stream closes the
         * encrypting and file streams beneath it.
         */
        public void close() throws IOException {
            out.close();
        }

        public void flush() throws IOException {
            out.flush();
        }
    }

    /**
     * Must stay below sendTask: field initializers run in source order, so sendTask is already set
     * when the thread is built, and moving this line above it would hand the thread a null
     * runnable.
     */
    private final Thread sendThread = NamedThreadFactory.getInstance().newThread(this.sendTask, "NMS:FDLSendService");
}
