/*
 * Checks which trip entry of trip request TR1 PlaneOrderBillTripId.match chooses for a plane
 * order. Traveler 10 has entries 101 (Beijing to Shanghai) and 102 (Shanghai to Guangzhou).
 * Traveler 11 has entry 103, which has the same cities and dates as 101. The orders name their
 * cities without the 市 suffix used in the er_city names, and each test expects the id of the
 * chosen entry.
 */
package kd.fi.er.business.trip.util.order.gettripid;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GetOrderBillTripIdTest {
    /**
     * Entry collection of request 1, loaded again before each test.
     */
    private DynamicObjectCollection trips;

    @Before
    public void loadData() {
        Store.clear();
        Store.loadJson("{\"er_city\": [{\"id\": 1, \"name\": \"北京市\"}, {\"id\": 2, \"name\": \"上海市\"}, {\"id\": 3, \"name\": \"广州市\"}],"
                + "\"bos_user\": [{\"id\": 10}, {\"id\": 11}, {\"id\": 12}],"
                + "\"er_tripreqbill\": [{\"id\": 1, \"billno\": \"TR1\", \"tripentry\": ["
                + " {\"id\": 101, \"from\": 1, \"to\": 2, \"startdate\": \"2026-11-02\", \"enddate\": \"2026-11-05\", \"travelers\": [10]},"
                + " {\"id\": 102, \"from\": 2, \"to\": 3, \"startdate\": \"2026-11-06\", \"enddate\": \"2026-11-08\", \"travelers\": [10]},"
                + " {\"id\": 103, \"from\": 1, \"to\": 2, \"startdate\": \"2026-11-02\", \"enddate\": \"2026-11-05\", \"travelers\": [11]}]}],"
                + "\"er_planebill\": ["
                + " {\"id\": 51, \"oabillnum\": \"TR1\", \"sourcetravelerid\": 10, \"fromcity\": \"上海\", \"tocity\": \"广州\", \"departdate\": \"2026-11-07\"},"
                + " {\"id\": 52, \"oabillnum\": \"TR1\", \"sourcetravelerid\": 11, \"fromcity\": \"北京\", \"tocity\": \"上海\", \"departdate\": \"2026-11-03\"},"
                + " {\"id\": 53, \"oabillnum\": \"TR1\", \"sourcetravelerid\": 12, \"fromcity\": \"上海\", \"tocity\": \"广州\", \"departdate\": \"2026-12-01\"},"
                + " {\"id\": 54, \"oabillnum\": \"TR1\", \"sourcetravelerid\": 10, \"fromcity\": \"深圳\", \"tocity\": \"上海\", \"departdate\": \"2026-11-07\"}]}");
        trips = BusinessDataServiceHelper.loadSingle(1L, "er_tripreqbill").getDynamicObjectCollection("tripentry");
    }

    /**
     * Loads the plane order with the given id and returns the entry id that match picks from
     * trips.
     */
    private Object match(long orderId) {
        DynamicObject order = BusinessDataServiceHelper.loadSingle(orderId, "er_planebill");
        return new PlaneOrderBillTripId().match(order, trips);
    }

    @Test
    public void matchesTheTripOfTheTravelerByCitiesAndDate() {
        // Order 51 is traveler 10 flying Shanghai to Guangzhou on a day inside entry 102's date
        // range.
        assertEquals(102L, match(51L));
    }

    @Test
    public void travelerComesBeforeCitiesAndDate() {
        // 103与101城市、日期相同, 出差人为11
        assertEquals(103L, match(52L));
        // 无出差人命中时按出发地与目的地
        assertEquals(102L, match(53L));
        // 出差人命中的行程中, 目的地命中优先于日期命中
        assertEquals(101L, match(54L));
    }
}
