/*
 * Singleton HTTP helper that sends JSON POSTs and plain GETs through OkHttp and returns the
 * response body as text. Both request methods get their client from createHttpClient. The client's
 * interceptor adds an Accept: application/json header to every request. Any IOException during a
 * call is printed and reaches the caller as a null return rather than being thrown.
 */
package com.zentanor.maplecrmapp;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public enum ApiClient {

    INSTANCE;

    private static OkHttpClient httpClient = null;
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    /**
     * Returns httpClient when it is set; otherwise builds a new client with 30-second connect and
     * read timeouts and the header interceptor below.
     */
    private OkHttpClient createHttpClient() {
        if (httpClient != null)
            return httpClient;

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS);

        builder
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        Request originalRequest = chain.request();
                        Request newRequest = originalRequest.newBuilder()
                                .addHeader("Accept", "application/json")
                                .build();
                        Response response = null;
                        // Timeouts and unknown hosts are printed, then rethrown wrapped in a plain
                        // IOException, which postJson and get catch and turn into a null result.
                        try {
                            response = chain.proceed(newRequest);
                        } catch (SocketTimeoutException | UnknownHostException e) {
                            e.printStackTrace();
                            throw new IOException(e);
                        }
                        return response;
                    }
                });

        return builder.build();
    }

    private Request.Builder newRequestBuilder(URL url) {
        return new Request.Builder().url(url);
    }

    /**
     * A malformed address prints its stack trace and yields null instead of throwing.
     */
    private URL toUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts json.toString() to baseUrl, used as the full address. The call is synchronous, so
     * callers run it on worker threads, as the call listener does.
     */
    public String postJson(String baseUrl, JSONObject json) {
        RequestBody body = RequestBody.create(json.toString(), ApiClient.JSON_MEDIA_TYPE);
        Request request = new Request.Builder()
                .url(baseUrl)
                .post(body)
                .build();

        OkHttpClient okHttpClient = createHttpClient();
        try {
            return okHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String get(String url) {
        Request request = newRequestBuilder(toUrl(url))
                .build();

        OkHttpClient okHttpClient = createHttpClient();
        try {
            return okHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
