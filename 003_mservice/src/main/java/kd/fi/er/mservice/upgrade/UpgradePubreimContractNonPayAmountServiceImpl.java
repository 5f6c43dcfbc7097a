/*
 * Recomputes the non-payable amount on contract detail rows of public reimbursement bills in
 * status B, C, E, F or F whose frameworkcontract flag is '0'. The contract write-off amounts are
 * summed per bill, contract and contract code. Then the bill's prepayment write-off rows are
 * loaded in batches, and each matching write-off amount is subtracted from its group's sum. Two
 * batch passes follow: the first zeroes the contract rows of each bill and contract pair, and the
 * second writes each group's sum to its representative row. isExistBill and getFid support the
 * matching step.
 */
package kd.fi.er.mservice.upgrade;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

import org.apache.commons.lang.StringUtils;

/**
 * @Description:升级公报销单合同明细不可付款金额逻辑：1、单据状态为B,C,E,F；2、框架合同为否 3、扣减核销预付单上的金额
 **/
public class UpgradePubreimContractNonPayAmountServiceImpl implements IUpgradeService {

    /**
     * Rows per executeBatch call and bill ids per write-off query. Both update passes flush at
     * this size and then send whatever is left after the loop.
     */
    private static final int MAX_SIZE = 5000; // 批量更新的记录数量

