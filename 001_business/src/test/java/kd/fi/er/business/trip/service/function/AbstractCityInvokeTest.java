/*
 * Runs the Ctrip city sync against a local CtripServer that answers country and city queries, then
 * checks which Ctrip city id is written to fullcityid on each er_city record. The store points the
 * Ctrip server URL at the local server and holds the key and secret it expects, the local
 * countries, the administrative divisions, and er_city records linked to those divisions. Some
 * cities agree with Ctrip only by Chinese name and others only by English spelling. A country with
 * no city data is expected to leave a failed sync log row, and a wrong secret is expected to get a
 * refusal from the server itself.
 */
package kd.fi.er.business.trip.service.function;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CtripCityInvoke;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import server.ctrip.CtripServer;

public class AbstractCityInvokeTest {
    /**
     * A new local server is created in start and closed in stop.
     */
    private CtripServer ctrip;
    /**
     * China's city response, kept so the fiftieth-match test can append cities before the sync
     * runs.
     */
    private JSONArray china;

    /**
     * Wraps a city array in the one-element response, under prefectureLevelCityInfoList, that the
     * server returns for a country.
     */
    private static JSONArray cities(String json) {
        return JSON.parseArray("[{\"prefectureLevelCityInfoList\": " + json + "}]");
    }

    @Before
    public void start() throws Exception {
        // 拉萨没有对应的城市; 国家3没有城市数据, 携程返回错误
        china = cities("[{\"cityId\": 3, \"cityName\": \"拉萨\", \"cityEnName\": \"Lhasa\"}, {\"cityId\": 1, \"cityName\": \"北京\", \"cityEnName\": \"Beijing\"}, {\"cityId\": 2, \"cityName\": \"上海市\", \"cityEnName\": \"Shanghai\"}]");
        // Country 3 is listed but has no entry in the city map, so its city query fails; the last
        // argument gives the server no files.
        ctrip = new CtripServer("key", "secret",
                JSON.parseArray("[{\"countryId\": 1, \"name\": \"中国\", \"enName\": \"China\"}, {\"countryId\": 2, \"name\": \"日本\", \"enName\": \"Japan\"},"
                        + " {\"countryId\": 3, \"name\": \"泰国\", \"enName\": \"Thailand\"}]"),
                Map.of(1, china,
                        2, cities("[{\"cityId\": 228, \"cityName\": \"东京\", \"cityEnName\": \"Tokyo\"}, {\"cityId\": 229, \"cityName\": \"大阪\", \"cityEnName\": \"Osaka\"}]")),
                Map.of());
        Store.clear();
        // Thailand exists only on the server side. Beijing's division name has a suffix that
        // Ctrip's name lacks, so it agrees only on the spelling Beijing, while Osaka agrees only
        // by name.
        Store.loadJson("{\"er_stdconfig\": [{\"key\": \"ctrip_serverurl\", \"value\": \"" + ctrip.getUrl() + "\"}],"
                + "\"er_bizinfo\": [{\"number\": \"XIECHENG\", \"appkey\": \"key\", \"appsecurity\": \"secret\"}],"
                + "\"bd_country\": [{\"id\": 1, \"name\": \"中国\"}, {\"id\": 2, \"name\": \"日本\"}],"
                + "\"bd_admindivision\": [{\"id\": 11, \"name\": \"北京市\", \"fullspell\": \"Beijing\", \"country\": 1}, {\"id\": 12, \"name\": \"上海市\", \"fullspell\": \"Shanghai\", \"country\": 1},"
                + " {\"id\": 21, \"name\": \"东京\", \"fullspell\": \"Tokyo\", \"country\": 2}, {\"id\": 22, \"name\": \"大阪\", \"fullspell\": \"Osaka City\", \"country\": 2}],"
                + "\"er_city\": [{\"id\": 101, \"admindivisionid\": 11}, {\"id\": 102, \"admindivisionid\": 12}, {\"id\": 201, \"admindivisionid\": 21}, {\"id\": 202, \"admindivisionid\": 22}]}");
    }

    @After
    public void stop() {
        ctrip.close();
    }

