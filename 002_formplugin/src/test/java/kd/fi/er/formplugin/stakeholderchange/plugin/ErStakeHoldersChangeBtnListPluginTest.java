/*
 * Tests the list plugin that picks which stakeholder change button is visible and blocks repeated
 * pushes. The shared setup seeds one company whose stakeholderschange parameter is 1, one user and
 * one reimbursement bill. It also sets the request org to that company, so the parameter row
 * matches the current org. The tests then check button visibility, that a second push is refused
 * while an unaudited change bill exists, and that auditing the change bill lets the next push
 * through.
 */
package kd.fi.er.formplugin.stakeholderchange.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ErStakeHoldersChangeBtnListPluginTest {
    @Before
    public void setUp() {
        Store.clear();
        Store.loadJson("{\"bos_org\": [{\"id\": 100}], \"bos_user\": [{\"id\": 10, \"name\": \"Wang\"}],"
                + "\"er_emparameter\": [{\"company\": 100, \"key\": \"stakeholderschange\", \"value\": \"1\"}],"
                + "\"er_dailyreimbursebill\": [{\"id\": 1, \"billno\": \"BX-1\", \"applier\": 10, \"projectower\": [10]}]}");
        // Org 100 is the company of the parameter row; this id is what ties that parameter to the
        // list opened in each test.
        RequestContext.get().setOrgId(100L);
    }

    @Test
    public void companyParameterChoosesTheChangeButton() {
        ListView list = ListView.open("er_dailyreimbursebill");

        // With the parameter value 1, the flow button is shown and the direct changedprojectower
        // button is hidden.
        assertEquals(Boolean.FALSE, list.visible.get("changedprojectower"));
        assertEquals(Boolean.TRUE, list.visible.get("changestakeholderflow"));
    }

    @Test
    public void noSecondPushWhileAChangeIsInProgress() {
        ListView list = ListView.open("er_dailyreimbursebill");
        list.select(1L);
        list.itemClick("bar_pushstakeholders");
        // The second click finds the first change bill still unaudited, so it only posts the
        // in-progress notice. That leaves one shown form, one notification and one recorded
        // operation.
        list.itemClick("bar_pushstakeholders");

        assertEquals(1, list.shownForms.size());
        assertEquals(Collections.singletonList("对应单据已存在变更申请流程，请等流程结束后再进行变更。"), list.notifications);
        assertTrue(list.operations.size() == 1);
    }

    @Test
    public void anAuditedChangeNoLongerBlocksTheNextPush() {
        ListView list = ListView.open("er_dailyreimbursebill");
        list.select(1L);
        list.itemClick("bar_pushstakeholders");
        Object changePk = ((BillShowParameter) list.shownForms.get(0)).getPkId();
        // Auditing the pushed change bill ends its flow, so the next push is no longer blocked and
        // opens a second form.
        OperationResult audit = OperationServiceHelper.executeOperate("audit", "er_stakeholderchangebill", new Object[]{changePk}, OperateOption.create());
        list.itemClick("bar_pushstakeholders");

        assertTrue(audit.toString(), audit.isSuccess());
        assertEquals(2, list.shownForms.size());
    }
}
