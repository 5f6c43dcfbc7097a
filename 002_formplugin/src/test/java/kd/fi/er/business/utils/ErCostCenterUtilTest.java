/*
 * Runs ErCostCenterUtil against real daily and trip reimbursement bill forms. The data gives
 * company 2 its parameters, accounting org 10 as a leaf, org 20 with child 21 under view 10,
 * non-leaf cost center 42, and leaf centers 40 and 41 tied to departments 30 and 31 and to orgs 10
 * and 20. Each test calls the util methods in the order a form plugin would after a field change:
 * set the value, clear, then init or run the change handler. It then checks header, entry and trip
 * detail fields, notifications and page cache.
 */
package kd.fi.er.business.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormView;
import kd.bos.host.Store;

/**
 * 在费用报销单表单上运行(表单插件在 002, 所以测试放在这里)
 */
public class ErCostCenterUtilTest {
    /**
     * This is the tip expected whenever the cost company ends up empty, and it is compared with
     * view.notifications.
     */
    private static final String NO_COST_COMPANY = "费用承担公司为空，请联系管理员设置。";

    @Before
    public void loadOrgsAndCenters() {
        Store.clear();
        // 10 为末级核算组织; 20 在视图"10"下有下级 21; 部门 30、31
        Store.loadJson("{\"bos_org_viewschema\": [{\"id\": 100, \"number\": \"10\"}],"
                + " \"bos_org\": [{\"id\": 2, \"number\": \"C\"}, {\"id\": 10, \"number\": \"A1\"}, {\"id\": 20, \"number\": \"A2\"},"
                + " {\"id\": 21, \"number\": \"A21\", \"structure\": [{\"view\": 100, \"viewparent\": 20}]},"
                + " {\"id\": 30, \"number\": \"D30\"}, {\"id\": 31, \"number\": \"D31\"}],"
                + " \"bos_costcenter\": [{\"id\": 42, \"number\": \"CC\", \"isleaf\": false, \"accountorg\": 10, \"entryentity\": [{\"data\": 30}]},"
                + " {\"id\": 40, \"number\": \"CC1\", \"isleaf\": true, \"accountorg\": 10, \"entryentity\": [{\"data\": 30}]},"
                + " {\"id\": 41, \"number\": \"CC2\", \"isleaf\": true, \"accountorg\": 20, \"entryentity\": [{\"data\": 31}]}],"
                + " \"er_emparameter\": [{\"company\": 2, \"key\": \"costorgusemode\", \"value\": \"1\"},"
                + " {\"company\": 2, \"key\": \"expenseassumeshowtypes\", \"value\": \"2\"}],"
                + " \"er_dailyreimbursebill\": [{\"id\": 500, \"company\": 2, \"expenseentryentity\": [{\"id\": 501}, {\"id\": 502}]}],"
                + " \"er_tripreimbursebill\": [{\"id\": 600, \"company\": 2, \"tripentry\": [{\"id\": 601, \"entryentity\": [{\"id\": 611}]},"
                + " {\"id\": 602, \"entryentity\": [{\"id\": 621}, {\"id\": 622}]}]}]}");
    }

    private static FormView openBill() {
        return openBill("er_dailyreimbursebill", 500L);
    }

    private static FormView openBill(String formId, long pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return FormView.open(parameter);
    }

    /**
     * checkCostOrg takes a form plugin, so an anonymous AbstractFormPlugin is bound to the view
     * for the call.
     */
    private static boolean checkCostOrgOnSubmit(FormView view) {
        AbstractFormPlugin billPlugIn = new AbstractFormPlugin() {
        };
        billPlugIn.setView(view);
        return ErCostCenterUtil.checkCostOrg(billPlugIn, "1");
    }

    private static Object pk(IDataModel model, String key, int row) {
        return pk(model, key, row, -1);
    }

    /**
     * The shorter overload passes -1 as parent row and is used for header and top-level entry
     * fields, and comparing primary keys avoids comparing whole objects.
     */
    private static Object pk(IDataModel model, String key, int row, int parentRow) {
        return ErCommonUtils.getPk(model.getValue(key, row, parentRow));
    }

