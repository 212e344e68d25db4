/*
 * Runs the app's asynchronous network calls through ApiClient-built NmsApi proxies, each public
 * method building a new proxy and enqueueing one call. fetchCountryCode saves the returned code in
 * ParamStore. downloadPrivacyPolicy streams the page to a file through saveResponse and records
 * version, language and path only on success. logout and fetchToken hand the body to a
 * LogoutCallback or StringCallback. Results arrive in Retrofit callbacks after the calling method
 * has returned, and outside logout a failed call only logs or does nothing.
 */
package app.mvp;

import android.content.Context;
import android.util.Log;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.ParamStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Objects;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RetroFitService {

    /**
     * Copies body.byteStream() into destFile in 4096-byte chunks and returns false on any IOException; a
     * partly written file stays on disk.
     */
    private boolean saveResponse(ResponseBody body, File destFile) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] fileReader = new byte[4096];
            // Used only for the progress log, and OkHttp reports -1 here when the length is
            // unknown.
            long fileSize = body.contentLength();
            long fileSizeDownloaded = 0;

            inputStream = body.byteStream();
            outputStream = new FileOutputStream(destFile);

            while (true) {
                // read returns how many bytes it filled, up to 4096, or -1 at end of stream, and
                // only that many bytes are written.
                int read = inputStream.read(fileReader);

                if (read == -1) {
                    break;
                }

                outputStream.write(fileReader, 0, read);

                fileSizeDownloaded += read;
                FieldDiagnosticLog.debug("NMS:RetroFitService", "File download: " + fileSizeDownloaded + " Of " + fileSize );
            }
            outputStream.flush();

            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // A close failure returns false from finally, which overrides the earlier return true
            // even after a complete copy.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Asynchronous; a transport failure or a response where isSuccessful() is false leaves any stored country
     * code unchanged.
     */
    public void fetchCountryCode(Context context, String baseUrl) {

        NmsApi nmsApi = (NmsApi) ApiClient.create(NmsApi.class, baseUrl);
        Call<ResponseBody> fetchCountryCode = nmsApi.getCountryIso();
        fetchCountryCode.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        // replace removes the literal text "/n", not a newline; trim then strips
                        // whitespace, so "AB/n\n" becomes "AB". A null body() throws
                        // NullPointerException, which this catch does not handle.
                        String countryCode = ((ResponseBody) Objects.requireNonNull(response.body())).string().replace("/n", "").trim();
                        // Overwrites any earlier value stored under the x-odm-country-code key.
                        ParamStore.getInstance().setStringValue(context, "x-odm-country-code", countryCode);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call call, Throwable t) {
            }
        });


    }
    public void logout(String url, Map headers, LogoutCallback callback) {
        // Catches only errors raised while building the proxy and the call, since the callbacks
        // run later, outside this try.
        try {
        // Retrofit needs a base URL to build, and the absolute url passed through @Url in fetch
        // replaces it for the request.
        NmsApi nmsApi = (NmsApi) ApiClient.create(NmsApi.class, "https://localhost/");
        Call<ResponseBody> logout = nmsApi.fetch(url, headers);

            logout.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                FieldDiagnosticLog.debug("NMS:RetroFitService", "Logout response code: " + response.code());
                // An unsuccessful status, such as 401 or 500, goes straight to onFailure.
                if (response.isSuccessful()) {
                    String result;
                    try {
                        // A successful isSuccessful() with another code, e.g. 204, or a null body() still ends
                        // in onFailure.
                        if (response.code()==200 && response.body() != null) {
                            result = ((ResponseBody) response.body()).string();
                            FieldDiagnosticLog.debug("NMS:RetroFitService", "onResponse: " + ((ResponseBody) response.body()).string());
                            callback.onSuccess(result);
                        }else{
                            callback.onFailure();
                        }
                    } catch (Exception e) {
                        // Any exception here, whether from reading the body or from
                        // callback.onSuccess itself, is logged and reported as onFailure.
                        FieldDiagnosticLog.error("NMS:RetroFitService", "Exception", e);
                        callback.onFailure();
                    }
                }else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // Transport errors such as timeouts or a lost connection are logged and reported
                // as onFailure.
                FieldDiagnosticLog.error("NMS:RetroFitService", "Exception", t);
                callback.onFailure();
            }
        });
        } catch (Exception e) {
            FieldDiagnosticLog.error("NMS:RetroFitService", "Exception", e);
        }
    }

    /**
     * version and language are only recorded after a successful download and are not sent with the
     * request.
     */
    public void downloadPrivacyPolicy(Context context, String url, String fileName,String version,String language) {
        NmsApi nmsApi = (NmsApi) ApiClient.create(NmsApi.class, "https://localhost/");
        Call<ResponseBody> privacyPolicy = nmsApi.fetchPage(url);
        privacyPolicy.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    // The file goes to the app-specific external files directory under fileName,
                    // and FileOutputStream replaces any file of that name.
                    File destFile = new File(context.getExternalFilesDir(null) + File.separator +fileName);
                    // The version, language and path are stored only after saveResponse returns
                    // true, so they keep their earlier values when the copy or a close fails.
                    if (saveResponse((ResponseBody) Objects.requireNonNull(response.body()), destFile)) {
                        ParamStore.getInstance().setStringValue(context, "privacy.policy.version", version);
                        ParamStore.getInstance().setStringValue(context, "privacy.policy.lang", language);
                        ParamStore.getInstance().setStringValue(context, "privacy.policy.path", destFile.getAbsolutePath());
                    }
                }
            }

            // A failed call leaves the file and the stored privacy.policy values untouched.
            @Override
            public void onFailure(Call call, Throwable t) {
            }
        });
    }

    /**
     * The callback runs only when isSuccessful() is true; a failed call or an unsuccessful response never
     * reaches it.
     */
    public void fetchToken(String baseUrl, Map headers, StringCallback callback) {
        // getSurveyDetails posts to emm/surveydetails resolved against baseUrl, with the given
        // headers and no body.
        NmsApi nmsApi = (NmsApi) ApiClient.create(NmsApi.class, baseUrl);
        Call<ResponseBody> fetchToken = nmsApi.getSurveyDetails(headers);
        fetchToken.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {

                    try {
                        String result = ((ResponseBody) response.body()).string();
                        Log.d("NMS:RetroFitService", "onResponse: " + ((ResponseBody) response.body()).string());
                        callback.onResult(result);

                    } catch (IOException e) {
                        // A body read failure is rethrown unchecked on the callback thread and
                        // never reaches the callback.
                        throw new RuntimeException(e);
                    }


                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                Log.d("NMS:RetroFitService", "onFailure: ");
            }
        });
    }
}
