/*
 * Sends one TDCP heartbeat POST on a pooled background thread and reports the outcome to the
 * caller's Handler as a Message. start() stores the inputs and schedules heartbeatRunnable. That
 * runnable builds the JSON payload, asks the login helper whether to send it, checks the heartbeat
 * host's certificate pins with a throwaway request, and then queues a HeartbeatPostRequest. A 401
 * or 403 answer to the heartbeat fetches a new token or renews the tokens, and a successful token
 * response resends the heartbeat. The callbacks share the context, handler, command and
 * lastRetryCount fields, so start() must run before any of them.
 */
package app.tellebex;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.core.AccessTokenCallback;
import app.core.AccessTokenRequest;
import app.core.AccessTokenResponse;
import app.core.CallbackLifecycle;
import app.core.HeartbeatCallback;
import app.core.HeartbeatPostRequest;
import app.core.RenewAccessTokenTask;
import app.core.ResponseBase;
import app.core.SendTaskBase;
import app.core.ThreadPoolConnector;

import app.diagnostics.FieldDiagnosticLog;
import app.links.LinkUtils;
import app.login.LoginHelperFactory;
import app.meter.MeterStatus;
import app.util2.AndroidConstants;
import app.util2.ApiEndpointNames;
import app.util2.AppConfig;
import app.util2.AppConfig2;
import app.util2.ErrorReporter;
import app.util2.MeterJsonUtility;
import app.util2.NetworkHolder;
import app.util2.NetworkUtil;
import app.util2.ParamStore;
import app.util2.PrefsHelper;

