/*
 * Copies a changed applier and stakeholder list from each change row back onto the original bill
 * that the row points to, inside the operation's transaction. Each row of changeentryentity finds
 * its original bill by type and bill number. The row is skipped when that bill is missing, or when
 * the bill already has a downstream bill of this operation's own entity type. Otherwise the bill's
 * applier and projectower entries are overwritten and the bill is saved at once.
 */
package kd.fi.er.opplugin.stakeholderchange;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 申请人/干系人变更数据写回原单据的操作插件
 */
public class ErstakeholderWriteBackOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The change-row fields read in beginOperationTransaction are requested here so they are
        // loaded with the entities.
        List<String> fields = e.getFieldKeys();
        fields.add("applierafter");
        fields.add("stakeholderafter");
        fields.add("oribilltype");
        fields.add("oribillid");
        fields.add("oribillno");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i];
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("changeentryentity");
            dynamicObjectCollection.forEach(dynamicObject -> {
                //变更后的干系人数据
                DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();

                String oriBillType = dynamicObject.getString("oribilltype");
                Object billNo = dynamicObject.get("oribillno");
                // The query matches on billno alone within the given bill type and loads only id,
                // applier and projectower, the fields this row reads or writes.
                DynamicObject[] oriBillDynamicObject = BusinessDataServiceHelper.load(oriBillType,
                        "id,applier,projectower",
                        new QFilter[]{new QFilter("billno", "=", billNo)});

                if (oriBillDynamicObject == null || oriBillDynamicObject.length <= 0) {
                    // The return exits only the lambda, so just this change row is skipped and the
                    // loop moves on to the next row.
                    return;
                }
                // When several bills share the number, only the first one returned is updated.
                DynamicObject object = oriBillDynamicObject[0];
                //查询原单据是否存在当前类型的下游单据，存在则不写回
                Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(oriBillType, new Long[]{ErCommonUtils.getPk(object)});

                if (!targetBills.isEmpty()) {
                    Set<String> targetBillIds = targetBills.keySet();

                    // The result's keys are compared with this change bill's own entity name, and
                    // a match leaves the original bill unchanged.
                    if (targetBillIds.contains(dataEntity.getDataEntityType().getName())) {
                        return;
                    }
                }

                //申请人是否修改
                Object applierAfter = dynamicObject.get("applierafter");
                // A null applierafter means the applier was not changed, so the original value is
                // kept.
                if (applierAfter != null) {
                    object.set("applier", applierAfter);
                }
                //干系人是否修改
                DynamicObjectCollection afterUsers = dynamicObject.getDynamicObjectCollection("stakeholderafter");
                // Each pass builds a fresh row for one stakeholder and collects it in
                // dynamicObjects. The original collection is emptied along the way, so a blank row
                // is added when it is empty only to read the row entity type from get(0).
                for (DynamicObject user : afterUsers) {
                    DynamicObjectCollection collection = object.getDynamicObjectCollection("projectower");
                    if (CollectionUtils.isEmpty(collection)) {
                        collection.addNew();
                    }
                    DynamicObject tmpDynamicObject = new DynamicObject(collection.get(0).getDataEntityType());
                    collection.clear();
                    // Both the property and its _id form receive the stakeholder's primary key.
                    tmpDynamicObject.set("fbasedataid", ErCommonUtils.getPk(user.get("fbasedataid")));
                    tmpDynamicObject.set("FBASEDATAID_id", ErCommonUtils.getPk(user.get("fbasedataid")));
                    dynamicObjects.add(tmpDynamicObject);
                }
                // With an empty stakeholderafter nothing is collected and projectower stays as
                // loaded; with two stakeholders the entries are replaced by exactly those two
                // rows.
                if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                    object.set("projectower", dynamicObjects);
                }
                // Each original bill is saved as soon as its change row is processed, one save
                // call per row.
                SaveServiceHelper.save(new DynamicObject[]{object});
            });
        }
    }
}
