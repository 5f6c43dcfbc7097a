/*
 * Tests fee standard control on the daily apply bill form. DATA sets up company 1 with
 * feestandardcontrol on, user 10 at reimburse level 80 for company 1 and a meeting standard type
 * with a city dimension. It also holds standard 200: 300 in city 90, calculated as feestandardamt
 * * daysnum and limited to twice a month. openBill builds a bill for a given company and applier
 * with one row of item 70, 2 days and approved amount 500, and the tests edit rows and check the
 * linked standard, description, control amount and over-limit flag.
 */
package kd.fi.er.formplugin.amount.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;
import kd.bos.host.Store;

public class FeeStandardControlFormPluginTest {
    /** Fee standards of a meeting: 300 a day in Shanghai, at most twice a month; company 3 has them off. */
    public static final String DATA = "\"bos_org\": [{\"id\": 1}, {\"id\": 3}], \"bos_user\": [{\"id\": 10}, {\"id\": 11}],"
            + "\"er_emparameter\": [{\"company\": 1, \"key\": \"feestandardcontrol\", \"value\": \"1\"}],"
            + "\"bd_currency\": [{\"id\": 100, \"sign\": \"¥\", \"amtprecision\": 2}], \"er_reimburselevel\": [{\"id\": 80}],"
            + "\"er_reimbursesetting\": [{\"id\": 10, \"auditstatus\": \"C\"}],"
            + "\"er_reimbursesetting_rel\": [{\"user\": 10, \"company\": 1, \"reimburselevel\": 80}],"
            + "\"er_city\": [{\"id\": 90}, {\"id\": 91}],"
            + "\"er_expenseitemedit\": [{\"id\": 70, \"number\": \"HY\", \"createorg\": 1, \"isreimburseamountctl\": \"3\"},"
            + " {\"id\": 71, \"number\": \"JT\", \"createorg\": 1, \"isreimburseamountctl\": \"1\"},"
            + " {\"id\": 72, \"number\": \"ZS\", \"createorg\": 1, \"isreimburseamountctl\": \"3\"}],"
            + "\"er_standard_dimension\": [{\"id\": 50, \"number\": \"city\"}],"
            + "\"er_standard_type\": [{\"id\": 60, \"number\": \"meetting\", \"name\": \"会议\", \"dimension\": [50], \"entryentity\": [{\"expenseitem\": 70}]}],"
            + "\"er_standard\": [{\"id\": 200, \"createorg\": 1, \"stardardtype\": 60, \"expenseitem\": 70, \"reimburselevel\": 80, \"currency\": 100,"
            + " \"enable\": \"1\", \"standardamount\": 300, \"calcexpr\": \"feestandardamt * daysnum\", \"ctlperiod\": \"month\", \"ctlnumber\": 2, \"city\": 90}]";

    /**
     * Company 1 with applier 10 has fee standards on, while company 3 has no feestandardcontrol
     * parameter and user 11 has no reimburse level, which the last test relies on.
     */
    private static FormView openBill(long company, long applier) {
        Store.clear();
        Store.loadJson("{" + DATA + ", \"er_dailyapplybill\": [{\"id\": 1, \"company\": " + company + ", \"applier\": " + applier + ","
                + " \"reimbursetype\": \"meetting\", \"expenseentryentity\": [{\"expenseitem\": 70, \"entrycurrency\": 100, \"reimburselevel\": 80,"
                + " \"entrycostcompany\": 1, \"daysnum\": 2, \"expeapproveamount\": 500}]}]}");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("er_dailyapplybill");
        parameter.setPkId(1L);
        return FormView.open(parameter);
    }

