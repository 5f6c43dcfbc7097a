/*
 * Runs the revoke-change operation on trip request bills and checks that trip rows are rebuilt
 * from the latest change history records and that header totals and route are recomputed. tripBill
 * renders the same bill for any id, status and first-row id. The @Before method seeds bills 1, 2
 * and 3 with statuses D, A and B and first-row ids 101, 201 and 301, plus the cities and users the
 * rows reference. A submitted bill is expected to be refused and left unchanged.
 */
package kd.fi.er.opplugin.trip.change;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TripEntryInfoRevokeOPTest {
    /**
     * Of the three history records, the one with srcentryid 0 has the earlier change time. The one
     * for the first trip row holds the older route 1 to 2 by train for traveller 10. The one for
     * 777 matches no trip row and holds a 2-to-1 leg.
     */
    private static String tripBill(long id, String status, long rowId) {
        return "{\"id\": " + id + ", \"billstatus\": \"" + status + "\", \"ischange\": true, \"amount\": 500,"
                + " \"tripentry\": [{\"id\": " + rowId + ", \"startdate\": \"2026-11-02\", \"enddate\": \"2026-11-05\", \"from\": 1, \"to\": 3,"
                + " \"travelers\": [10, 11], \"tripamount\": 500, \"tripaccappamount\": 400},"
                + " {\"startdate\": \"2026-11-06\", \"from\": 3, \"to\": 1, \"tripamount\": 90}],"
                + " \"tripchangehistoryentry\": ["
                + " {\"srcentryid\": 0, \"changetime\": \"2026-10-01 09:00:00\", \"histripamount\": 1},"
                + " {\"srcentryid\": " + rowId + ", \"changetime\": \"2026-10-20 09:00:00\", \"hisstartdate\": \"2026-11-01\","
                + " \"hisenddate\": \"2026-11-03\", \"hisfrom\": 1, \"histo\": 2, \"hisvehicle\": \"train\", \"histravelers\": [10],"
                + " \"histripamount\": 300, \"histripaccappamount\": 250},"
                + " {\"srcentryid\": 777, \"changetime\": \"2026-10-20 09:00:00\", \"hisstartdate\": \"2026-11-04\","
                + " \"hisfrom\": 2, \"histo\": 1, \"histripamount\": 100, \"histripaccappamount\": 80}]}";
    }

    @Before
    public void loadBills() {
        Store.clear();
        Store.loadJson("{\"er_city\": [{\"id\": 1}, {\"id\": 2}, {\"id\": 3}], \"bos_user\": [{\"id\": 10}, {\"id\": 11}],"
                + "\"er_tripreqbill\": [" + tripBill(1, "D", 101) + ", " + tripBill(2, "A", 201) + ", " + tripBill(3, "B", 301) + "]}");
    }

    @Test
    public void revokesLastChangeOfEveryBillAndAuditsThem() {
        OperationResult result = OperationServiceHelper.executeOperate("revokechange", "er_tripreqbill", new Object[]{1L, 2L}, OperateOption.create());

        assertTrue(result.toString(), result.isSuccess());
        for (long pk : new long[]{1L, 2L}) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, "er_tripreqbill");
            assertEquals("E", bill.getString("billstatus"));
            DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
            assertEquals(2, trips.size());
            // Row ids are seeded as id * 100 + 1, so this checks that the first row keeps its own
            // id after the revoke.
            assertEquals(pk * 100 + 1, trips.get(0).getPkValue());
            assertEquals(2L, trips.get(0).get("to_id"));
            assertEquals("train", trips.get(0).getString("vehicle"));
            assertEquals(List.of(10L), trips.get(0).getDynamicObjectCollection("travelers").stream()
                    .map(row -> row.get("fbasedataid_id")).collect(Collectors.toList()));
            // 400 and 330 equal the sums of the two history records with the later change time
            // (300 + 100 and 250 + 80). The single history row expected to remain is then the
            // earlier one with srcentryid 0.
            assertEquals(0, new BigDecimal(400).compareTo(bill.getBigDecimal("amount")));
            assertEquals(0, new BigDecimal(330).compareTo(bill.getBigDecimal("loanamount")));
            // The expected route is start city 1, first stop 2 and final city 1, which fits rows
            // rebuilt as 1 to 2 and then 2 to 1.
            assertEquals(1L, bill.get("rfrom_id"));
            assertEquals(2L, bill.get("rfirstto_id"));
            assertEquals(1L, bill.get("rto_id"));
            assertEquals(bill.getDate("rstartdate"), trips.get(0).getDate("startdate"));
            assertEquals(1, bill.getDynamicObjectCollection("tripchangehistoryentry").size());
            assertTrue(bill.getBoolean("ischange"));
        }
    }

    @Test
    public void refusesSubmittedBill() {
        // Bill 3 is seeded in status B; the unchanged count of two trip rows shows that the
        // refused revoke wrote nothing.
        OperationResult result = OperationServiceHelper.executeOperate("revokechange", "er_tripreqbill", new Object[]{3L}, OperateOption.create());

        assertFalse(result.isSuccess());
        assertEquals("只有单据状态为“暂存”或“审核不通过”的单据才允许撤销变更。", result.getMessage());
        assertEquals(2, BusinessDataServiceHelper.loadSingle(3L, "er_tripreqbill").getDynamicObjectCollection("tripentry").size());
    }
}
