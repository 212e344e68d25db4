package com.torvetia.odm.metersdkapplication;

import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import app.diagnostics.FieldDiagnosticLog;
import app.links.LinkUtils;
import app.mvp.ApiClient;
import app.mvp.HeaderBuilder;
import app.mvp.NmsApi;
import app.util2.ParamStore;

import com.torvetia.odm.utilities.EndpointLinks;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The panel server's gateway calls (market "NO"): the gateway configuration, the client
 * certificate and the list of meter devices are fetched from the endpoint links, kept in the
 * params, and announced with "ACTION_SET_CONFIG", which hands the device list to the gateway.
 */
public class PanelTools {
    private static final PanelTools INSTANCE = new PanelTools();
    private final String TAG = "NMS:PanelTools";
    private final ParamStore params = ParamStore.getInstance();
    private final EndpointLinks endpoints = EndpointLinks.getInstance();

    private interface BodyHandler {
        void handle(Context context, String body) throws Exception;
    }

    public static PanelTools getInstance() {
        return INSTANCE;
    }

    /** Stores the configuration as "gatewayConfig" and the gateway id it names. */
    public void getGatewayConfig(Context context) {
        fetch(context, endpoints.gatewayConfigEndpoint, (ctx, body) -> {
            JSONObject config = new JSONObject(body);
            params.setStringValue(ctx, "gatewayConfig", config.toString());
            params.setStringValue(ctx, "gatewayId", config.optString("gatewayId", ""));
        });
    }

    /** Stores the certificate as "gatewayCertificateInfo" with its expiry date and renewal window. */
    public void getCertificate(Context context) {
        fetch(context, endpoints.clientCertificateEndpoint, (ctx, body) -> {
            JSONObject certificate = new JSONObject(body);
            params.setStringValue(ctx, "gatewayCertificateInfo", certificate.toString());
            params.setStringValue(ctx, "certificate_expiration_date", certificate.optString("certificate_expiration_date", ""));
            if (certificate.has("certificate_renewal_window")) {
                params.setIntInRange(ctx, "certificate_renewal_window", certificate.getInt("certificate_renewal_window"), 0, Integer.MAX_VALUE);
            }
        });
    }

    /** Stores the devices (deviceId, deviceAddress, deviceKey, deviceKeyTime) as "deviceList". */
    public void getDeviceList(Context context) {
        fetch(context, endpoints.deviceListEndpoint, (ctx, body) -> params.setStringValue(ctx, "deviceList", new JSONArray(body).toString()));
    }

    private void fetch(Context context, String linkName, BodyHandler handler) {
        Context appContext = context.getApplicationContext();
        String url = LinkUtils.getInstance().getLink(appContext, linkName, false);
        if (url == null) {
            FieldDiagnosticLog.warn(TAG, "fetch - no link: " + linkName);
            return;
        }
        NmsApi api = (NmsApi) ApiClient.create(NmsApi.class, "https://localhost/");
        Map<String, String> headers = HeaderBuilder.buildHeaders(appContext);
        // Headers without a value (no country code stored yet) are left out: Retrofit refuses them.
        headers.values().removeIf(Objects::isNull);
        api.fetch(url, headers).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (!response.isSuccessful() || response.body() == null) {
                        FieldDiagnosticLog.warn(TAG, "fetch - " + linkName + " response code: " + response.code());
                        return;
                    }
                    handler.handle(appContext, response.body().string());
                    appContext.sendBroadcast(new Intent("ACTION_SET_CONFIG").setPackage(appContext.getPackageName()));
                } catch (Exception e) {
                    FieldDiagnosticLog.errorWithCause(TAG, "Exception", e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                FieldDiagnosticLog.errorWithCause(TAG, "fetch - " + linkName, t);
            }
        });
    }
}
