// Stand-in for the product's attribution server, which can't be had here. It answers
// GET /attribution/gp/<appId>?mmp_id=<id> from the attribution records it is given (a JSON file:
// {"<appId>": {"<mmp id>": {<attribution event>}}}), with "found": false when it has none.
// Runs point additionalConfig's attributionDomain at it on this machine.
package attributionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class AttributionServer {

    private static final String PATH = "/attribution/gp/";

    public static HttpServer start(int port, String recordsFile) throws IOException, JSONException {
        final JSONObject records = new JSONObject(new String(Files.readAllBytes(Paths.get(recordsFile)), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(PATH, exchange -> answer(exchange, records));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, JSONObject records) throws IOException {
        String appId = exchange.getRequestURI().getPath().substring(PATH.length());
        String query = exchange.getRequestURI().getQuery();
        String mmpId = query != null && query.startsWith("mmp_id=") ? query.substring("mmp_id=".length()) : "";
        JSONObject appRecords = records.optJSONObject(appId);
        JSONObject event = appRecords != null ? appRecords.optJSONObject(mmpId) : null;
        JSONObject response = new JSONObject();
        try {
            response.put("found", event != null);
            response.put("attributionEvent", event);
            response.put("statusMessage", event != null ? "found" : "no attribution for " + mmpId);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
