/*
 * Tests the mobile "my fee standards" form, which lists the enabled fee standards for the current
 * user's reimbursement level in a company. openMyStandards empties the in-memory store and loads
 * one company, two users, a currency, two levels and three standards. It then sets the current
 * user and opens the form, and each test reads the form's entry grid. Every test calls the helper
 * first, because Store.clear drops whatever an earlier test loaded.
 */
package kd.fi.er.formplugin.amount.control;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Store;

public class FeeStandardQueryPersonalMobTest {
    private static FormView openMyStandards(long userId) {
        Store.clear();
        // Both settings link their user to company 1 and level 80, but setting 10 is audited ("C")
        // and setting 11 is not ("A"). Standard 200 is enabled for level 80. Standard 201 belongs
        // to level 81, and standard 202 has enable "0", so only 200 can show for user 10.
        Store.loadJson("{\"bos_org\": [{\"id\": 1}], \"bos_user\": [{\"id\": 10}, {\"id\": 11}],"
                + "\"bd_currency\": [{\"id\": 100, \"sign\": \"¥\", \"amtprecision\": 2}], \"er_reimburselevel\": [{\"id\": 80}, {\"id\": 81}],"
                + "\"er_reimbursesetting\": [{\"id\": 10, \"auditstatus\": \"C\"}, {\"id\": 11, \"auditstatus\": \"A\"}],"
                + "\"er_reimbursesetting_rel\": [{\"user\": 10, \"company\": 1, \"reimburselevel\": 80}, {\"user\": 11, \"company\": 1, \"reimburselevel\": 80}],"
                + "\"er_standard_type\": [{\"id\": 60}], \"er_expenseitemedit\": [{\"id\": 70}],"
                + "\"er_standard\": [{\"id\": 200, \"createorg\": 1, \"reimburselevel\": 80, \"enable\": \"1\", \"stardardtype\": 60, \"expenseitem\": 70,"
                + " \"currency\": 100, \"standardamount\": 300, \"ctlnumber\": 2, \"ctlperiod\": \"month\", \"dimension\": \"上海\"},"
                + " {\"id\": 201, \"createorg\": 1, \"reimburselevel\": 81, \"enable\": \"1\", \"currency\": 100, \"standardamount\": 500},"
                + " {\"id\": 202, \"createorg\": 1, \"reimburselevel\": 80, \"enable\": \"0\", \"currency\": 100, \"standardamount\": 800}]}");
        // The user is set on the request context before the form opens, so the form lists that
        // user's standards.
        RequestContext.get().setCurrUserId(userId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("er_myfeestandard_mob");
        return FormView.open(parameter);
    }

    @Test
    public void listsTheStandardsOfTheUsersLevel() {
        DynamicObjectCollection rows = openMyStandards(10).getModel().getEntryEntity("entryentity");

        // Traced: of the three standards, only 200 passes both the level filter and the enable
        // filter.
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        // The text is built from the currency sign, the amount 300 at precision 2, and control
        // number 2 with period month.
        assertEquals("¥300.00/次; 2次/月", row.getString("feestandstr"));
        assertEquals(60L, row.getDynamicObject("stardardtype").getPkValue());
        assertEquals(70L, row.getDynamicObject("expenseitem").getPkValue());
        assertEquals("上海", row.getString("dimension"));
    }

    @Test
    public void aSettingNotYetAuditedShowsNone() {
        FormView view = openMyStandards(11);

        // User 11's setting has status "A", so no rows are listed and datatag stays 0.
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(0, view.getModel().getValue("datatag"));
    }
}
