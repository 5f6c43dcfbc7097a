// Stand-in for the Ctrip corporate travel API (outside server): an HTTP server on 127.0.0.1 that issues
// auth tickets for the app key and secret given to it, answers the country list and each country's
// cities from the data given to it, and serves the e-itinerary files given to it.
package server.ctrip;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CtripServer implements AutoCloseable {
    private final HttpServer server;
    private final String appKey;
    private final String appSecurity;
    private final JSONArray countries;
    private final Map<Integer, JSONArray> cities;
    private final Map<String, byte[]> files;
    private final Set<String> tickets = ConcurrentHashMap.newKeySet();

    /**
     * @param countries countries as {countryId, name, enName}
     * @param cities    per country id, its dataList ({prefectureLevelCityInfoList: [{cityId, cityName, cityEnName}]})
     * @param files     e-itinerary files by name, served under /file/name
     */
    public CtripServer(String appKey, String appSecurity, JSONArray countries, Map<Integer, JSONArray> cities, Map<String, byte[]> files) throws IOException {
        this.appKey = appKey;
        this.appSecurity = appSecurity;
        this.countries = countries;
        this.cities = cities;
        this.files = files;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address, e.g. http://127.0.0.1:port */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/file/")) {
            byte[] file = files.get(path.substring("/file/".length()));
            reply(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            return;
        }
        JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject response = new JSONObject();
        switch (path.toLowerCase()) {
            case "/switchapi/corpservice/ticket":
                if (appKey.equals(request.getString("appKey")) && appSecurity.equals(request.getString("appSecurity"))) {
                    String ticket = UUID.randomUUID().toString();
                    tickets.add(ticket);
                    response.put("Ticket", ticket);
                }
                response.put("status", status(response.containsKey("Ticket") ? "20000" : "40001"));
                break;
            case "/switchapi/basedata/v2/getcountry":
                response.put("status", status(authorized(request) ? "20000" : "40001"));
                if (authorized(request)) {
                    response.put("countryList", countries);
                }
                break;
            case "/switchapi/basedata/v2/queryallpoiinfo":
                JSONArray dataList = authorized(request) ? cities.get(request.getInteger("countryId")) : null;
                response.put("status", status(dataList != null ? "20000" : authorized(request) ? "40004" : "40001"));
                response.put("dataList", dataList);
                break;
            default:
                reply(exchange, 404, new byte[0]);
                return;
        }
        reply(exchange, 200, response.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private boolean authorized(JSONObject request) {
        JSONObject auth = request.getJSONObject("Auth");
        return auth != null && appKey.equals(auth.getString("AppKey")) && tickets.contains(auth.getString("Ticket"));
    }

    private static JSONObject status(String errorCode) {
        JSONObject status = new JSONObject();
        status.put("errorCode", errorCode);
        status.put("success", "20000".equals(errorCode));
        return status;
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
