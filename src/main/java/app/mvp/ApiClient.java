package app.mvp;

import app.core.AppConstants;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import p4.B_2;
import p4.D_2;
import p4.E_2;
import p4.w_2;
import p4.z_2;

import p5.h_2;
import p5.y_2;

public abstract class ApiClient {
    /**
     * Shared by every createService call.
     */
    private static z_2.a_2 clientBuilder = new z_2.a_2();

    private static y_2.b_2 retrofitBuilder = null;

    public static class StringConverterFactory extends h_2.a_2 {
        @Override
        public h_2 d(Type type, Annotation[] annotations, y_2 retrofit) {
            // Applies only when the declared type is exactly String.
            if (String.class.equals(type)) {
                return new h_2<E_2, String>() {
                    @Override
                    public String a(E_2 value) throws IOException {
                        return value.w();
                    }
                };
            }
            // otherwise let someone else handle it
            return null;
        }
    }
    /**
     * Replaces retrofitBuilder with one bound to baseUrl and the String converter; createService
     * reads that field, so calling it before any create throws NullPointerException.
     */
    public static Object create(Class aClass, String baseUrl) {
        retrofitBuilder = new y_2.b_2()
                .b(baseUrl)
                .a(new StringConverterFactory());
        return createService(aClass, null, null);
    }

    public static Object createService(Class aClass, final String authToken, final String basicAuth) {


        // Every request is rebuilt from the original with the Accept, Content-Encoding and
        // http.useragent headers before being sent.
        clientBuilder.a(new w_2() {
            @Override
            public D_2 a(w_2.a_2 chain) throws IOException {
                B_2 original = chain.a();
                B_2.a_2 requestBuilder = original.h()
                        .b("Accept", "application/json")
                        .b("Content-Encoding", "gzip")
                        .b("http.useragent", AppConstants.userAgent)
                        .d(original.g(), original.a());
                B_2 request = requestBuilder.a();
                D_2 response = chain.b(request);
                return response;
            }
        });


        // All four timeout values are in seconds.
        z_2 client = clientBuilder
                .c(120L, TimeUnit.SECONDS)
                .e(60L, TimeUnit.SECONDS)
                .J(30L, TimeUnit.SECONDS)
                .K(30L, TimeUnit.SECONDS)
                .b();


        y_2 retrofit = retrofitBuilder.f(client).d();
        return retrofit.b(aClass);
    }
}