    @Test
    public void rowsFollowTheirFeeStandardAsTheUserEdits() {
        FormView view = openBill(1, 10);
        IDataModel model = view.getModel();
        // reimbursetype meetting selects standard type 60 by number, the title is built from its
        // name 会议, and the happendate column header becomes 预计日期.
        assertEquals("会议申请单", view.getFormTitle().toString());
        assertEquals("预计日期", ((EntryGrid) view.getControl("expenseentryentity")).getColumnProperty("happendate", "header"));
        assertTrue(view.visible.get("daysnum") && !view.visible.get("goodsnum"));
        assertTrue((Boolean) model.getValue("openfeestand"));

        // City 90 matches standard 200 on item, level and city. The description joins sign,
        // 2-digit amount and ctlnumber per ctlperiod, and controlamt is 300 × 2 days = 600, so
        // approved amount 500 is not over.
        view.edit("city", 90L, 0);
        assertEquals(200L, ((DynamicObject) model.getValue("feestandid", 0)).getPkValue());
        assertEquals("¥300.00/次; 2次/月", model.getValue("feestandarddesc", 0));
        assertEquals(0, new BigDecimal(600).compareTo((BigDecimal) model.getValue("controlamt", 0)));
        assertFalse((Boolean) model.getValue("isover", 0));

        // 700 exceeds 600 and is flagged as over, and raising daysnum to 3 makes controlamt 900,
        // so 700 is no longer over.
        view.edit("expeapproveamount", 700, 0);
        assertTrue((Boolean) model.getValue("isover", 0));
        view.edit("daysnum", 3, 0);
        assertEquals(0, new BigDecimal(900).compareTo((BigDecimal) model.getValue("controlamt", 0)));
        assertFalse((Boolean) model.getValue("isover", 0));

        // No standard exists for city 91, so the link is cleared and the description says no
        // standard is set.
        view.edit("city", 91L, 0);
        assertNull(model.getValue("feestandid", 0));
        assertEquals("未设置标准", model.getValue("feestandarddesc", 0));

        // A new row takes level 80 from applier 10 at company 1, and item 71, which has
        // isreimburseamountctl "1", is described as not under fee standard control.
        int row = view.addRow("expenseentryentity");
        assertEquals(80L, ((DynamicObject) model.getValue("reimburselevel", row)).getPkValue());
        view.edit("expenseitem", 71L, row);
        assertEquals("非费用标准控制", model.getValue("feestandarddesc", row));

        // Only 70 is offered. Item 72 also has "3" and company 1 but is not in type 60's item
        // entries, and 71 has "1".
        List<Object> items = view.openF7("expenseitem", 0).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(List.of(70L), items);
    }

    @Test
    public void aNewBillWhoseStandardTypeNeedsAMissingFieldIsClosed() {
        Store.clear();
        // The type entertainment needs dimension hotellevel, which the bill rows have no field
        // for, so opening a new bill asks for confirmation naming hotellevel, and answering Yes
        // closes the form.
        Store.loadJson("{" + DATA + ", \"bos_user\": [{\"id\": 10, \"entryentity\": [{\"dpt\": 1}]}], \"bos_org\": [{\"id\": 1, \"iscompany\": true}],"
                + " \"er_standard_dimension\": [{\"id\": 51, \"number\": \"hotellevel\"}],"
                + " \"er_standard_type\": [{\"id\": 61, \"number\": \"entertainment\", \"name\": \"招待\", \"dimension\": [51]}]}");
        RequestContext.get().setCurrUserId(10L);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("er_dailyapplybill");
        parameter.setCustomParam("reimbursetype", "entertainment");
        FormView view = FormView.open(parameter);

        assertEquals(List.of("当前单据的分录字段与标准类型的业务维度不匹配，请联系管理员设置【hotellevel】"), view.confirms);
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(view.isClosed());
    }

    @Test
    public void withFeeStandardsOffNewRowsGetNoLevel() {
        FormView view = openBill(3, 11);

        // For company 3 and user 11 a new row gets no reimburse level, and openfeestand is false.
        int row = view.addRow("expenseentryentity");

        assertNull(view.getModel().getValue("reimburselevel", row));
        assertFalse((Boolean) view.getModel().getValue("openfeestand"));
    }
}
