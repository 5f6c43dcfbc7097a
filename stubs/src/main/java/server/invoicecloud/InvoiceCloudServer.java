// Stand-in for the invoice cloud (outside server): an HTTP server on 127.0.0.1 holding the invoices and attachment files
// given to it as data. It gives tokens to its client accounts, decrypts requests with the account's key
// (AES/ECB/PKCS5Padding, Base64) and answers by filtering the invoices it holds.
package server.invoicecloud;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import server.StandInServer;

/**
 * Answers HTTP requests from fixed JSON data: /token matches client_id and client_secret against
 * the listed clients and maps a random UUID token to that client; every other non-attachment path
 * looks up the access_token query value, AES-decrypts the Base64 body with that client's
 * encrypt_key and parses it as the filter. selectByUser filters invoices by user, type,
 * collectTime string range and optional status lists, then pages with pageNo from 1; any other
 * path returns the invoices whose serialNo is listed. Tokens live in memory and never expire.
 */
public class InvoiceCloudServer extends StandInServer {
    private final JSONObject data;
    /** Token to client account. */
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();

    /**
     * Starts a server on a free port of 127.0.0.1 over data:
     * {"clients": [{client_id, client_secret, encrypt_key}], "invoices": [{serialNo, userId, userType,
     * collectTime "yyyy-MM-dd HH:mm:ss", expenseStatus, checkStatus, ...}], "attachments": {name: base64 content}}.
     */
    public static InvoiceCloudServer start(String json) throws IOException {
        return new InvoiceCloudServer(JSON.parseObject(json));
    }

    private InvoiceCloudServer(JSONObject data) throws IOException {
        this.data = data;
        listen();
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/attachment/")) {
            String content = data.getJSONObject("attachments").getString(path.substring("/attachment/".length()));
            reply(exchange, content == null ? 404 : 200, content == null ? new byte[0] : Base64.getDecoder().decode(content));
            return;
        }
        String body = body(exchange);
        JSONObject result = new JSONObject();
        if ("/token".equals(path)) {
            JSONObject account = JSON.parseObject(body);
            JSONObject client = data.getJSONArray("clients").stream().map(c -> (JSONObject) c)
                    .filter(c -> c.getString("client_id").equals(account.getString("client_id"))
                            && c.getString("client_secret").equals(account.getString("client_secret")))
                    .findFirst().orElse(null);
            if (client == null) {
                result.put("errcode", "1001");
                result.put("description", "账号或密钥错误");
            } else {
                String token = UUID.randomUUID().toString();
                tokens.put(token, client);
                result.put("errcode", "0000");
                result.put("data", Map.of("access_token", token));
            }
            reply(exchange, 200, result.toJSONString());
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        JSONObject client = query == null ? null : tokens.get(query.replace("access_token=", ""));
        JSONObject condition = client == null ? null : decrypt(body, client.getString("encrypt_key"));
        if (client == null || condition == null) {
            result.put("errcode", client == null ? "0401" : "0002");
            result.put("description", client == null ? "令牌无效" : "解密失败");
        } else if ("/invoice/selectByUser".equals(path)) {
            List<JSONObject> found = invoices().stream().filter(i -> i.getString("userId").equals(condition.getString("userId"))
                    && i.getIntValue("userType") == condition.getIntValue("userType")
                    && i.getString("collectTime").compareTo(condition.getString("collectTimeStart")) >= 0
                    && i.getString("collectTime").compareTo(condition.getString("collectTimeEnd")) <= 0
                    && in(condition.getJSONArray("expenseStatuses"), i.getIntValue("expenseStatus"))
                    && in(condition.getJSONArray("checkStatuses"), i.getIntValue("checkStatus"))).collect(Collectors.toList());
            int size = condition.getIntValue("pageSize");
            int from = Math.min(found.size(), (condition.getIntValue("pageNo") - 1) * size);
            result.put("errcode", "0000");
            result.put("totalElement", found.size());
            result.put("data", found.subList(from, Math.min(found.size(), from + size)));
        } else {
            JSONArray serialNos = condition.getJSONArray("serialNos");
            result.put("errcode", "0000");
            result.put("data", invoices().stream().filter(i -> serialNos.contains(i.getString("serialNo"))).collect(Collectors.toList()));
        }
        reply(exchange, 200, result.toJSONString());
    }

    private List<JSONObject> invoices() {
        return data.getJSONArray("invoices").stream().map(i -> (JSONObject) i).collect(Collectors.toList());
    }

    /** An empty or missing status list does not filter. */
    private static boolean in(JSONArray statuses, int status) {
        return statuses == null || statuses.isEmpty() || statuses.contains(status);
    }

    private static JSONObject decrypt(String body, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return JSON.parseObject(new String(cipher.doFinal(Base64.getDecoder().decode(body)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
