// Stand-in for the CRM server that the app reaches at BASE_URL, which is the maker's and can't be had.
// It serves the three endpoints that the app calls, on 127.0.0.1 at a free port: contact_lookup
// looks a number up among its contacts, and the two log endpoints keep and print each call log they
// get. A wrong ORGID or TOKEN answers RETURN "FALSE" with an ERROR, on every endpoint.
package crm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrmServer {

    private final String orgId;
    private final String token;
    private final JSONArray contacts;
    private final List<JSONObject> callLogs = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public CrmServer(String orgId, String token, JSONArray contacts) throws IOException {
        this.orgId = orgId;
        this.token = token;
        this.contacts = contacts;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every call log received, in order. */
    public List<JSONObject> callLogs() {
        return callLogs;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            JSONObject answer = answer(exchange);
            if (answer == null) {
                status = 404;
                reply = "no such endpoint";
            } else {
                reply = answer.toString();
            }
        } catch (JSONException e) {
            status = 400;
            reply = e.getMessage();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/contact_lookup")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JSONObject answer = checkCredentials(query.get("ORGID"), query.get("TOKEN"));
            for (int i = 0; answer.has("ERROR") == false && i < contacts.length(); i++) {
                JSONObject contact = contacts.getJSONObject(i);
                if (contact.optString("PHONE_NO").equals(query.get("PHONE_NO"))) {
                    for (Iterator<String> keys = contact.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        answer.put(key, contact.get(key));
                    }
                }
            }
            return answer;
        }
        if (path.equals("/add_call_log") || path.equals("/add_multiple_call_logs")) {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject answer = checkCredentials(body.optString("ORGID"), body.optString("TOKEN"));
            if (answer.has("ERROR") == false) {
                body.remove("ORGID");
                body.remove("TOKEN");
                JSONArray entries = path.equals("/add_call_log") ? new JSONArray().put(body) : body.getJSONArray("CALL_LOGS");
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    callLogs.add(entry);
                    System.out.println("CRM call log " + path + ": " + entry);
                }
            }
            return answer;
        }
        return null;
    }

    private JSONObject checkCredentials(String givenOrgId, String givenToken) throws JSONException {
        JSONObject answer = new JSONObject();
        if (orgId.equals(givenOrgId) && token.equals(givenToken)) {
            answer.put("RETURN", "TRUE");
        } else {
            answer.put("RETURN", "FALSE");
            answer.put("ERROR", "Invalid ORGID or TOKEN");
        }
        return answer;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
