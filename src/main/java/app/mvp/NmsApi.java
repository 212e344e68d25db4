/*
 * Retrofit interface whose calls all return the raw ResponseBody: fetch and fetchPage GET a full
 * url given through @Url, fetch with extra headers, while getCountryIso and getSurveyDetails use
 * paths relative to the base URL.
 */
package app.mvp;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface NmsApi {

    @GET
    Call<ResponseBody> fetch(@Url String url, @HeaderMap Map<String, String> headers);
    @GET("country-iso")
    @Headers("Accept: application/json")
    Call<ResponseBody> getCountryIso();

    @POST("emm/surveydetails")
    Call<ResponseBody> getSurveyDetails(@HeaderMap Map<String, String> headers);
    @GET
    Call<ResponseBody> fetchPage(@Url String url);

}
