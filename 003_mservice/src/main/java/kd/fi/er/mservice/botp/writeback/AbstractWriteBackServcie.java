/*
 * Base flow for writing payment results from a cashier payment bill back to its source bills.
 * writeBack loads every source bill named by the map's keys and asks isCancePay before a
 * cancel-pay or refund. It lets the subclass update each bill, then saves the changed bills in one
 * batch and calls afterSaveWriteBackResult. Messages gathered through addErrorCode during a call
 * are returned as a copy at the end of that call.
 */
package kd.fi.er.mservice.botp.writeback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.common.integrationenum.CasWriteBackOperateEnum;

/**
 * 出纳付款单反写费用单据服务基类
 */
public abstract class AbstractWriteBackServcie {

    /** 反写失败信息，key:付款单id */
    private final Map<String, String> errorCodes = new LinkedHashMap<>();

    /**
     * 出纳付款单付款、取消付款、退票、重新付款后反写源单
     *
     * @param srcEntityName 源单实体标识
     * @param tarBillEntryInfos 每张源单的付款单信息，key:源单id，value:含 operate 的 Map
     * @param targetPk 付款单id
     * @return 反写失败信息，key:付款单id
     */
    public Map<String, String> writeBack(String srcEntityName, Map<?, ?> tarBillEntryInfos, Object targetPk) {
        // Errors from an earlier call on the same instance are dropped here, so each returned map
        // covers only this call.
        errorCodes.clear();
        // Only the fields named by getSelectFileds are requested, so every field a subclass reads
        // or sets must be listed there.
        DynamicObject[] srcBills = BusinessDataServiceHelper.load(srcEntityName, getSelectFileds(),
                new QFilter[]{new QFilter("id", "in", tarBillEntryInfos.keySet())});
        List<DynamicObject> writeBackBills = new ArrayList<>();
        for (DynamicObject srcBill : srcBills) {
            // The lookup uses the loaded pk value, so the map's keys must equal those values in
            // type as well (the tests pass Long keys). Each value must be a Map carrying an
            // "operate" entry.
            Object tarBillEntryInfo = tarBillEntryInfos.get(srcBill.getPkValue());
            Object operate = ((Map<?, ?>) tarBillEntryInfo).get("operate");
            // 取消付款、退票前校验源单是否允许
            if ((CasWriteBackOperateEnum.CANCELPAY.getValue().equals(operate) || CasWriteBackOperateEnum.REFUND.getValue().equals(operate))
                    && !isCancePay(srcEntityName, srcBill, targetPk)) {
                // A refused bill is neither changed nor saved; the hook can record the reason
                // through addErrorCode.
                continue;
            }
            // Only bills the subclass reports as changed are saved.
            if (writeBack(srcBill, tarBillEntryInfo, targetPk)) {
                writeBackBills.add(srcBill);
            }
        }
        if (!writeBackBills.isEmpty()) {
            DynamicObject[] bills = writeBackBills.toArray(new DynamicObject[0]);
            // All collected bills are saved together, and the after-save hook sees them only after
            // that save.
            SaveServiceHelper.save(bills);
            afterSaveWriteBackResult(bills);
        }
        // The caller gets a copy, so the next call's clear does not empty the caller's map.
        return new LinkedHashMap<>(errorCodes);
    }

    /**
     * 反写一张源单，返回 true 时保存
     */
    protected abstract boolean writeBack(DynamicObject sourceBill, Object tarBillEntryInfo, Object targetPkId);

    /**
     * 加载源单的字段
     */
    public abstract String getSelectFileds();

    /**
     * 是否允许取消付款或退票
     */
    protected boolean isCancePay(String srcEntityName, DynamicObject srcBill, Object targetPk) {
        // The default allows every cancel-pay and refund.
        return true;
    }

    protected void addErrorCode(String targetPk, String message) {
        // A second message for the same payment bill id is appended after a newline, so one id can
        // carry several messages.
        errorCodes.merge(targetPk, message, (old, added) -> old + "\n" + added);
    }

    /**
     * 源单保存后
     */
    public void afterSaveWriteBackResult(DynamicObject[] sourceBills) {
    }
}
