/*
 * On save, copies signing details from each contract sign bill onto the contract bill it
 * references and writes those contracts back. onPreparePropertys lists the fields that
 * beginOperationTransaction later reads from the sign bills, so they are loaded before the event
 * runs. For each sign bill, the contract is loaded by contractid, its status is set to "F", and
 * the signing date, addresses and party persons are copied over. All updated contracts are then
 * saved in one batch call.
 */
package kd.fi.er.opplugin.publicbiz.bill.contract;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ContractSignSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only keys listed here are loaded on the operation's data entities, so every field read
        // below by get(...) must appear in this list.
        e.getFieldKeys().add("signdate");
        e.getFieldKeys().add("er_contractbill");
        e.getFieldKeys().add("contractid");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("signaddress");
        e.getFieldKeys().add("signaddressdetail");
        e.getFieldKeys().add("contractpartyentry");
        e.getFieldKeys().add("partaperson");
        e.getFieldKeys().add("partotherperson");
        e.getFieldKeys().add("partaperson");
        e.getFieldKeys().add("partbperson");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		String operateKey = e.getOperationKey();
		DynamicObject[] contractSignBills = e.getDataEntities();

		//保存操作时，合同注册
		if (StringUtils.equals("save", operateKey)) {
		    // Updated contracts are collected here so that a single save call after the loop
		    // writes them all.
		    List<DynamicObject> contList = new ArrayList<DynamicObject>(1);
			for (int i = 0; i < contractSignBills.length; i++) {
				DynamicObject contractSignBill = contractSignBills[i];
		        // The full contract is loaded separately, so every change below goes to the
		        // er_contractbill record and not to the sign bill.
		        DynamicObject contract = BusinessDataServiceHelper.loadSingle(
		        		(Long) contractSignBill.get("contractid"), 
		        		"er_contractbill");
		        contract.set("billstatus", "F");//已签订
		        // The signing date and both address fields are copied over unchanged.
		        contract.set("signdate", contractSignBill.get("signdate"));
		        contract.set("signaddress", contractSignBill.get("signaddress"));
		        contract.set("signaddressdetail", contractSignBill.get("signaddressdetail"));
				DynamicObjectCollection contractpartyentry = contract.getDynamicObjectCollection("contractpartyentry");
				// Party persons are copied when the contract has two party rows or more. Row 0 gets
				// party A, row 1 gets party B and row 2, if there is one, the other party.
				if (contractpartyentry.size() >= 2) {
			        DynamicObject partyEntryA = contractpartyentry.get(0);
			        partyEntryA.set("partperson",contractSignBill.get("partaperson"));
			        DynamicObject partyEntryB = contractpartyentry.get(1);
			        partyEntryB.set("partperson",contractSignBill.get("partbperson"));
			        if(contractpartyentry.size() > 2){
						DynamicObject otherPeartyEntry = contractpartyentry.get(2);
						otherPeartyEntry.set("partperson",contractSignBill.get("partotherperson"));
					}
				}
				if (!contractpartyentry.isEmpty()) {
					contract.getDynamicObjectCollection("contractpartyentry").get(0);
				}
			    
				contList.add(contract);
			}
	        // One batch save covers every contract changed in the loop; when the operation carries
	        // no sign bills, an empty array is passed.
	        SaveServiceHelper.save(contList.toArray(new DynamicObject[contList.size()]));
		}
	}

}
