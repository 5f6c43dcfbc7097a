/*
 * Drives the fee standard form er_standard through FormView and checks how its fields react.
 * openStandard loads two companies with different base currencies and expense items with different
 * isreimburseamountctl values. It also loads two standard types with one dimension each, city and
 * treatway, and standard 200 of type 60 for company 1. The tests edit the type and the cost
 * company and open a new standard, then check visibility, required flags, F7 lists and derived
 * values.
 */
package kd.fi.er.formplugin.amount.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.FormView;
import kd.bos.host.Store;

public class FeeStandardAddPluginTest {
    private static FormView openStandard() {
        Store.clear();
        Store.loadJson("{\"bd_currency\": [{\"id\": 100}, {\"id\": 101}],"
                + "\"bos_org\": [{\"id\": 1, \"iscompany\": true, \"basecurrency\": 100}, {\"id\": 2, \"iscompany\": true, \"basecurrency\": 101}],"
                + "\"er_city\": [{\"id\": 90}],"
                + "\"er_expenseitemedit\": [{\"id\": 70, \"createorg\": 1, \"isreimburseamountctl\": \"3\"},"
                + " {\"id\": 71, \"createorg\": 1, \"isreimburseamountctl\": \"1\"}, {\"id\": 72, \"createorg\": 2, \"isreimburseamountctl\": \"3\"}],"
                + "\"er_standard_dimension\": [{\"id\": 50, \"number\": \"city\"}, {\"id\": 51, \"number\": \"treatway\"}],"
                + "\"er_standard_type\": [{\"id\": 60, \"dimension\": [50]}, {\"id\": 61, \"dimension\": [51]}],"
                + "\"er_standard\": [{\"id\": 200, \"createorg\": 1, \"costcompany\": 1, \"currency\": 100, \"stardardtype\": 60, \"expenseitem\": 70, \"city\": 90}]}");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("er_standard");
        parameter.setPkId(200L);
        return FormView.open(parameter);
    }

    @Test
    public void dimensionFieldsCurrencyAndItemsFollowTypeAndCostCompany() {
        FormView view = openStandard();
        assertTrue(view.visible.get("fieldsetpanelap") && view.visible.get("city") && !view.visible.get("treatway"));
        assertTrue(((FieldEdit) view.getControl("city")).isMustInput());
        // The expense item F7 lists 70 and 72, which both have isreimburseamountctl "3", and
        // leaves out 71 with "1"; item 72 is listed even though it was created by org 2.
        List<Object> items = view.openF7("expenseitem", 0).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(List.of(70L, 72L), items);

        // Switching to type 61, whose only dimension is treatway, clears city, hides it and makes
        // treatway visible and required.
        view.edit("stardardtype", 61L, 0);
        assertNull(view.getModel().getValue("city"));
        assertTrue(view.visible.get("treatway") && !view.visible.get("city"));
        assertTrue(((FieldEdit) view.getControl("treatway")).isMustInput());

        // Cost company 2 brings its base currency 101 and clears the expense item.
        view.edit("costcompany", 2L, 0);
        assertEquals(101L, ((DynamicObject) view.getModel().getValue("currency")).getPkValue());
        assertNull(view.getModel().getValue("expenseitem"));
    }

    @Test
    public void clearingTheTypeHidesTheDimensionPanel() {
        FormView view = openStandard();

        // With no type selected the whole dimension panel is hidden.
        view.edit("stardardtype", null, 0);

        assertFalse(view.visible.get("fieldsetpanelap"));
    }

    @Test
    public void newStandardTakesTheUsersCompanyAndItsCurrency() {
        openStandard();
        // The extra org and user are loaded on top of openStandard's data, so the company found
        // from user 10's department 3, whose parent is 2, still has base currency 101.
        Store.loadJson("{\"bos_org\": [{\"id\": 3, \"parent\": 2}], \"bos_user\": [{\"id\": 10, \"entryentity\": [{\"dpt\": 3}]}]}");
        RequestContext.get().setCurrUserId(10L);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("er_standard");

        FormView view = FormView.open(parameter);

        assertEquals(2L, ((DynamicObject) view.getModel().getValue("costcompany")).getPkValue());
        assertEquals(101L, ((DynamicObject) view.getModel().getValue("currency")).getPkValue());
    }
}
