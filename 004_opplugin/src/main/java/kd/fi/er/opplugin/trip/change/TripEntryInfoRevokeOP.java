/*
 * Reverts the most recent trip change on trip request bills. A validator admits only bills in
 * status A or D. After the transaction each bill's trip entries are rolled back to the latest
 * version kept in tripchangehistoryentry, that version's history rows are removed, the header
 * amounts are summed again from the entries and the status is set to B. The batch is then saved in
 * one call and audited as er_tripreqbill, and a failed audit raises an exception carrying the
 * audit message.
 */
package kd.fi.er.opplugin.trip.change;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripReqChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ErBillStatusEnum;

/**
 * 行程变更撤销操作插件
 * 
 */
public class TripEntryInfoRevokeOP extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("isloan");
        fieldKeys.add("reimbursetime");
        fieldKeys.add("billstatus");
        // 变更单
        fieldKeys.add("ischange");
        fieldKeys.add("srcentryid");
        fieldKeys.add("srcentrydata");
        fieldKeys.add("srcentrydata_tag");
        fieldKeys.add("changetime");
        fieldKeys.add("changer");
        // 实际行程信息及金额
        fieldKeys.add("rstartdate");
        fieldKeys.add("rfirstenddate");
        fieldKeys.add("renddate");
        fieldKeys.add("rvehicle");
        fieldKeys.add("rfrom");
        fieldKeys.add("rto");
        fieldKeys.add("rfirstto");
        fieldKeys.add("amount");
        fieldKeys.add("approveamount");
        fieldKeys.add("notpayamount");
        fieldKeys.add("encashamount");
        fieldKeys.add("loanamount");
        fieldKeys.add("accountentry");

        // 行程历史分录与行程分录的映射字段
        for (Map.Entry<String, String> entry : TripReqChangeUtil.getTriphistoryMappingresult().entrySet()) {
            // Both sides of each mapping are loaded because swap reads the history-side key and
            // writes the trip-entry value.
            fieldKeys.add(entry.getKey());
            fieldKeys.add(entry.getValue());
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TripEntryInfoRevokeValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        DynamicObject[] bills = e.getDataEntities();
        // Every bill in the batch is rolled back, saved and audited.
        if (bills.length > 0) {
            // 执行撤销(行程分录弹回上一版)
            for (DynamicObject bill : bills) {
                doRevoke(bill);
            }
            // 保存单据
            SaveServiceHelper.save(bills);

            // Primary keys are collected in the same order as the bills, so the audit runs on
            // exactly the batch just saved.
            Object[] ids = new Object[bills.length];
            for (int index = 0; index < bills.length; index++) {
                ids[index] = bills[index].getPkValue();
            }
            // 执行审核
            OperateOption op = OperateOption.create();
            // The WF variable is passed to the audit operation as the string "true".
            op.setVariableValue("WF", String.valueOf(true));
            OperationResult res = OperationServiceHelper.executeOperate("audit", "er_tripreqbill", ids, op);
            // A failed audit throws KDException whose text includes the result message.
            if (!res.isSuccess()) {
                throw new KDException(
                        String.format(ResManager.loadKDString("行程撤销失败：%1$s", "TripEntryInfoRevokeOP_2", "fi-er-business",
                                new Object[0]), res.getMessage()));
            }

        }
    }

    /**
     * 撤销操作
     * 
     * @param bill bill header
     */
    private void doRevoke(final DynamicObject bill) {

        DynamicObjectCollection historyEntities = bill.getDynamicObjectCollection("tripchangehistoryentry");

        // A bill with no history has nothing to revert, yet it is still saved and audited with the
        // rest of the batch.
        if (historyEntities.size() == 0) {
            // 历史变更信息无记录, 直接return
            return;
        }

        Date maxDate;
        // The newest changetime marks the latest version.
        Optional<DynamicObject> optional = historyEntities.stream()
                .max(Comparator.comparing(e -> e.getDate("changetime")));
        if (optional.isPresent()) {
            maxDate = new Date(optional.get().getDate("changetime").getTime());
        } else {
            maxDate = new Date(historyEntities.get(0).getDate("changetime").getTime());
        }

        // All history rows sharing that exact time form one version. For rows at t1, t2 and t2
        // with t2 later, the two t2 rows are reverted together.
        List<DynamicObject> upToDate = historyEntities.stream()
                .filter(v -> v.getDate("changetime").compareTo(maxDate) == 0)
                .collect(Collectors.toList());
        DynamicObjectCollection currentEntities = bill.getDynamicObjectCollection("tripentry");
        compareAndSwapEntities(currentEntities, upToDate);

        // Dropping the reverted rows lets a later revoke step back one more version. Once none
        // remain, the bill no longer counts as changed.
        historyEntities.removeAll(upToDate);
        if (historyEntities.size() == 0) {
            // 全部撤销完毕
            bill.set("ischange", false);
        }
        // Status B is set on every reverted bill before the audit runs.
        bill.set("billstatus", "B");

        // 按行程分录重算表头金额
        revokeHeadAmount(bill);

        // 行程信息冗余字段
        CommonServiceHelper.executeRedundancyField(bill);
    }

    /**
     * 表头金额
     * 
     * @param bill bill
     * 
     */
    private void revokeHeadAmount(final DynamicObject bill) {
        // Totals start at zero, so a bill with no trip entries gets zero for all four header
        // amounts.
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalAccAppAmount = BigDecimal.ZERO;
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("tripentry");
        for (int i = 0; i < entries.size(); i++) {
            BigDecimal tripAmount = entries.get(i).getBigDecimal("tripamount");
            totalAmount = totalAmount.add(tripAmount);

            BigDecimal tripaccappamount = entries.get(i).getBigDecimal("tripaccappamount");
            totalAccAppAmount = totalAccAppAmount.add(tripaccappamount);
        }

        // 表头金额设置
        bill.set("amount", totalAmount);
        // approveamount, encashamount and loanamount all take the tripaccappamount sum. For
        // entries of 100/80 and 50/50, amount becomes 150 and the other three become 130.
        bill.set("approveamount", totalAccAppAmount);
        bill.set("encashamount", totalAccAppAmount);
        bill.set("loanamount", totalAccAppAmount);
    }

    /**
     * 对比历史变更内容和原始内容, 将变更回滚至某一版
     * 
     * @param currentEntities 当前行程分录
     * @param historyEntities 某一版历史变更内容
     *            <p>
     *            原始分录对应上一版没有的分录行, 直接删除
     *            原始分录对应上一版有的分录行, 直接将历史分录数据重新赋值
     *            上一版有原始分录不存在的分录行, 新增
     *            </p>
     */
    private void compareAndSwapEntities(final DynamicObjectCollection currentEntities,
            final List<DynamicObject> historyEntities) {

        // History rows are keyed by srcentryid, which is matched against trip-entry primary keys.
        // Collectors.toMap throws IllegalStateException if two rows of one version share a
        // srcentryid.
        final Map<Long, DynamicObject> historyEntitiesMap = historyEntities.stream()
                .collect(Collectors.toMap(v -> v.getLong("srcentryid"), v -> v));

        // Unmatched rows are collected and removed after the loop, so the collection is not
        // changed while it is being iterated.
        final List<DynamicObject> removeList = new ArrayList<>(currentEntities.size());
        // 原分录赋值
        for (DynamicObject entry : currentEntities) {
            // The cast requires trip-entry primary keys to be Long values.
            Long entryId = (Long) entry.getPkValue();
            if (historyEntitiesMap.containsKey(entryId)) {
                // Removing the matched history row leaves only rows with no current entry in the
                // map. For example, current ids 1 and 2 with history srcentryid 2 and 3 give row 1
                // deleted, row 2 overwritten and a new row built from 3.
                swap(entry, historyEntitiesMap.remove(entryId));
            } else {
                removeList.add(entry);
            }
        }

        currentEntities.removeAll(removeList);

        // 剩余不重复的历史数据直接新增分录行
        for (Map.Entry<Long, DynamicObject> entry : historyEntitiesMap.entrySet()) {
            // Each leftover history row becomes a new trip entry filled by swap.
            DynamicObject newRow = currentEntities.addNew();
            swap(newRow, entry.getValue());
        }
    }

    /**
     * 替换相同分录id的分录行数据
     * 
     * @param current 原分录信息
     * @param history 历史版本分录
     */
    private void swap(final DynamicObject current, final DynamicObject history) {

        // Keys of the mapping are history-entry properties and values are the matching trip-entry
        // properties.
        final Map<String, String> propMap = TripReqChangeUtil.getTriphistoryMappingresult();
        for (Map.Entry<String, String> entry : propMap.entrySet()) {
            String key = entry.getKey();
            // Collection values are rebuilt. The current collection is emptied, and one row is
            // added per history item carrying only its base-data id.
            if (history.get(key) instanceof DynamicObjectCollection) {
                final DynamicObjectCollection curr = current.getDynamicObjectCollection(entry.getValue());
                // Removing from the last index down keeps the remaining indexes valid while rows
                // are removed.
                for (int index = curr.size() - 1; index >= 0; index--) {
                    curr.remove(index);
                }
                for (DynamicObject d : history.getDynamicObjectCollection(key)) {
                    Long hisBaseDataId = ErCommonUtils.getPk(d.getDynamicObject("fbasedataid"));
                    DynamicObject n = curr.addNew();
                    n.set("fbasedataid_id", hisBaseDataId);
                }
            } else {
                // Plain values, including null, are copied as they are.
                current.set(entry.getValue(), history.get(key));
            }
        }// for end
    }

    /**
     * Rejects each bill whose billstatus is neither A nor D. The error is attached to that bill
     * only, so the other bills in the batch are still checked.
     */
    private static class TripEntryInfoRevokeValidator extends AbstractValidator {

        @Override
        public void validate() {
            ExtendedDataEntity[] dataEntities = getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject billObj = dataEntity.getDataEntity();
                // 撤销单据校验,暂存和审核不通过状态时，可以撤销修改
                if (!billObj.getString("billstatus").equals(ErBillStatusEnum.A.name())
                        && !billObj.getString("billstatus").equals(ErBillStatusEnum.D.name())) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("只有单据状态为“暂存”或“审核不通过”的单据才允许撤销变更。",
                            "TripEntryInfoRevokeOP_1", "fi-er-opplugin", new Object[0]));
                }
            }
        }
    }
}
