/*
 * Tests the mobile picker that chooses a reimburser for a daily reimbursement bill. openPicker
 * builds an org tree of company 1, its department 2 and department 3 under 2, plus a separate
 * company 4. It adds four users with one department each and sets company 1's
 * scopeofmultireimburser parameter. It then opens a bill, fills applier, company and org, and
 * shows the picker from that bill with ismultireimburser true. The picker is opened only after
 * showForm, and its company is checked to be 1 with the reimburser field visible.
 */
package kd.fi.er.formplugin.daily.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Store;

public class DailyReimburseBillSetReimCtlDeptSecondMobPluginTest {
    private static FormView openPicker(String companyScope) {
        Store.clear();
        // The users sit in these orgs: user 10 in 2, user 11 in 3, user 12 in 4, and user 13 in 1.
        Store.loadJson("{\"bos_org\": [{\"id\": 1, \"masterid\": 1, \"iscompany\": true}, {\"id\": 2, \"masterid\": 2, \"parent\": 1},"
                + " {\"id\": 3, \"masterid\": 3, \"parent\": 2}, {\"id\": 4, \"masterid\": 4, \"iscompany\": true}],"
                + "\"bos_user\": [{\"id\": 10, \"entryentity\": [{\"dpt\": 2}]}, {\"id\": 11, \"entryentity\": [{\"dpt\": 3}]},"
                + " {\"id\": 12, \"entryentity\": [{\"dpt\": 4}]}, {\"id\": 13, \"entryentity\": [{\"dpt\": 1}]}],"
                + "\"er_emparameter\": [{\"company\": 1, \"key\": \"scopeofmultireimburser\", \"value\": \"" + companyScope + "\"}]}");
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId("er_dailyreimbursebill_mob");
        FormView parent = FormView.open(bill);
        // These values are set on the parent before the picker is shown, and the picker's
        // company_id is then expected to be 1.
        parent.getModel().setValue("applier", 10L);
        parent.getModel().setValue("company", 1L);
        parent.getModel().setValue("org", 2L);
        FormShowParameter picker = new FormShowParameter();
        picker.setFormId("er_setreimburser_mob");
        picker.setCustomParam("ismultireimburser", true);
        parent.showForm(picker);

        FormView view = FormView.open(picker);
        assertEquals(1L, view.getModel().getDataEntity().get("company_id"));
        assertEquals(Boolean.TRUE, view.visible.get("reimburser"));
        return view;
    }

    private static List<Object> reimburserChoices(String companyScope) {
        // The ids are sorted so the comparison does not depend on the order the F7 returns them
        // in.
        return openPicker(companyScope).openF7("reimburser", 0).stream().map(user -> user.getPkValue()).sorted().collect(Collectors.toList());
    }

    @Test
    public void reimbursersOfTheCompanyAndItsOrgsWhenTheScopeIsTheCompany() {
        // Scope "1" offers users anywhere under company 1: 10 in org 2, 11 in org 3 and 13 in org
        // 1. User 12 is under company 4 and is left out.
        assertEquals(Arrays.asList(10L, 11L, 13L), reimburserChoices("1"));
    }

    @Test
    public void reimbursersOfTheReimbursingOrgOtherwise() {
        // Scope "0" offers only the users of org 2, the bill's org, so user 11 in the child org 3
        // is excluded.
        assertEquals(Collections.singletonList(10L), reimburserChoices("0"));
    }

    @Test
    public void okReturnsTheReimburserAndCompanyAndCloses() {
        FormView view = openPicker("1");
        view.edit("reimburser", 11L, 0);

        view.click("btnok");

        assertTrue(view.isClosed());
        // OK closes the picker and returns the chosen user 11 together with company 1.
        assertEquals(Map.of("reimburser", 11L, "company", 1L), view.getReturnData());
    }
}
