/*
 * Saves contract signing bills and checks that the save writes the signing details onto the linked
 * contract bill. Before each test, the store is reset with contract 1 in status E and three party
 * rows. signBill builds an unsaved sign bill with a date, a place and one person for each of three
 * parties. One test expects the contract to reach status F with the persons copied to its party
 * rows; the other expects a batch containing an unknown contract to keep nothing.
 */
package kd.fi.er.opplugin.publicbiz.bill.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ContractSignSaveOpTest {
    @Before
    public void loadContracts() {
        Store.clear();
        Store.loadJson("{\"er_contractbill\": [{\"id\": 1, \"billno\": \"HT-1\", \"billstatus\": \"E\","
                + " \"contractpartyentry\": [{\"id\": 11}, {\"id\": 12}, {\"id\": 13}]}]}");
    }

    /**
     * A new object is returned on every call, so a second call can serve as the reference for the
     * parsed sign date.
     */
    private static DynamicObject signBill(long contractId) {
        DynamicObject sign = BusinessDataServiceHelper.newDynamicObject("er_contractsignbill");
        sign.set("contractid", contractId);
        sign.set("signdate", "2026-12-01");
        sign.set("signaddress", "Shenzhen");
        sign.set("partaperson", "Li");
        sign.set("partbperson", "Wang");
        sign.set("partotherperson", "Zhao");
        return sign;
    }

    @Test
    public void signsContractAndCopiesEveryPartyPerson() {
        OperationResult result = OperationServiceHelper.executeOperate("save", "er_contractsignbill",
                new DynamicObject[]{signBill(1L)}, OperateOption.create());

        assertTrue(result.toString(), result.isSuccess());
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(1L, "er_contractbill");
        assertEquals("F", contract.getString("billstatus"));
        assertEquals("Shenzhen", contract.getString("signaddress"));
        // The sign date is set as a string, so the expected value is read back through getDate on
        // a fresh sign bill instead of being written out.
        assertEquals(signBill(1L).getDate("signdate"), contract.getDate("signdate"));
        DynamicObjectCollection parties = contract.getDynamicObjectCollection("contractpartyentry");
        // The part A, part B and other persons are expected on party rows 0, 1 and 2 in that
        // order.
        assertEquals("Li", parties.get(0).getString("partperson"));
        assertEquals("Wang", parties.get(1).getString("partperson"));
        assertEquals("Zhao", parties.get(2).getString("partperson"));
    }

    @Test
    public void failsWithoutSavingWhenTheContractIsMissing() {
        // Contract 99 is not in the store. Although the first bill of the batch is valid, the test
        // expects contract 1 to keep status E and no sign bill to be stored.
        OperationResult result = OperationServiceHelper.executeOperate("save", "er_contractsignbill",
                new DynamicObject[]{signBill(1L), signBill(99L)}, OperateOption.create());

        assertFalse(result.isSuccess());
        assertEquals("E", BusinessDataServiceHelper.loadSingle(1L, "er_contractbill").getString("billstatus"));
        assertEquals(0, QueryServiceHelper.query("er_contractsignbill", "id", null).size());
    }
}
