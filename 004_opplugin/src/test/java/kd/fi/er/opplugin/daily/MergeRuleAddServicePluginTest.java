/*
 * Tests saving merge rule configurations, which need a number and may not repeat the number, name
 * or bill type of a stored rule. Rule R1 named Daily for daily reimbursement bills is seeded
 * before each test.
 */
package kd.fi.er.opplugin.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class MergeRuleAddServicePluginTest {
    @Before
    public void loadRules() {
        Store.clear();
        Store.loadJson("{\"er_mergerulecfg\": [{\"id\": 1, \"number\": \"R1\", \"name\": \"Daily\", \"billtype\": \"er_dailyreimbursebill\"}]}");
    }

    private static DynamicObject rule(String number, String name, String billtype) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("er_mergerulecfg");
        rule.set("number", number);
        rule.set("name", name);
        rule.set("billtype", billtype);
        return rule;
    }

    private static OperationResult save(DynamicObject... rules) {
        return OperationServiceHelper.executeOperate("save", "er_mergerulecfg", rules, OperateOption.create());
    }

    @Test
    public void savesUniqueRuleAndResavesItself() {
        assertTrue(save(rule("R2", "Trip", "er_tripreimbursebill")).isSuccess());
        assertTrue(QueryServiceHelper.exists("er_mergerulecfg", new QFilter[]{new QFilter("number", "=", "R2")}));
        // Resaving the stored rule must not count as a duplicate of itself.
        assertTrue(save(BusinessDataServiceHelper.loadSingle(1L, "er_mergerulecfg")).isSuccess());
    }

    @Test
    public void checksEveryRuleOfTheSave() {
        // Each of the four rules breaks one check: an empty number, the number R1, the name Daily
        // and the daily bill type; all four messages come back in that order.
        OperationResult result = save(rule("", "A", "x"), rule("R1", "B", "y"), rule("R3", "Daily", "z"),
                rule("R4", "C", "er_dailyreimbursebill"));

        assertFalse(result.isSuccess());
        assertEquals("\"编码\"不能为空。\n\"编码\"已经存在，不允许重复。\n\"名称\"已经存在，不允许重复。\n\"单据类型\"已经存在，不允许重复。",
                result.getMessage());
        // Only the seeded rule remains, so no rule of the failing batch was stored.
        assertEquals(1, QueryServiceHelper.query("er_mergerulecfg", "id", null).size());
    }
}
