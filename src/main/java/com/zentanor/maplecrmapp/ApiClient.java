package com.zentanor.maplecrmapp;

import gd.b0_2;
import gd.c0_2;
import gd.d0_2;
import gd.w_2;
import gd.x_2;
import gd.z_2;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public enum ApiClient {

    INSTANCE;

    private static z_2 httpClient = null;
    public static final x_2 JSON_MEDIA_TYPE = x_2.f("application/json; charset=utf-8");

    private z_2 createHttpClient() {
        if (httpClient != null)
            return httpClient;

        // Both timeouts are 30000 ms, that is 30 seconds.
        z_2.a_2 builder = new z_2.a_2()
                .f(30000, TimeUnit.MILLISECONDS)
                .K(30000, TimeUnit.MILLISECONDS);

        builder
                .a(new w_2() {
                    @Override
                    public d0_2 a(w_2.a_2 chain) throws IOException {
                        // Every request made through this client gets an "Accept:
                        // application/json" header.
                        b0_2 originalRequest = chain.b();
                        b0_2 newRequest = originalRequest.h()
                                .a("Accept", "application/json")
                                .b();
                        d0_2 response = null;
                        try {
                            response = chain.a(newRequest);
                        } catch (SocketTimeoutException | UnknownHostException e) {
                            e.printStackTrace();
                            // Timeouts and unknown hosts are rethrown as IOException, so postJson
                            // and get return null for them.
                            throw new IOException(e);
                        }
                        return response;
                    }
                });

        return builder.d();
    }

    private b0_2.a_2 newRequestBuilder(URL url) {
        return new b0_2.a_2().k(url);
    }

    /**
     * Returns null for a malformed URL.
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
     * Returns the response body as text, or null on an IOException.
     */
    public String postJson(String baseUrl, JSONObject json) {
        c0_2 body = c0_2.f(json.toString(), ApiClient.JSON_MEDIA_TYPE);
        b0_2 request = new b0_2.a_2()
                .j(baseUrl)
                .g(body)
                .b();

        z_2 okHttpClient = createHttpClient();
        try {
            return okHttpClient.a(request).c().c().T();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The url must already contain its encoded query string.
     */
    public String get(String url) {
        b0_2 request = newRequestBuilder(toUrl(url))
                .b();

        z_2 okHttpClient = createHttpClient();
        try {
            return okHttpClient.a(request).c().c().T();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