    @Test
    public void costDeptAndCostCenterChangesOnHeaderAndEntryRow() {
        FormView view = openBill();
        IDataModel model = view.getModel();

        // 表头费用承担部门变化: 带出部门的末级成本中心及其核算组织, 并下推到分录
        model.setValue("costdept", 30L);
        // Department 30 brings leaf center 40 instead of non-leaf 42, and its org 10 becomes the
        // cost company; passing true copies both to expense rows 0 and 1.
        ErCostCenterUtil.clearHeadCostCenter(model);
        ErCostCenterUtil.initHeadCostCenter(view, true);
        assertEquals(40L, pk(model, "std_costcenter", 0));
        assertEquals(10L, pk(model, "costcompany", 0));
        assertEquals(Arrays.asList(40L, 10L, 40L, 10L), Arrays.asList(pk(model, "std_entrycostcenter", 0),
                pk(model, "entrycostcompany", 0), pk(model, "std_entrycostcenter", 1), pk(model, "entrycostcompany", 1)));

        // 分录费用承担部门变化: 成本中心不关联新部门则清空, 再带出新部门的成本中心; 核算组织非末级不带出
        model.setValue("entrycostdept", 31L, 1);
        // Row 1 now has department 31, which center 40 is not linked to, so the center is cleared.
        // Init then brings center 41, but its org 20 has child 21, so entrycostcompany stays
        // empty.
        ErCostCenterUtil.clearEntryCostCenter(model, 1, "entrycostdept", "expenseentryentity");
        assertNull(model.getValue("std_entrycostcenter", 1));
        ErCostCenterUtil.initEntryCostCenter(model, "expenseentryentity", 1, -1);
        assertEquals(41L, pk(model, "std_entrycostcenter", 1));
        assertNull(model.getValue("entrycostcompany", 1));

        // 首行分录成本中心变化: 带到表头, 非末级的费用承担公司清空并提示
        model.setValue("std_entrycostcenter", 41L, 0);
        // Center 41 on the first row is copied to the header. Because org 20 is not a leaf, both
        // the row's and the header's cost company are cleared and exactly one tip is shown.
        ErCostCenterUtil.costEntryCenterChangeForPC(view, model.getValue("std_entrycostcenter", 0), 0);
        assertEquals(41L, pk(model, "std_costcenter", 0));
        assertNull(model.getValue("entrycostcompany", 0));
        assertNull(model.getValue("costcompany"));
        assertEquals(Collections.singletonList(NO_COST_COMPANY), view.notifications);
    }

    @Test
    public void submitNeedsCostCompanyAndCenter() {
        FormView view = openBill();
        // A center without a cost company fails the check, shows the tip once and stores "false"
        // under showCostCenterTip in the page cache.
        view.getModel().setValue("std_costcenter", 40L);

        assertFalse(checkCostOrgOnSubmit(view));
        assertEquals(Collections.singletonList(NO_COST_COMPANY), view.notifications);
        assertEquals("false", view.getPageCache().get("showCostCenterTip"));
    }

    @Test
    public void nonLeafCostCompanyIsClearedAfterTheTipWasShownOnce() {
        FormView view = openBill();
        IDataModel model = view.getModel();
        // The first check sets the page cache flag, so the show value computed below is false and
        // the header change clears the company without a further notification.
        checkCostOrgOnSubmit(view);
        int tips = view.notifications.size();

        model.setValue("std_costcenter", 41L);
        boolean show = !"false".equals(view.getPageCache().get("showCostCenterTip"));
        ErCostCenterUtil.headCostCenterChange(view, model.getValue("std_costcenter"), show);

        assertNull(model.getValue("costcompany"));
        assertNull(model.getValue("entrycostcompany", 0));
        assertEquals(tips, view.notifications.size());
    }

    @Test
    public void costCenterChangesOnATripBillReachTheTripRowsAndTheirDetails() {
        FormView view = openBill("er_tripreimbursebill", 600L);
        IDataModel model = view.getModel();

        // 表头成本中心变化: 费用承担公司, 每个行程及其明细的成本中心和费用承担公司
        model.setValue("std_costcenter", 40L);
        // On the trip bill, header center 40 sets cost company 10 and copies 40 and 10 to every
        // trip row and its details, as checked on trip 1 and its detail 1.
        ErCostCenterUtil.costCenterChangeForTrip(view, model.getValue("std_costcenter"));
        assertEquals(10L, pk(model, "costcompany", 0));
        assertEquals(Arrays.asList(40L, 10L, 40L, 10L), Arrays.asList(pk(model, "std_entrycostcenter", 1), pk(model, "entrycostcompany", 1),
                pk(model, "travelcostcenter", 1, 1), pk(model, "travelcostcompany", 1, 1)));

        // 行程成本中心变化: 同步到该行程的明细, 非末级的费用承担公司清空
        model.setValue("std_entrycostcenter", 41L, 1);
        // Trip 1 changed to center 41 loses its cost company because org 20 is not a leaf. Its
        // detail takes 41 with no company, while trip 0's detail keeps 40.
        ErCostCenterUtil.costEntryCenterChangeForTripPC(view, model.getValue("std_entrycostcenter", 1), 1);
        assertNull(model.getValue("entrycostcompany", 1));
        assertEquals(41L, pk(model, "travelcostcenter", 0, 1));
        assertNull(model.getValue("travelcostcompany", 0, 1));
        assertEquals(40L, pk(model, "travelcostcenter", 0, 0));

        // 明细成本中心变化: 带出该明细的费用承担公司
        model.setValue("travelcostcenter", 40L, 0, 1);
        // Only the edited detail (row 0 of trip 1) gets cost company 10, and its sibling detail
        // keeps an empty company.
        ErCostCenterUtil.travelEntryCostCenterChangeForPC(view, model.getValue("travelcostcenter", 0, 1), 0, 1);
        assertEquals(10L, pk(model, "travelcostcompany", 0, 1));
        assertNull(model.getValue("travelcostcompany", 1, 1));
    }
}