    /**
     * Returns an UpgradeResult marked warning from the start. When no contract group is found, it
     * returns before any update runs.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog("开始对公报销单历史数据");
        Long start = System.currentTimeMillis();
        // 存放所有符合更新的单据ID
        Set<Long> fidSet = new HashSet<>();
        // 公报销单合同明细表db数据，key:fid&fcontractsid&fcontractcode, value:{金额 fcontractcurrwriteoff, fid, fcontractsid, fentryid}
        Map<String, List<Object[]>> updateExpenseMap = new HashMap<>();
        // 最终更新db的数据
        List<Object[]> updateList = new LinkedList<>();
        // 查询db中指定的公报销单并缓存：1、单据状态为B,C,E,F；2、框架合同为否
        DB.query(DBRoute.of("er"),
                "select t.fid,t.fcontractsid,t.fcontractcurrwriteoff,t.fentryid,t.fcontractcode from t_er_pubreimcontract t where t.fid in (select fid from t_er_pubreimbill where fbillstatus in ('B','C','E','F') and frameworkcontract = '0') order by t.fentryid", new ResultSetHandler() {
                    // Rows arrive ordered by fentryid, so the first row of a key fixes the kept
                    // fentryid, the lowest in the group, and later rows only add to element 0.
                    // Example: entries 21 with amount 300 and 22 with amount 200 under one key
                    // give {500, fid, contract, 21}.
                    @Override
                    public Object handle(ResultSet resultSet) throws Exception {
                        while (resultSet.next()) {
                            Long billid = resultSet.getLong("fid");
                            Long fcontractsid = resultSet.getLong("fcontractsid");
                            Long fentryid = resultSet.getLong("fentryid");
                            BigDecimal fcontractcurrwriteoff = resultSet.getBigDecimal("fcontractcurrwriteoff");
                            String fcontractcode = resultSet.getString("fcontractcode");
                            // A null contract code becomes the text "null" in the key, and getLong
                            // gives 0 for a NULL contract id.
                            String key = billid + "&" + fcontractsid + "&" + fcontractcode;
                            // These bill ids alone decide which write-off rows are read.
                            fidSet.add(billid);
                            if (updateExpenseMap.containsKey(key)) {
                                List<Object[]> updateExpAmountList = updateExpenseMap.get(key);
                                if (updateExpAmountList != null && updateExpAmountList.size() > 0) {
                                    Object[] updateObject = updateExpAmountList.get(0);
                                    updateObject[0] = ((BigDecimal) updateObject[0]).add(fcontractcurrwriteoff);
                                }
                            } else {
                                List<Object[]> updateExpAmountList = new LinkedList<>();
                                updateExpAmountList.add(new Object[]{fcontractcurrwriteoff, billid, fcontractsid, fentryid});
                                updateExpenseMap.put(key, updateExpAmountList);
                            }
                        }
                        return null;
                    }
                });

        // 核销db数据，key:fid&fentryid&fsourcebillid, value:{fid, fsourcebillid, 金额 fcurraccloanamount, 单据编号, 合同编号}
        Map<String, List<Object[]>> updateWriteOffMap = new HashMap<>();
        // 查询所有符合条件的核销单
        List<Long> fids = new ArrayList<>(fidSet);
        for (int i = 0; i < fids.size(); i += MAX_SIZE) {
            // One placeholder per bill id of the batch, bound from batchIds. The ids are read in
            // batches of MAX_SIZE; an empty set runs no query.
            Object[] batchIds = fids.subList(i, Math.min(i + MAX_SIZE, fids.size())).toArray();
            String params = Stream.generate(() -> "?").limit(batchIds.length).collect(Collectors.joining(","));
            // Only write-offs against prepayment bills are read, which is why isExistBill needs no
            // bill type.
            String sql = String.format("select t.fid,t.fsourcebillid,t.floanbillnov1,t.fcurraccloanamount,t.fentryid,t.floancontractno from t_er_pubreimwrioffdet t where t.fid in (%s) and fsrcbilltype = 'er_prepaybill';", params);
            DB.query(DBRoute.of("er"),
                    sql,
                    batchIds,
                    new ResultSetHandler() {
                        @Override
                        public Object handle(ResultSet resultSet) throws Exception {
                            while (resultSet.next()) {
                                // Each row gets its own one-element list keyed with fentryid, so
                                // separate write-off rows of the same bill and source bill do not
                                // replace each other.
                                List<Object[]> updateWriOffList = new LinkedList<>();
                                Long billid = resultSet.getLong("fid");
                                Long fentryid = resultSet.getLong("fentryid");
                                String sourcebillid = resultSet.getString("fsourcebillid");
                                BigDecimal fcurraccloanamount = resultSet.getBigDecimal("fcurraccloanamount");
                                String billNo = resultSet.getString("floanbillnov1");
                                String floancontractno = resultSet.getString("floancontractno");
                                updateWriOffList.add(new Object[]{billid, sourcebillid, fcurraccloanamount, billNo, floancontractno});
                                updateWriteOffMap.put(billid + "&" + fentryid + "&" + sourcebillid, updateWriOffList);
                            }
                            return null;
                        }
                    });
        }

        // Each contract group is compared with every write-off entry, and only entries with the
        // same bill id (first key segment) are used. A match lowers element 0 of the group's array
        // in place, so updateList later carries the reduced value.
        if (updateExpenseMap != null && updateExpenseMap.size() > 0) {
            Iterator<Map.Entry<String, List<Object[]>>> iterator = updateExpenseMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<Object[]>> entry = iterator.next();
                List<Object[]> objectList = entry.getValue();
                String key = getFid(entry.getKey());
                if (updateWriteOffMap != null && updateWriteOffMap.size() > 0) {
                    Iterator<Map.Entry<String, List<Object[]>>> writeOffIterator = updateWriteOffMap.entrySet().iterator();
                    while (writeOffIterator.hasNext()) {
                        Map.Entry<String, List<Object[]>> writeOffEntry = writeOffIterator.next();
                        List<Object[]> writeOffObjectList = writeOffEntry.getValue();
                        String writeOffKey = getFid(writeOffEntry.getKey());
                        if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(writeOffKey) && writeOffKey.equals(key) && writeOffObjectList != null && writeOffObjectList.size() > 0
                                && objectList != null && objectList.size() > 0) {
                            Object[] writeOffObject = writeOffObjectList.get(0);
                            Object[] object = objectList.get(0);

                            // 核销行的合同编号不为空时，与合同明细的合同编号相同则扣减核销金额
                            String loancontractno = (String) writeOffObject[4];
                            // With a contract number on the write-off row, the amount is
                            // subtracted only when it equals the group's contract code. Example:
                            // group 100&300&HT01 at 500, and a write-off of bill 100 with HT01 and
                            // 120, gives 380. Every group of the bill with HT01 is reduced by it.
                            if (!StringUtils.isEmpty(loancontractno)) {
                                String[] strArr = entry.getKey().split("&");
                                if (strArr != null && strArr.length > 2 && loancontractno.equals(strArr[2])) {
                                    BigDecimal fcontractcurrwriteoff = (BigDecimal) object[0];
                                    BigDecimal curraccloanamount = (BigDecimal) writeOffObject[2];
                                    object[0] = fcontractcurrwriteoff.subtract(curraccloanamount);// fcontractcurrwriteoff-fcurraccloanamount
                                }
                            } else {
                                // 判断核销的预付单中是否存在源单或合同为该合同明细的分录
                                if (isExistBill((String) writeOffObject[3], (Long) object[2])) {
                                    BigDecimal fcontractcurrwriteoff = (BigDecimal) object[0];
                                    BigDecimal curraccloanamount = (BigDecimal) writeOffObject[2];
                                    object[0] = fcontractcurrwriteoff.subtract(curraccloanamount);// fcontractcurrwriteoff-fcurraccloanamount
                                }
                            }
                        }
                    }
                }
                // Every group adds its single array, so a group with no matching write-off gets
                // its plain sum written.
                if (objectList != null && objectList.size() > 0) {
                    // 更新金额
                    updateList.add(objectList.get(0));
                }
            }
        }

        // Nothing qualified, so neither update pass runs.
        if (updateList.isEmpty()) {
            result.setLog("don't have updata bills");
            return result;
        }

        // 先批量更新合同明细的不可付款金额为0
        List<Object[]> updateObjs = new ArrayList<>(1);
        // The zeroing pass binds only fid and fcontractsid, so it clears every contract row of
        // that pair. It must complete before the value pass, or it could erase a sum already
        // written for a group with the same bill and contract but a different contract code.
        for (Object[] objects : updateList) {
            updateObjs.add(new Object[]{objects[1], objects[2]});
            if (updateObjs.size() >= MAX_SIZE) {
                DB.executeBatch(DBRoute.of("er"),
                        "update t_er_pubreimcontract set fcontractnonpayamount = 0 where fid = ? and fcontractsid = ?",
                        updateObjs);
                updateObjs.clear();
            }
        }
        if (!updateObjs.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"),
                    "update t_er_pubreimcontract set fcontractnonpayamount = 0 where fid = ? and fcontractsid = ?",
                    updateObjs);
        }

        // 更新不可付款金额
        updateObjs.clear();
        for (Object[] objects : updateList) {
            // The array order {amount, fid, fcontractsid, fentryid} matches the placeholders, so
            // only the representative row receives the sum; the other rows keep 0.
            updateObjs.add(objects);
            if (updateObjs.size() >= MAX_SIZE) {
                DB.executeBatch(DBRoute.of("er"),
                        "update t_er_pubreimcontract set fcontractnonpayamount = ? where fid = ? and fcontractsid = ? and fentryid = ?",
                        updateObjs);
                updateObjs.clear();
            }
        }
        if (!updateObjs.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"),
                    "update t_er_pubreimcontract set fcontractnonpayamount = ? where fid = ? and fcontractsid = ? and fentryid = ?",
                    updateObjs);
        }
        // This reports the number of groups written, not the number of rows the zeroing pass
        // touched.
        result.setLog("update t_er_pubreimcontract " + updateList.size() + " record...");

        Long publicReimEnd = System.currentTimeMillis();
        result.setLog("对公报销单数据升级完毕,升级时长为:" + (publicReimEnd - start));
        return result;
    }

    /**
     * 方法描述：判断核销的预付单中是否存在源单或合同为指定单据的分录
     */
    private boolean isExistBill(String billNo, Long billId) {
        // A one-element array lets the anonymous handlers set the flag, and the first row found is
        // enough.
        boolean[] isExist = {false};
        DB.query(DBRoute.of("er"),
                "select t.fid from t_er_prepaybillentry t where t.fid in (select fid from t_er_prepaybill where fbillno = ?) and fsourcebillid = ?",
                new Object[]{billNo, billId},
                new ResultSetHandler() {
                    @Override
                    public Object handle(ResultSet resultSet) throws Exception {
                        while (resultSet.next()) {
                            isExist[0] = true;
                            if (isExist[0])
                                break;
                        }
                        return null;
                    }
                });

        // The contract table is queried only when no prepayment entry matched, so true means a
        // match in either table.
        if (!isExist[0])
            DB.query(DBRoute.of("er"),
                    "select t.fid from t_er_prepaycontract t where t.fid in (select fid from t_er_prepaybill where fbillno = ?) and fcontractsid = ?",
                    new Object[]{billNo, billId},
                    new ResultSetHandler() {
                        @Override
                        public Object handle(ResultSet resultSet) throws Exception {
                            while (resultSet.next()) {
                                isExist[0] = true;
                                if (isExist[0])
                                    break;
                            }
                            return null;
                        }
                    });
        return isExist[0];
    }

    /**
     * Returns the part before the first "&"; for example, "100&300&HT01" gives "100". A null or
     * empty key gives "", which never matches.
     */
    private String getFid(String key) {
        String fid = "";
        if (!StringUtils.isEmpty(key)) {
            String[] strArr = key.split("&");
            if (strArr != null && strArr.length > 0)
                fid = strArr[0];
        }
        return fid;
    }
}
