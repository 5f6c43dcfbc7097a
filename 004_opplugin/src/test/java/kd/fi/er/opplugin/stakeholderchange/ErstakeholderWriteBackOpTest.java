/*
 * Audits one stakeholder change bill and checks how its rows are written back to the daily
 * reimbursement bills they name by bill number. Each change row gives a bill type and number, plus
 * the applier and stakeholders that bill should end with. The seeded bill tracker marks BX-2 as
 * already pushed to a stakeholder change bill, and no bill BX-9 exists. Afterwards, each
 * reimbursement bill and the change bill are loaded again to see which values were taken over.
 */
package kd.fi.er.opplugin.stakeholderchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ErstakeholderWriteBackOpTest {
    /**
     * Reads the base-data ids of the multi-select projectower field in row order, so comparing
     * with List.of also checks the order.
     */
    private static List<Object> stakeholders(DynamicObject bill) {
        return bill.getDynamicObjectCollection("projectower").stream().map(row -> row.get("fbasedataid_id")).collect(Collectors.toList());
    }

    @Test
    public void auditWritesApplierAndStakeholdersBackUnlessPushed() {
        Store.clear();
        Store.loadJson("{\"bos_user\": [{\"id\": 10}, {\"id\": 11}, {\"id\": 12}, {\"id\": 13}, {\"id\": 14}],"
                + "\"er_dailyreimbursebill\": [{\"id\": 1, \"billno\": \"BX-1\", \"applier\": 10, \"projectower\": [11]},"
                + " {\"id\": 2, \"billno\": \"BX-2\", \"applier\": 10, \"projectower\": [11]}, {\"id\": 3, \"billno\": \"BX-3\", \"applier\": 10}],"
                + "\"botp_billtracker\": [{\"sourceentity\": \"er_dailyreimbursebill\", \"sourceid\": 2,"
                + " \"targetentity\": \"er_stakeholderchangebill\", \"targetid\": 99}],"
                + "\"er_stakeholderchangebill\": [{\"id\": 50, \"billstatus\": \"B\", \"changeentryentity\": ["
                + " {\"oribilltype\": \"er_dailyreimbursebill\", \"oribillno\": \"BX-1\", \"applierafter\": 12, \"stakeholderafter\": [13, 14]},"
                + " {\"oribilltype\": \"er_dailyreimbursebill\", \"oribillno\": \"BX-2\", \"applierafter\": 12, \"stakeholderafter\": [13]},"
                + " {\"oribilltype\": \"er_dailyreimbursebill\", \"oribillno\": \"BX-3\", \"stakeholderafter\": [14]},"
                + " {\"oribilltype\": \"er_dailyreimbursebill\", \"oribillno\": \"BX-9\", \"applierafter\": 12}]}]}");

        OperationResult result = OperationServiceHelper.executeOperate("audit", "er_stakeholderchangebill", new Object[]{50L}, OperateOption.create());

        assertTrue(result.toString(), result.isSuccess());
        // BX-1 takes both the new applier 12 and stakeholders 13 and 14, which replace 11.
        DynamicObject changed = BusinessDataServiceHelper.loadSingle(1L, "er_dailyreimbursebill");
        assertEquals(12L, changed.get("applier_id"));
        assertEquals(List.of(13L, 14L), stakeholders(changed));
        // Because of its tracker row, BX-2 keeps applier 10 and stakeholder 11, even though its
        // change row asks for 12 and 13.
        DynamicObject pushed = BusinessDataServiceHelper.loadSingle(2L, "er_dailyreimbursebill");
        assertEquals(10L, pushed.get("applier_id"));
        assertEquals(List.of(11L), stakeholders(pushed));
        // BX-3's change row gives no applierafter, so the expected applier is still 10 while its
        // stakeholders become 14. The BX-9 row matches no bill, yet the audit is still expected to
        // succeed.
        DynamicObject noStakeholders = BusinessDataServiceHelper.loadSingle(3L, "er_dailyreimbursebill");
        assertEquals(10L, noStakeholders.get("applier_id"));
        assertEquals(List.of(14L), stakeholders(noStakeholders));
        // The audit is expected to move the change bill from status B to E.
        assertEquals("E", BusinessDataServiceHelper.loadSingle(50L, "er_stakeholderchangebill").getString("billstatus"));
    }
}
