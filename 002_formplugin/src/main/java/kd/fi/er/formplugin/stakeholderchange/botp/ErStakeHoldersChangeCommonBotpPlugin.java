/*
 * During a bill conversion, after field mapping, each generated target bill is flagged as
 * push-changed and its change detail rows are filled from the source bills it was built from.
 * initTargetData stamps the source entity name on every row, queries the source bills by the
 * non-null ids of the conversion source rows, and hands them to ErStakeHolderChangeBillUtil for
 * the project owner. The applier before/after values, the stakeholder before value and the source
 * bill id are then copied from the first queried bill onto every change row.
 */
package kd.fi.er.formplugin.stakeholderchange.botp;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.stakeholderchange.util.ErStakeHolderChangeBillUtil;

public class ErStakeHoldersChangeCommonBotpPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String targetEntityNumber = this.getTgtMainType().getName();
        String sourceName = this.getSrcMainType().getName();
        // One extended entity is returned per target bill of the target main type, and each is
        // processed independently.
        ExtendedDataEntity[] targetBillData = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : targetBillData) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            targetBill.getDataEntityState().setPushChanged(true);
            // "ConvertSource" holds the source rows this target bill was converted from.
            List<DynamicObject> convertSourceBillRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            initTargetData(convertSourceBillRows, sourceName, targetBill);
        }
    }

    private void initTargetData(List<DynamicObject> convertSourceBillRows, String sourceName, DynamicObject targetBill) {
        DynamicObjectCollection changeDetail = targetBill.getDynamicObjectCollection("changeentryentity");
        changeDetail.forEach(dynamicObject -> dynamicObject.set("oribilltype", sourceName));
        List<Object> billIds = convertSourceBillRows.stream().filter(dynamicObject -> dynamicObject.get("id") != null).map(dynamicObject -> dynamicObject.get("id")).collect(Collectors.toList());
        // projectower is read a second time under the alias projectname, and that alias is what
        // goes into stakeholderbefore below.
        DynamicObjectCollection sourceBills = QueryServiceHelper.query(sourceName, "id,projectower,applier,projectower as projectname", new QFilter[]{new QFilter("id", "in", billIds)});
        //处理干系人
        ErStakeHolderChangeBillUtil.dealProjectOwner(sourceBills, sourceName);
        //处理申请人
        Map<String, Object> applier = ErStakeHolderChangeBillUtil.dealApplierMsg(ErCommonUtils.getPk(sourceBills.get(0).get("applier")));
        // Every change row gets the same values, taken from the first bill and first id; with two
        // source bills, both rows carry the first bill's applier and owner.
        changeDetail.forEach(dynamicObject -> {
            // Keys absent from the applier map are written as empty strings.
            dynamicObject.set("applierbefore", applier.getOrDefault("applierbefore", ""));
            dynamicObject.set("applierafter", applier.getOrDefault("applierafter", ""));
            dynamicObject.set("stakeholderbefore", sourceBills.get(0).get("projectname"));
            dynamicObject.set("oribillid", billIds.get(0));
        });
    }

}