    private static String fullCityId(long cityId) {
        return BusinessDataServiceHelper.loadSingle(cityId, "er_city").getString("fullcityid");
    }

    @Test
    public void syncsCtripCityIdsOfChinaOntoCities() {
        // With all set to false only China is synced, so Tokyo, city 201, gets no Ctrip id.
        new CtripCityInvoke().execute(Map.of("all", "false"));

        assertEquals("1", fullCityId(101));
        assertEquals("2", fullCityId(102));
        assertEquals(null, fullCityId(201));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void allCountriesTagEachCityOnceAndLogOnlyFailedCountries() {
        List<DynamicObject> saved = (List<DynamicObject>) new CtripCityInvoke().execute(Map.of("all", "true"));

        // Each city is expected exactly once in the returned list, although both countries are
        // processed.
        assertEquals(List.of(101L, 102L, 201L, 202L), saved.stream().map(city -> (Long) city.getPkValue()).sorted().collect(Collectors.toList()));
        assertEquals("228", fullCityId(201));
        assertEquals("229", fullCityId(202));
        // Only Thailand, country 3, fails, so a single log row with status B and countryId 3 in
        // its request data is expected.
        DynamicObject log = QueryServiceHelper.queryOne("er_tripsynclog", "status,requestdata", null);
        assertEquals("B", log.getString("status"));
        assertEquals(3, JSON.parseObject(log.getString("requestdata")).getIntValue("countryId"));
        assertEquals(1, QueryServiceHelper.query("er_tripsynclog", "id", null).size());
    }

    @Test
    public void citiesAfterTheFiftiethChinaMatchAreMatchedOnTheRebuiltList() {
        // 第50个中国城市匹配后重建待匹配数据, 之后的日本城市按重建后的下标匹配
        StringBuilder divisions = new StringBuilder();
        StringBuilder cityRecords = new StringBuilder();
        // Adds 48 matchable Chinese cities, so together with Beijing and Shanghai China yields
        // exactly 50 matches.
        for (int i = 0; i < 48; i++) {
            china.getJSONObject(0).getJSONArray("prefectureLevelCityInfoList").add(JSON.parseObject(String.format("{\"cityId\": %d, \"cityName\": \"城%d\", \"cityEnName\": \"C%d\"}", 1000 + i, i, i)));
            divisions.append(String.format(",{\"id\": %d, \"name\": \"城%d市\", \"fullspell\": \"C%d\", \"country\": 1}", 1000 + i, i, i));
            cityRecords.append(String.format(",{\"id\": %d, \"admindivisionid\": %d}", 1000 + i, 1000 + i));
        }
        // Divisions and cities share the ids 1000 to 1047, so city 1047 is expected to receive
        // Ctrip id 1047.
        Store.loadJson("{\"bd_admindivision\": [" + divisions.substring(1) + "], \"er_city\": [" + cityRecords.substring(1) + "]}");

        new CtripCityInvoke().execute(Map.of("all", "true"));

        // The last added Chinese city and the Japanese cities processed after the rebuild are all
        // still expected to match.
        assertEquals("1047", fullCityId(1047));
        assertEquals("228", fullCityId(201));
        assertEquals("229", fullCityId(202));
    }

    @Test
    public void refusedTicketIsAnsweredWithTheRefusal() {
        // 密钥错误: 携程不发票据, 不带票据的请求得到拒绝的应答
        DynamicObject bizInfo = BusinessDataServiceHelper.loadSingle("er_bizinfo", "appsecurity", new QFilter[]{new QFilter("number", "=", "XIECHENG")});
        // A saved wrong secret makes the authentication built from er_bizinfo fail.
        bizInfo.set("appsecurity", "wrong");
        SaveServiceHelper.save(new DynamicObject[]{bizInfo});
        JSONObject request = new JSONObject();
        request.put("Auth", CorpSync.getAuthentification());

        // The country query is posted straight to the configured server URL, without going through
        // the city invoke.
        String answer = HttpServiceHelper.PostData(CorpSync.getServerUrl() + "/switchAPI/basedata/v2/getcountry", request.toJSONString());

        assertEquals("40001", JSON.parseObject(answer).getJSONObject("status").getString("errorCode"));
    }
}