import java.util.List;
import java.util.Objects;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public class HeartbeatSender {
    private static final String TAG = "NMS:TdcpSendHeartbeatPost";

    /**
     * Network name passed to start(); buildPayload writes it into the TDCP data of each payload.
     */
    private String deviceId;
    /**
     * Third argument of start(), also written into each payload by buildPayload.
     */
    private String clientInfo;
    private final AppConfig2 nmsGuard = AppConfig2.getInstance();

    private final String handleResponseLabel = "handleResponse";
    private final MeterJsonUtility jsonBuilder = MeterJsonUtility.getInstance();

    private final NetworkHolder endpointConfig = NetworkHolder.getInstance();
    private final ThreadPoolConnector executor = ThreadPoolConnector.getInstance();

    private final NetworkUtil networkMonitor = NetworkUtil.getInstance();
    private final int maxRetries = 4;
    private final int unsetValue = -1;
    private final long almostExpiredDivisor = 10;
    private final String invalidTokenLabel = "onInvalidToken";
    private final String tokenRequestErrorLabel = "onTokenRequestError";
    private final String requestCompletedPrefix = "onRequestCompleted: ";
    private final String retriesExpiredPrefix = "onRetriesExpired - count: ";
    private final String requestStartedPrefix = "onRequestStarted count: ";
    private final String expiredTokenLabel = "onExpiredToken";
    private final String getAccessTokenPrefix = "getAccessToken - retryCount: ";
    private final String accessTokenPrefix = "accessToken: ";
    private final String requestErrorPrefix = "onRequestError count: ";
    private final String offlineLabel = "isOnline=false";
    private final String unhandledResponsePrefix = " unhandled responseCode: ";
    private final String responsePrefix = "Response ";
    private final String separator = ",";
    private final String totalExpirationLabel = " totalExpirationTime: ";
    private final String almostExpirationLabel = " almostTotalExpirationTime: ";
    private final String sendPostPrefix = "sendPost - reason: ";
    private final String certAuthLabel = "Authenticating Certificate for Heartbeat";

    private Context context = null;

    private Handler handler = null;

    private CommandType tdcpCommand = null;

    /**
     * Echoed back as arg1 of every result Message sent to the handler.
     */
    private int resultArg = 0;

    /**
     * Retry count of the heartbeat that got a 401 or 403. Once a new token arrives, the heartbeat
     * resumes from this count rather than restarting at -1. It stays -1 until such a response is
     * seen.
     */
    private int lastRetryCount = -1;

    /**
     * Entry point run on the executor. It starts the heartbeat with count -1 and limit 4, and it
     * logs any exception instead of letting it escape the pool thread.
     */
    private final Runnable heartbeatRunnable = new Runnable() {

        private final String runnableTag = "NMS:HeartbeatRunnable";

        @Override
        public void run() {
            try {
                Objects.requireNonNull(AndroidConstants.getInstance());
                FieldDiagnosticLog.debug(runnableTag, "onStart");
                HeartbeatSender.this.sendHeartbeat(-1, 4, runnableTag);
            } catch (Exception e) {
                Objects.requireNonNull(ErrorReporter.getInstance());
                FieldDiagnosticLog.errorWithCause(runnableTag, "Exception", e);
            }
            Objects.requireNonNull(AndroidConstants.getInstance());
            FieldDiagnosticLog.debug(runnableTag, "onStop");
        }
    };
    /**
     * Token recovery steps. onBegin handles an invalid token by requesting a fresh one with count
     * -1. onEnd handles an expired token by calling the renew-tokens endpoint.
     */
    private final CallbackLifecycle tokenListener = new CallbackLifecycle() {
        @Override
        public void onBegin() {
            FieldDiagnosticLog.debug(HeartbeatSender.TAG, invalidTokenLabel);
            HeartbeatSender.this.requestAccessToken(-1, invalidTokenLabel);
        }

        @Override
        public void onEnd() {
            FieldDiagnosticLog.debug(HeartbeatSender.TAG, expiredTokenLabel);
            HeartbeatSender.this.renewTokens(-1);
        }
    };
    /**
     * Callbacks of the heartbeat POST. Request code 3000 matches the code given to
     * HeartbeatPostRequest in sendHeartbeat, so failures carrying any other code are ignored.
     */
    private final HeartbeatCallback heartbeatListener = new HeartbeatCallback() {
        @Override
        public void onRequestComplete(String reason, int count) {
            HeartbeatSender.this.onRetriesExpired(reason, count);
        }

        @Override
        public void onBegin() {
            FieldDiagnosticLog.debug(HeartbeatSender.TAG, invalidTokenLabel);
            HeartbeatSender.this.tokenListener.onBegin();
        }

        @Override
        public void onFailure(Exception e, int requestCode, int retryCount) {
            FieldDiagnosticLog.errorWithCause(HeartbeatSender.TAG, requestErrorPrefix, e);
            // A failed heartbeat is retried while the count is below 4 and passes that count on
            // unchanged. At 4 or more, the handler gets a null-response result, which carries arg2
            // of -1.
            if (requestCode == 3000) {
                if (retryCount < 4) {
                    HeartbeatSender.this.sendHeartbeat(retryCount, 4, requestErrorPrefix);
                } else {
                    HeartbeatSender.this.finishWithResult(null);
                }
            }
        }

        @Override
        public void onEnd() {
            FieldDiagnosticLog.debug(HeartbeatSender.TAG, expiredTokenLabel);
            HeartbeatSender.this.tokenListener.onEnd();
        }

        @Override
        public void onResponse(ResponseBase responseBase, int requestCode, int retryCount) {
            FieldDiagnosticLog.debug(HeartbeatSender.TAG, requestCompletedPrefix + retryCount + separator + responseBase.toString());
            // 401 and 403 are checked before the request code, so any request answered with them
            // starts token recovery. The count is saved first so the later resend can continue
            // from it.
            if (responseBase.getResponseCode() == 401) {
                HeartbeatSender.this.lastRetryCount = retryCount;
                onBegin();
            } else if (responseBase.getResponseCode() == 403) {
                HeartbeatSender.this.lastRetryCount = retryCount;
                onEnd();
            } else if (requestCode == 3000) {
                HeartbeatSender.this.handleHeartbeatResponse(responseBase, retryCount);
            }
        }
    };
    /**
     * Callbacks of the token requests. Both AccessTokenRequest and RenewAccessTokenTask are built
     * with request code 1000, which onFailure checks.
     */
    private final AccessTokenCallback tokenRequestListener = new AccessTokenCallback() {
        @Override
        public void onRequestComplete(String requestName, int count) {
            HeartbeatSender.this.onRetriesExpired(requestName, count);
        }

        @Override
        public void onBegin() {
            FieldDiagnosticLog.debug(HeartbeatSender.TAG, invalidTokenLabel);
            HeartbeatSender.this.tokenListener.onBegin();
        }

        @Override
        public void onEnd() {
            FieldDiagnosticLog.debug(HeartbeatSender.TAG, expiredTokenLabel);
            HeartbeatSender.this.tokenListener.onEnd();
        }

        @Override
        public void onFailure(Exception e, int requestCode, int retryCount) {
            FieldDiagnosticLog.errorWithCause(HeartbeatSender.TAG, tokenRequestErrorLabel, e);
            if (requestCode == 1000) {
                if (retryCount < 4) {
                    HeartbeatSender.this.retryTokenRequest(retryCount);
                } else {
                    HeartbeatSender.this.finishWithResult(null);
                }
            }
        }

        @Override
        public void onAccessToken(AccessTokenResponse accessTokenResponse, int requestCode, int retryCount) {
            long expiry;
            long almostExpiredTime;
            try {
                FieldDiagnosticLog.debug(HeartbeatSender.TAG, requestCompletedPrefix + accessTokenResponse.toString());
                int responseCode = accessTokenResponse.getResponseCode();
                // Any code other than 200 is handled below without storing anything. When retries
                // run out, the token response itself is passed to finishWithResult, so arg2
                // carries its code.
                if (responseCode != 200) {
                    // A 401 on the token request itself starts another new-token request with the
                    // same count until the count reaches 4.
                    if (responseCode == 401) {
                        if (retryCount < 4) {
                            HeartbeatSender.this.requestAccessToken(retryCount, invalidTokenLabel);
                        } else {
                            HeartbeatSender.this.finishWithResult(accessTokenResponse);
                        }
                    } else {
                        FieldDiagnosticLog.warn(HeartbeatSender.TAG, requestCompletedPrefix + unhandledResponsePrefix + responseCode);
                        if (retryCount < 4) {
                            HeartbeatSender.this.retryTokenRequest(retryCount);
                        } else {
                            HeartbeatSender.this.finishWithResult(accessTokenResponse);
                        }
                    }
                } else {
                    // On 200 the token, its expiry and the almost-expired time are stored. Even
                    // when no access token comes back, the heartbeat is still resent with
                    // lastRetryCount.
                    String accessToken = accessTokenResponse.getAccessToken();
                    if (accessToken != null) {
                        FieldDiagnosticLog.debug(HeartbeatSender.TAG, accessTokenPrefix + "[redacted]");
                        PrefsHelper.putString2(HeartbeatSender.this.context, "prefKey_accessToken", accessToken);
                        // The expiry is parsed as an absolute time in milliseconds, because the
                        // next lines subtract currentTimeMillis. A value that is not a number
                        // throws into the catch below, which only logs, so the heartbeat is not
                        // resent.
                        expiry = Long.parseLong(accessTokenResponse.getExpiry());
                        ParamStore paramStore = ParamStore.getInstance();
                        paramStore.setLongInRange(HeartbeatSender.this.context, "access_token_expiration", expiry, Long.MIN_VALUE, Long.MAX_VALUE);
                        long totalExpirationTime = expiry - System.currentTimeMillis();
                        // The token counts as almost expired once 90% of its lifetime has passed
                        long almostExpiredOffset = totalExpirationTime / almostExpiredDivisor;
                        // Example: expiry = now + 3,600,000 ms gives total 3,600,000 and offset
                        // 360,000, so the almost-expired time lands 54 minutes from now. The log
                        // shows 3,240,000.
                        almostExpiredTime = expiry - almostExpiredOffset;
                        ParamStore paramStore2 = ParamStore.getInstance();
                        paramStore2.setLongInRange(HeartbeatSender.this.context, "access_token_expiration_almost_expired", almostExpiredTime, Long.MIN_VALUE, Long.MAX_VALUE);
                        FieldDiagnosticLog.debug(HeartbeatSender.TAG, totalExpirationLabel + totalExpirationTime + almostExpirationLabel + (totalExpirationTime - almostExpiredOffset));
                    }
                    // The refresh token is stored separately and only when present, so an earlier
                    // stored refresh token survives a response without one.
                    if (accessTokenResponse.getRefreshToken() != null) {
                        PrefsHelper.putString2(HeartbeatSender.this.context, "prefKey_refreshToken", accessTokenResponse.getRefreshToken());
                    }
                    // Resumes the interrupted heartbeat with the count saved when the 401 or 403
                    // arrived.
                    HeartbeatSender.this.sendHeartbeat(HeartbeatSender.this.lastRetryCount, 4, requestCompletedPrefix);
                }
            } catch (Exception e) {
                Objects.requireNonNull(ErrorReporter.getInstance());
                FieldDiagnosticLog.errorWithCause(HeartbeatSender.TAG, "Exception", e);
            }
        }
    };

    /**
     * Each call overwrites the shared fields, so one instance serves one heartbeat flow at a time.
     * The last three arguments end up in the payload and the result Message.
     */
    public void start(Context appContext, String networkName, Handler responseHandler, CommandType cmdType, int arg1, String urlPath) {
        this.context = appContext;
        this.deviceId = networkName;
        this.handler = responseHandler;
        this.tdcpCommand = cmdType;
        this.resultArg = arg1;
        this.clientInfo = urlPath;
        try {
            // The runnable is scheduled only with a context, handler and command present.
            // Otherwise the error is logged and no Message is ever sent.
            if (this.context != null && this.handler != null && this.tdcpCommand != null) {
                this.executor.execute(this.heartbeatRunnable);
            } else {
                FieldDiagnosticLog.error(TAG, "start: Error! Parameters not valid");
            }
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, "start: Error! Unable to start POST thread, ", e);
        }
    }

    /**
     * Builds a new payload on every call, so each send or resend carries freshly gathered TDCP
     * data for the stored device and client values.
     */
    private JSONObject buildPayload(Context appContext, CommandType cmdType) {
        JSONObject jsonPayload = new JSONObject();
        jsonBuilder.addTdcpData(jsonPayload, appContext, deviceId, cmdType.toString(), clientInfo);
        return jsonPayload;
    }

    /**
     * Requests a new access token with the given count and limit 4, using the locale-selected
     * tokens link. The result arrives in tokenRequestListener.onAccessToken or onFailure.
     */
    private void requestAccessToken(int count, String reason) {
        Objects.requireNonNull(nmsGuard);
        FieldDiagnosticLog.debug(TAG, getAccessTokenPrefix + count + " reason: " + reason);
        if (networkMonitor.isOnline(context)) {
            LinkUtils linkUtils = LinkUtils.getInstance();
            Context context = this.context;
            Objects.requireNonNull(endpointConfig);
            String pathSuffix = linkUtils.selectLinkForCurrentLocale(context, "get_tokens_endpoint_links", true);
            Context context2 = this.context;
            Objects.requireNonNull(nmsGuard);
            SendTaskBase getAccessToken = new AccessTokenRequest(context2, pathSuffix, "", 1000, count, 4);
            getAccessToken.setTokenListener(tokenRequestListener);
            executor.execute(getAccessToken.retryRunnable);
            return;
        }
        // Offline, nothing is queued and no result Message is sent, so the caller hears nothing
        // from this path.
        FieldDiagnosticLog.debug(TAG, offlineLabel);
    }

    private void retryTokenRequest(int retryCount) {
    }

    /**
     * Same flow as requestAccessToken but against the renew-tokens link. Its answer goes to the
     * same tokenRequestListener, so a 200 here also resends the heartbeat.
     */
    private void renewTokens(int retryCount) {
        if (networkMonitor.isOnline(this.context)) {
            LinkUtils linkUtils = LinkUtils.getInstance();
            Context context = this.context;
            Objects.requireNonNull(endpointConfig);
            String pathSuffix = linkUtils.selectLinkForCurrentLocale(context, "renew_tokens_endpoint_links", true);
            Context context2 = this.context;
            Objects.requireNonNull(nmsGuard);
            SendTaskBase refreshAccessToken = new RenewAccessTokenTask(context2, pathSuffix, "", 1000, retryCount, 4);
            refreshAccessToken.setTokenListener(this.tokenRequestListener);
            executor.execute(refreshAccessToken.retryRunnable);
        } else {
            FieldDiagnosticLog.debug(TAG, offlineLabel);
        }
    }

    /**
     * Every step that can end the flow here returns without sending a Message. These steps are a
     * refusal by the login helper, a command other than heartbeat, and a pin check failure.
     */
    private void sendHeartbeat(int retryCount, int totalCount, String reason) {
        FieldDiagnosticLog.debug(TAG, sendPostPrefix + reason);
        JSONObject payload = buildPayload(this.context, this.tdcpCommand);
        // The text is serialized before timeOfHeartbeat is removed. The POST body therefore still
        // holds the timestamp, while the helper sees the payload without it.
        String payloadText = payload.toString();
        removeTimeOfHeartbeat(payload);
        // The helper receives the payload without its timestamp, so two heartbeats that differ
        // only in time compare as equal.
        if (!LoginHelperFactory.getInstance().getHelper().shouldSendHeartbeat(context, payload)) {
            return;
        }
        String heartbeatUrl = null;
        CommandType commandType = this.tdcpCommand;
        CommandType commandType2 = CommandType.TDCP_CMD_HEARTBEAT;
        // Only TDCP_CMD_HEARTBEAT gets a URL. For any other command heartbeatUrl stays null, and
        // nothing is posted.
        if (commandType == commandType2) {
            LinkUtils linkUtils = LinkUtils.getInstance();
            Context context = this.context;
            Objects.requireNonNull(endpointConfig);
            heartbeatUrl = linkUtils.selectLinkForCurrentLocale(context, "heartbeat_endpoint_links", true);
        }
        if (heartbeatUrl != null) {
            // Host part of the URL, whatever its scheme and port
            String host = Uri.parse(heartbeatUrl).getHost();
            try {
                FieldDiagnosticLog.debug(TAG, certAuthLabel);
                // Hosts whose name contains "nonprod" get the first pin set and all others the
                // second. OkHttp accepts the connection if any pin listed for the host matches a
                // certificate in the served chain.
                if (host.contains("nonprod")) {
                    CertificatePinner pinner = new CertificatePinner.Builder()
                            .add(host, new String[]{"sha256/srORWxHE2MCWI8W2p/n6Anc568j3yagPYw30bCwdVPg="})
                            .add(host, new String[]{"sha256/DxH4tt40L+eduF6szpY6TONlxhZhBd+pJ9wbHlQ2fuw="})
                            .add(host, new String[]{"sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI="})
                            .add(host, new String[]{"sha256/KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I="})
                            .build();
                    // The request is made only to test the pins, and its response is closed
                    // unread. A mismatch throws and lands in the catch, so the POST below is never
                    // queued.
                    new OkHttpClient.Builder().certificatePinner(pinner).build().newCall(new Request.Builder().url(heartbeatUrl).build()).execute().close();
                } else {
                    CertificatePinner pinner2 = new CertificatePinner.Builder()
                            .add(host, new String[]{"sha256/zG0RJIrt0+Z2kWNWLH0EfF0dPmGtybJltuo9InOX3eE="})
                            .add(host, new String[]{"sha256/DxH4tt40L+eduF6szpY6TONlxhZhBd+pJ9wbHlQ2fuw="})
                            .add(host, new String[]{"sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI="})
                            .add(host, new String[]{"sha256/KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I="})
                            .build();
                    new OkHttpClient.Builder().certificatePinner(pinner2).build().newCall(new Request.Builder().url(heartbeatUrl).build()).execute().close();
                }
            } catch (Exception e) {
                // A null host, a pin mismatch or a network error all end here. The heartbeat is
                // then dropped silently, with no retry and no Message.
                FieldDiagnosticLog.debug(TAG, "Certificate Pinning Failure: Heartbeat");
                FieldDiagnosticLog.debug(TAG, e.toString());
                return;
            }
            // The payload is passed as text and as the object with timeOfHeartbeat removed.
            // Request code 3000 routes failures back to heartbeatListener.onFailure.
            SendTaskBase postRequest = new HeartbeatPostRequest(this.context, heartbeatUrl, payloadText, payload, 3000, retryCount, totalCount);
            postRequest.setListener(this.heartbeatListener);
            this.executor.execute(postRequest.retryRunnable);
        }
    }

    /**
     * Called when a request task reports that it is done with its retries. It ends the flow with a
     * null response, so arg2 is -1.
     */
    public void onRetriesExpired(String reason, int count) {
        Objects.requireNonNull(nmsGuard);
        FieldDiagnosticLog.debug(TAG, retriesExpiredPrefix + count + " reason: " + reason);
        finishWithResult(null);
    }

    /**
     * Walks tdcp.cmd.heartbeat.status_msg and deletes timeOfHeartbeat in place. If any level is
     * missing, the payload stays unchanged, and JSON errors are only logged.
     */
    public void removeTimeOfHeartbeat(JSONObject payload) {
        try {
            Objects.requireNonNull(AppConfig.getInstance());
            if (payload.has("tdcp")) {
                JSONObject tdcpObject = payload.getJSONObject("tdcp");
                if (tdcpObject.has("cmd")) {
                    JSONObject cmdObject = tdcpObject.getJSONObject("cmd");
                    Objects.requireNonNull(ApiEndpointNames.getInstance());
                    if (cmdObject.has("heartbeat")) {
                        JSONObject heartbeatObject = cmdObject.getJSONObject("heartbeat");
                        if (heartbeatObject.has("status_msg")) {
                            JSONObject statusMsgObject = heartbeatObject.getJSONObject("status_msg");
                            MeterStatus meterStatus = MeterStatus.getInstance();
                            Objects.requireNonNull(meterStatus);
                            if (statusMsgObject.has("timeOfHeartbeat")) {
                                FieldDiagnosticLog.debug(TAG, "Removing TimeOfHearbeat from Heartbeat for future comparison");
                                Objects.requireNonNull(MeterStatus.getInstance());
                                statusMsgObject.remove("timeOfHeartbeat");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Objects.requireNonNull(ErrorReporter.getInstance());
            FieldDiagnosticLog.errorWithCause(TAG, "Exception", e);
        }
    }

    /**
     * Sends the failure-or-exhausted result. The Message has the command's message type code as
     * what, resultArg as arg1, the response code as arg2 and TRUE as obj.
     */
    private void finishWithResult(ResponseBase responseBase) {
        // A null response, from a transport failure or exhausted retries, is reported as -1.
        int responseCode = responseBase != null ? responseBase.getResponseCode() : -1;
        int resultCode = tdcpCommand.getMessageType().getCode();
        handler.sendMessage(Message.obtain(handler, resultCode, resultArg, responseCode, Boolean.TRUE));
        // Quits the calling thread's Looper only if it has one. A plain pool thread returns null
        // here and is left alone.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            looper.quit();
        }
    }

    /**
     * Handles a heartbeat answer that is neither 401 nor 403. A null response skips straight to
     * the Looper quit at the end without sending a Message.
     */
    private void handleHeartbeatResponse(ResponseBase responseBase, int responseCount) {
        if (responseBase != null) {
            int responseCode = responseBase.getResponseCode();
            FieldDiagnosticLog.debug(TAG, responsePrefix + responseCode);
            if (responseCode == 200) {
                ParamStore paramStore = ParamStore.getInstance();
                Objects.requireNonNull(AppConfig.getInstance());
                // On success the stored find_a_meter list is cut to its last entry. For example,
                // [a, b, c] becomes [c], and an empty list is left untouched.
                List statusList = paramStore.getStringList(context, "find_a_meter");
                if (!statusList.isEmpty()) {
                    String statusMsg = (String) statusList.get(statusList.size() - 1);
                    statusList.clear();
                    statusList.add(statusMsg);
                    paramStore.setStringList(context, "find_a_meter", statusList);
                }
            }
            // Any other code is retried while the count is below 4. At 4 or more, finishWithResult
            // reports this response's code as arg2.
            if (responseCode != 200) {
                if (responseCount < 4) {
                    sendHeartbeat(responseCount, 4, handleResponseLabel);
                } else {
                    finishWithResult(responseBase);
                }
            } else {
                // Success reports obj FALSE, while finishWithResult always reports TRUE. The
                // handler can therefore tell a delivered heartbeat from a failed one by obj.
                int resultCode = tdcpCommand.getMessageType().getCode();
                handler.sendMessage(Message.obtain(handler, resultCode, resultArg, responseCode, Boolean.FALSE));
            }
        }
        // This quit runs on every path, including after a retry was queued, and it only affects a
        // thread that has a Looper.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            looper.quit();
        }
    }
}
