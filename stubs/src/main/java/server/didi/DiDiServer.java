// Stand-in for the DiDi enterprise API (outside server): an HTTP server on 127.0.0.1 that issues access
// tokens to the clients given to it, answers their company and its car rules from the data given to it,
// keeps the members synced to it, and logs its members in by the login strings it hands out.
package server.didi;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import server.StandInServer;

public class DiDiServer extends StandInServer {
    private final JSONObject clients;
    private final JSONObject regulations;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, JSONObject>> members = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> logins = new ConcurrentHashMap<>();
    private final AtomicLong memberIds = new AtomicLong(9000);

    /**
     * @param clients     by client_id: {client_secret, company_id, company_name}
     * @param regulations by company_id: its car rules [{regulation_id, regulation_name, regulation_status}]
     */
    public DiDiServer(JSONObject clients, JSONObject regulations) throws IOException {
        this.clients = clients;
        this.regulations = regulations;
        listen();
    }

    /** The members of a company, by employee number: {member_id, realname, phone}. */
    public Map<String, JSONObject> members(String companyId) {
        return members.computeIfAbsent(companyId, key -> new ConcurrentHashMap<>());
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("/webapp/login".equals(path)) {
            String query = exchange.getRequestURI().getQuery();
            JSONObject member = query == null ? null : logins.get(query.replace("encrypt_str=", ""));
            reply(exchange, member == null ? 403 : 200, member == null ? "login refused" : member.getString("realname"));
            return;
        }
        JSONObject body = JSON.parseObject(body(exchange));
        JSONObject answer = new JSONObject();
        answer.put("errno", 0);
        if ("/river/Auth/authorize".equals(path)) {
            JSONObject client = clients.getJSONObject(body.getString("client_id"));
            if (client == null || !client.getString("client_secret").equals(body.getString("client_secret"))) {
                reply(exchange, 200, error(401, "invalid client").toJSONString());
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, client.getString("company_id"));
            // expires_in is only reported: the token stays valid for as long as this stub runs,
            // whereas an OAuth-style expires_in means the token lapses after that many seconds, so
            // a client that never renews its token is not caught here.
            answer.put("data", new JSONObject(Map.of("access_token", token, "expires_in", 1800)));
        } else {
            String companyId = body.getString("access_token") == null ? null : tokens.get(body.getString("access_token"));
            if (companyId == null) {
                answer = error(403, "invalid access_token");
            } else if ("/river/Company/detail".equals(path)) {
                JSONObject client = clients.getJSONObject(body.getString("client_id"));
                answer.put("data", new JSONObject(Map.of("company_id", companyId, "company_name", client.getString("company_name"))));
            } else if (!companyId.equals(body.getString("company_id"))) {
                answer = error(50001, "company_id does not match the access_token");
            } else if ("/river/Regulation/get".equals(path)) {
                JSONArray rules = regulations.getJSONArray(companyId);
                answer.put("data", rules == null ? new JSONArray() : rules);
            } else if ("/river/Member/sync".equals(path)) {
                answer.put("data", sync(members(companyId), body.getJSONArray("members")));
            } else if ("/river/Login/getLoginEncryptStr".equals(path)) {
                JSONObject member = members(companyId).values().stream()
                        .filter(m -> m.getString("phone") != null && m.getString("phone").equals(body.getString("phone"))).findFirst().orElse(null);
                if (member == null) {
                    answer = error(50202, "member not found");
                } else {
                    String encryptStr = UUID.randomUUID().toString().replace("-", "");
                    logins.put(encryptStr, member);
                    answer.put("data", new JSONObject(Map.of("encrypt_str", encryptStr)));
                }
            } else {
                reply(exchange, 404, "not found");
                return;
            }
        }
        reply(exchange, 200, answer.toJSONString());
    }

    /** Adds new members and updates known ones by employee number; answers each one's member id. */
    private JSONArray sync(Map<String, JSONObject> companyMembers, JSONArray given) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < given.size(); i++) {
            JSONObject member = given.getJSONObject(i);
            JSONObject known = companyMembers.computeIfAbsent(member.getString("employee_number"), key -> new JSONObject());
            known.computeIfAbsent("member_id", key -> String.valueOf(memberIds.incrementAndGet()));
            known.put("realname", member.getString("realname"));
            known.put("phone", member.getString("phone"));
            result.add(new JSONObject(Map.of("employee_number", member.getString("employee_number"), "member_id", known.getString("member_id"))));
        }
        return result;
    }

    private static JSONObject error(int errno, String errmsg) {
        return new JSONObject(Map.of("errno", errno, "errmsg", errmsg));
    }
}
