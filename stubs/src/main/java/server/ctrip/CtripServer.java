// Stand-in for the Ctrip corporate travel API (outside server): an HTTP server on 127.0.0.1 that issues
// auth tickets for the app key and secret given to it, answers the country list and each country's
// cities from the data given to it, and serves the e-itinerary files given to it.
package server.ctrip;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import server.StandInServer;

public class CtripServer extends StandInServer {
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
        listen();
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/file/")) {
            byte[] file = files.get(path.substring("/file/".length()));
            reply(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            return;
        }
        JSONObject request = JSON.parseObject(body(exchange));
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
        reply(exchange, 200, response.toJSONString());
    }

    private boolean authorized(JSONObject request) {
        JSONObject auth = request.getJSONObject("Auth");
        return auth != null && appKey.equals(auth.getString("AppKey")) && auth.getString("Ticket") != null
                && tickets.contains(auth.getString("Ticket"));
    }

    private static JSONObject status(String errorCode) {
        JSONObject status = new JSONObject();
        status.put("errorCode", errorCode);
        status.put("success", "20000".equals(errorCode));
        return status;
    }
}
