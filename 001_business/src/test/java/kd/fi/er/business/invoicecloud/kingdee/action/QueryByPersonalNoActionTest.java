/*
 * Runs QueryByPersonalNoAction against a local invoice cloud server and checks how a personal
 * invoice query filters. query starts the server, points er_stdconfig's invoicecloud.url at it,
 * registers matching client credentials for company 100, sets the current user and org, and
 * executes with a parameter map. The server handle is kept in a field so the @After method can
 * close it.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.host.Store;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;

import server.invoicecloud.InvoiceCloudServer;

public class QueryByPersonalNoActionTest {
    private InvoiceCloudServer server;

    @After
    public void stop() {
        server.close();
    }

    private JSONObject query() throws Exception {
        // Each invoice other than S1 fails exactly one filter: S2 is collected after the window,
        // S3 belongs to user 8, S4 has expense status 30 and S5 has check status 0.
        server = InvoiceCloudServer.start("{\"clients\": [{\"client_id\": \"c1\", \"client_secret\": \"s1\", \"encrypt_key\": \"k1k1k1k1k1k1k1k1\"}],"
                + " \"invoices\": ["
                + "{\"serialNo\": \"S1\", \"userId\": \"7\", \"userType\": 1, \"collectTime\": \"2026-03-02 10:00:00\", \"expenseStatus\": 1, \"checkStatus\": 1},"
                + "{\"serialNo\": \"S2\", \"userId\": \"7\", \"userType\": 1, \"collectTime\": \"2026-04-02 10:00:00\", \"expenseStatus\": 1, \"checkStatus\": 1},"
                + "{\"serialNo\": \"S3\", \"userId\": \"8\", \"userType\": 1, \"collectTime\": \"2026-03-03 10:00:00\", \"expenseStatus\": 1, \"checkStatus\": 1},"
                + "{\"serialNo\": \"S4\", \"userId\": \"7\", \"userType\": 1, \"collectTime\": \"2026-03-04 10:00:00\", \"expenseStatus\": 30, \"checkStatus\": 1},"
                + "{\"serialNo\": \"S5\", \"userId\": \"7\", \"userType\": 1, \"collectTime\": \"2026-03-05 10:00:00\", \"expenseStatus\": 1, \"checkStatus\": 0}]}");
        // Clears earlier entries so only this fixture is visible to the lookups below.
        Store.clear();
        // Loaded only after the server starts because the stdconfig URL needs server.getUrl();
        // client id, secret and key repeat the server's client entry.
        Store.loadJson("{\"bos_org\": [{\"id\": 100, \"name\": \"公司\", \"iscompany\": true}],"
                + " \"er_stdconfig\": [{\"key\": \"invoicecloud.url\", \"value\": \"" + server.getUrl() + "\"}],"
                + " \"er_invoicecloudcfg\": [{\"company\": 100, \"taxregnum\": \"T100\", \"clientid\": \"c1\", \"clientsecret\": \"s1\","
                + " \"encryptkey\": \"k1k1k1k1k1k1k1k1\", \"enable\": true}]}");
        // User 7 and org 100 match the userId parameter and the configured company.
        RequestContext context = new RequestContext();
        context.setCurrUserId(7L);
        context.setOrgId(100L);
        RequestContext.set(context);
        Map<String, Object> params = new HashMap<>();
        params.put("collectTimeStart", "2026-03-01 00:00:00");
        params.put("collectTimeEnd", "2026-03-31 23:59:59");
        params.put("expenseStatuses", new int[]{1});
        params.put("checkStatuses", new int[]{1});
        params.put("userType", 1);
        params.put("userId", "7");
        // Reads the config from the Store just loaded, so this must come after Store.loadJson.
        params.put("config", KingdeeInvoiceCloudConfig.getConfig(100L));
        return JSON.parseObject(new QueryByPersonalNoAction(params).execute());
    }

    @Test
    public void returnsTheInvoicesTheUserCollectedInThePeriodWithTheStatuses() throws Exception {
        JSONObject response = query();

        assertEquals("0000", response.getString("errcode"));
        // Only S1 passes every filter, so exactly one element is expected and it must be S1.
        assertEquals(1, response.getIntValue("totalElement"));
        assertEquals("S1", response.getJSONArray("data").getJSONObject(0).getString("serialNo"));
    }
}
