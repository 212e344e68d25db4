/*
 * Builds Retrofit service proxies that share one static OkHttpClient.Builder. create replaces the
 * static Retrofit.Builder with one for the given base URL and a String converter, then calls
 * createService. createService adds a header-setting interceptor, applies timeouts, builds the
 * client and returns retrofit.create for the given interface. createService reads retrofitBuilder,
 * which stays null until create has run, so create must come first.
 */
package app.mvp;

import app.core.AppConstants;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public abstract class ApiClient {
    private static OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

    private static Retrofit.Builder retrofitBuilder = null;

    /**
     * Lets a service method declare String as its response type, in which case the whole body is
     * read into one String.
     */
    public static class StringConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            if (String.class.equals(type)) {
                return new Converter<ResponseBody, String>() {
                    @Override
                    public String convert(ResponseBody value) throws IOException {
                        return value.string();
                    }
                };
            }
            // otherwise let someone else handle it
            return null;
        }
    }
    /**
     * Each call replaces the shared retrofitBuilder, so the base URL is the one given to the most
     * recent create.
     */
    public static Object create(Class aClass, String baseUrl) {
        retrofitBuilder = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(new StringConverterFactory());
        return createService(aClass, null, null);
    }

    public static Object createService(Class aClass, final String authToken, final String basicAuth) {


        // Every request is rebuilt from the original with the Accept and http.useragent headers
        // before being sent.
        clientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder requestBuilder = original.newBuilder()
                        .header("Accept", "application/json")
                        .header("http.useragent", AppConstants.userAgent)
                        .method(original.method(), original.body());
                Request request = requestBuilder.build();
                Response response = chain.proceed(request);
                return response;
            }
        });


        // callTimeout bounds the whole call at 120 s, while connecting may take up to 60 s and
        // each read or write up to 30 s.
        OkHttpClient client = clientBuilder
                .callTimeout(120L, TimeUnit.SECONDS)
                .connectTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .build();


        Retrofit retrofit = retrofitBuilder.client(client).build();
        // The returned proxy is untyped, so callers cast it to the interface class they passed in.
        return retrofit.create(aClass);
    }
}
