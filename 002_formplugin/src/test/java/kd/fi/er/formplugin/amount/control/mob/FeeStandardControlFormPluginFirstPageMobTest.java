/*
 * Checks that copying a mobile daily apply bill of the meeting type fills each expense row's fee
 * standard fields and sets the meeting caption. The test loads the shared DATA from
 * FeeStandardControlFormPluginTest with the BILL record appended, then copies bill 1 through
 * FormView.copy.
 */
package kd.fi.er.formplugin.amount.control.mob;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.fi.er.formplugin.amount.control.FeeStandardControlFormPluginTest;

public class FeeStandardControlFormPluginFirstPageMobTest {
    /**
     * BILL starts with a comma so it can follow DATA inside a single JSON object. The second-page
     * mobile test appends it the same way.
     */
    static final String BILL = ", \"er_dailyapplybill\": [{\"id\": 1, \"company\": 1, \"applier\": 10, \"reimbursetype\": \"meetting\","
            + " \"expenseentryentity\": [{\"expenseitem\": 70, \"entrycurrency\": 100, \"reimburselevel\": 80, \"city\": 90, \"daysnum\": 2, \"expeapproveamount\": 700}]}]";

    @Test
    public void aCopiedMobileBillGetsItsFeeStandardsAndTheMeetingCaption() {
        Store.clear();
        Store.loadJson("{" + FeeStandardControlFormPluginTest.DATA + BILL + "}");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("er_dailyapplybill_mob");
        parameter.setCustomParam("reimbursetype", "meetting");

        FormView view = FormView.copy(parameter, 1L);

        // The caption is written onto the show parameter itself, chosen from the reimbursetype
        // custom parameter "meetting".
        assertEquals("会议申请单", parameter.getCaption());
        IDataModel model = view.getModel();
        assertEquals("¥300.00/次; 2次/月", model.getValue("feestandarddesc", 0));
        // The control amount is 300 per day times daysnum 2, which gives 600. The row's approved
        // 700 is above that, so isover is true.
        assertEquals(0, new BigDecimal(600).compareTo((BigDecimal) model.getValue("controlamt", 0)));
        assertEquals(true, model.getValue("isover", 0));
    }
}
