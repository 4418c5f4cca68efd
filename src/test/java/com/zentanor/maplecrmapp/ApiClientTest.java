/*
 * Checks ApiClient.INSTANCE against a loopback HttpServer that records every request it gets.
 * postJson must send the JSON body with JSON accept and content headers, and get must send no
 * body. Both must return the response body as text, and both must return null when nothing listens
 * on the port.
 */
package com.zentanor.maplecrmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ApiClientTest {

    @Test
    public void postsJsonAndGetsTextWithJsonAcceptedAndNullWhenNothingListens() throws Exception {
        List<String> seen = new ArrayList<>();
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Records one line per request: method, URI, Accept, Content-Type and body, so a
            // missing header shows as null and an empty body as nothing after the last space.
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Accept")
                    + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Every path gets the same JSON answer with status 200.
            byte[] answer = "{\"RETURN\":\"TRUE\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("{\"RETURN\":\"TRUE\"}", ApiClient.INSTANCE.postJson(url + "/add_call_log", new JSONObject().put("TYPE", "MISSED")));
            assertEquals("{\"RETURN\":\"TRUE\"}", ApiClient.INSTANCE.get(url + "/contact_lookup?PHONE_NO=%2B1"));
        } finally {
            server.stop(0);
        }
        assertEquals("POST /add_call_log application/json application/json; charset=utf-8 {\"TYPE\":\"MISSED\"}", seen.get(0));
        // The query keeps its encoding, %2B1 rather than +1, and the GET carries no Content-Type
        // and no body.
        assertEquals("GET /contact_lookup?PHONE_NO=%2B1 application/json null ", seen.get(1));

        int closedPort;
        // The socket takes a free port and closes at once, leaving a port that nothing listens on.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        assertNull(ApiClient.INSTANCE.get("http://127.0.0.1:" + closedPort + "/contact_lookup"));
        assertNull(ApiClient.INSTANCE.postJson("http://127.0.0.1:" + closedPort + "/add_call_log", new JSONObject()));
    }
}
