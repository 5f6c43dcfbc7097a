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
 * @Description:升级公报销单不可付款金额逻辑：1、单据状态为B,C,E,F,G,I且费用承担类型为按项目；2、按费用明细汇总核准金额；3、扣减核销借款单或预付单上的金额
 **/
public class UpgradePublicreimNonPayAmountServiceImpl implements IUpgradeService {

    /**
     * Rows per executeBatch call and bill ids per write-off query. Both update passes flush at
     * this size and then send whatever is left after the loop.
     */
    private static final int MAX_SIZE = 5000; // 批量更新的记录数量

    /**
     * Runs the whole upgrade in one call and returns an UpgradeResult whose level is set to
     * warning before any work starts. When no group is found, it returns before any update
     * statement is sent.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog("开始对公报销单历史数据");
        // Start time in milliseconds; the duration logged at the end is measured from here.
        Long start = System.currentTimeMillis();
        // 存放所有符合更新的单据ID
        Set<Long> fidSet = new HashSet<>();
        // 公报销单db数据，key:fid&wbsrcbillid&fentryprojectno, value:{金额 fexpeapprovecurramount, fid, wbsrcbillid, fdetailid}
        Map<String, List<Object[]>> updateExpenseMap = new HashMap<>();
        // 最终更新db的数据
        List<Object[]> updateList = new LinkedList<>();

        // 查询db中指定的公报销单并缓存：1、单据状态为B,C,E,F,G,I；2、费用承担类型为按项目
        DB.query(DBRoute.of("er"),
                "select t.fid,t.fwbsrcbillid,t.fexpeapprovecurramount,t.fdetailid,t.fentryprojectno from t_er_pubreimexpdet t where t.fid in (select fid from t_er_pubreimbill where fbillstatus in ('B','C','E','F','G','I') and fstdreimbursetype = 'biztype_project') order by t.fdetailid", new ResultSetHandler() {
                    // Rows arrive ordered by fdetailid, so the first row of a key creates the
                    // array and its fdetailid is the lowest in the group. Later rows only add
                    // their amount to element 0. Example: rows with fdetailid 11 and amount 100,
                    // then fdetailid 12 and amount 50, under one key give {150, fid, src, 11}.
                    @Override
                    public Object handle(ResultSet resultSet) throws Exception {
                        while (resultSet.next()) {
                            Long billid = resultSet.getLong("fid");
                            Long wbsrcbillid = resultSet.getLong("fwbsrcbillid");
                            Long fdetailid = resultSet.getLong("fdetailid");
                            BigDecimal fexpeapprovecurramount = resultSet.getBigDecimal("fexpeapprovecurramount");
                            String fentryprojectno = resultSet.getString("fentryprojectno");
                            // A null project number becomes the text "null" in the key, and
                            // getLong yields 0 for a NULL id, so such rows still group together.
                            String key = billid + "&" + wbsrcbillid + "&" + fentryprojectno;
                            // Every bill with at least one qualifying detail row is collected
                            // here; this set alone decides which write-off rows are loaded.
                            fidSet.add(billid);
                            if (updateExpenseMap.containsKey(key)) {
                                List<Object[]> updateExpAmountList = updateExpenseMap.get(key);
                                if (updateExpAmountList != null && updateExpAmountList.size() > 0) {
                                    Object[] updateObject = updateExpAmountList.get(0);
                                    updateObject[0] = ((BigDecimal) updateObject[0]).add(fexpeapprovecurramount);
                                }
                            } else {
                                List<Object[]> updateExpAmountList = new LinkedList<>();
                                updateExpAmountList.add(new Object[]{fexpeapprovecurramount, billid, wbsrcbillid, fdetailid});
                                updateExpenseMap.put(key, updateExpAmountList);
                            }
                        }
                        return null;
                    }
                });

        // 核销db数据，key:fid&fentryid&fsourcebillid, value:{fid, fsourcebillid, 金额 fcurraccloanamount, 单据编号, 单据类型, 项目编号}
        Map<String, List<Object[]>> updateWriteOffMap = new HashMap<>();
        // 查询所有符合条件的核销单
        List<Long> fids = new ArrayList<>(fidSet);
        for (int i = 0; i < fids.size(); i += MAX_SIZE) {
            // One placeholder per bill id of the batch, matching the values of batchIds passed as
            // parameters. The ids are read in batches of MAX_SIZE; an empty set runs no query,
            // which would give an empty in-list.
            Object[] batchIds = fids.subList(i, Math.min(i + MAX_SIZE, fids.size())).toArray();
            String params = Stream.generate(() -> "?").limit(batchIds.length).collect(Collectors.joining(","));
            // fsrcbilltype is kept so the matching step can tell isExistBill whether to look in
            // the prepayment tables or the loan tables.
            String sql = String.format("select t.fid,t.fsourcebillid,t.floanbillnov1,t.fsrcbilltype,t.fcurraccloanamount,t.fentryid,t.floanprojectno from t_er_pubreimwrioffdet t where t.fid in (%s);", params);
            DB.query(DBRoute.of("er"),
                    sql,
                    batchIds,
                    new ResultSetHandler() {
                        @Override
                        public Object handle(ResultSet resultSet) throws Exception {
                            while (resultSet.next()) {
                                // Each row gets its own one-element list. Because fentryid is part
                                // of the key, two write-off rows of the same bill and source bill
                                // stay separate entries.
                                List<Object[]> updateWriOffList = new LinkedList<>();
                                Long billid = resultSet.getLong("fid");
                                Long fentryid = resultSet.getLong("fentryid");
                                String sourcebillid = resultSet.getString("fsourcebillid");
                                BigDecimal fcurraccloanamount = resultSet.getBigDecimal("fcurraccloanamount");
                                String billNo = resultSet.getString("floanbillnov1");
                                String billType = resultSet.getString("fsrcbilltype");
                                String floanprojectno = resultSet.getString("floanprojectno");
                                updateWriOffList.add(new Object[]{billid, sourcebillid, fcurraccloanamount, billNo, billType, floanprojectno});
                                updateWriteOffMap.put(billid + "&" + fentryid + "&" + sourcebillid, updateWriOffList);
                            }
                            return null;
                        }
                    });
        }

        // For every expense group, all write-off entries are scanned, and only those whose bill id
        // (the first key segment) equals the group's are used. The work therefore grows with
        // groups times write-off rows. A match reduces element 0 of the group's array in place, so
        // updateList later carries the reduced sums.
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
                        // An empty bill id on either side, or an empty list, skips the entry
                        // without changing any amount.
                        if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(writeOffKey) && writeOffKey.equals(key) && writeOffObjectList != null && writeOffObjectList.size() > 0
                                && objectList != null && objectList.size() > 0) {
                            Object[] writeOffObject = writeOffObjectList.get(0);
                            Object[] object = objectList.get(0);

                            // 核销行的项目编号不为空时，与明细的项目编号相同则扣减核销金额
                            String loanprojectno = (String) writeOffObject[5];
                            // With a project number, the write-off is subtracted only when it
                            // equals the group's project number, the third key segment. Example:
                            // group 100&200&P01 sums to 150; a write-off of bill 100 with P01 and
                            // amount 40 leaves 110, and one with P02 leaves it unchanged. Each
                            // write-off is tested against every group of its bill, so a P01
                            // write-off reduces each P01 group of that bill.
                            if (!StringUtils.isEmpty(loanprojectno)) {
                                String[] strArr = entry.getKey().split("&");
                                if (strArr != null && strArr.length > 2 && loanprojectno.equals(strArr[2])) {
                                    BigDecimal expeapprovecurramount = (BigDecimal) object[0];
                                    BigDecimal curraccloanamount = (BigDecimal) writeOffObject[2];
                                    object[0] = expeapprovecurramount.subtract(curraccloanamount);// fexpeapprovecurramount-fcurraccloanamount
                                }
                            } else {
                                // 判断核销的预付单或借款单中是否存在源单为该明细的分录
                                if (isExistBill((String) writeOffObject[3], (Long) object[2], (String) writeOffObject[4])) {
                                    BigDecimal expeapprovecurramount = (BigDecimal) object[0];
                                    BigDecimal curraccloanamount = (BigDecimal) writeOffObject[2];
                                    object[0] = expeapprovecurramount.subtract(curraccloanamount);// fexpeapprovecurramount-fcurraccloanamount
                                }
                            }
                        }
                    }
                }
                // Every group contributes its one array, whether or not any write-off matched.
                // With no match, the plain sum is written.
                if (objectList != null && objectList.size() > 0) {
                    // 更新金额
                    updateList.add(objectList.get(0));
                }
            }
        }

        // Nothing qualified, so the method returns before either update pass runs.
        if (updateList.isEmpty()) {
            result.setLog("don't have updata bills");
            return result;
        }
        // 先批量更新公报销单明细的不可付款金额为0
        List<Object[]> updateObjs = new ArrayList<>(1);
        // The first pass binds only fid and wbsrcbillid, so it zeroes every detail row of that
        // pair, including rows that are not a group's representative. It must finish before the
        // second pass. Otherwise a later zeroing could overwrite a sum already written for another
        // group that shares fid and wbsrcbillid but has a different project number.
        for (Object[] objects : updateList) {
            updateObjs.add(new Object[]{objects[1], objects[2]});
            if (updateObjs.size() >= MAX_SIZE) {
                DB.executeBatch(DBRoute.of("er"),
                        "update t_er_pubreimexpdet set fexpnonpayamount = 0 where fid = ? and fwbsrcbillid = ?",
                        updateObjs);
                result.setLog("update t_er_pubreimexpdet " + MAX_SIZE + " record...");
                updateObjs.clear();
            }
        }
        if (!updateObjs.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"),
                    "update t_er_pubreimexpdet set fexpnonpayamount = 0 where fid = ? and fwbsrcbillid = ?",
                    updateObjs);
            result.setLog("update t_er_pubreimexpdet " + updateObjs.size() + " record...");
        }

        // 更新不可付款金额
        updateObjs.clear();
        // The second pass reuses the arrays from updateList. Their order {amount, fid,
        // wbsrcbillid, fdetailid} matches the four placeholders, so each sum lands only on the
        // representative row, and the other rows keep the 0 from the first pass.
        for (Object[] objects : updateList) {
            updateObjs.add(objects);
            if (updateObjs.size() >= MAX_SIZE) {
                DB.executeBatch(DBRoute.of("er"),
                        "update t_er_pubreimexpdet set fexpnonpayamount = ? where fid = ? and fwbsrcbillid = ? and fdetailid = ?",
                        updateObjs);
                result.setLog("update t_er_pubreimexpdet " + MAX_SIZE + " record...");
                updateObjs.clear();
            }
        }
        if (!updateObjs.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"),
                    "update t_er_pubreimexpdet set fexpnonpayamount = ? where fid = ? and fwbsrcbillid = ? and fdetailid = ?",
                    updateObjs);
            result.setLog("update t_er_pubreimexpdet " + updateObjs.size() + " record...");
        }

        // The logged duration is in milliseconds from the start of the method.
        Long publicReimEnd = System.currentTimeMillis();
        result.setLog("对公报销单数据升级完毕,升级时长为:" + (publicReimEnd - start));
        return result;
    }

    /**
     * 方法描述：判断核销的单据(预付单或借款单)中是否存在源单为指定单据的分录
     */
    private boolean isExistBill(String billNo, Long billId, String billType) {
        // A one-element array lets the anonymous handlers set the flag. A bill type other than the
        // two handled runs no query and returns false.
        boolean[] isExist = {false};
        if ("er_prepaybill".equals(billType)) {
            DB.query(DBRoute.of("er"),
                    "select t.fid from t_er_prepaybillentry t where t.fid in (select fid from t_er_prepaybill where fbillno = ?) and fsourcebillid = ?",
                    new Object[]{billNo, billId},
                    new ResultSetHandler() {
                        @Override
                        public Object handle(ResultSet resultSet) throws Exception {
                            // One row is enough to answer, so the loop stops at the first one.
                            while (resultSet.next()) {
                                isExist[0] = true;
                                if (isExist[0])
                                    break;
                            }
                            return null;
                        }
                    });
        } else if ("er_dailyloanbill".equals(billType)) {
            DB.query(DBRoute.of("er"),
                    "select t.fid from t_er_dailyloandetail t where t.fid in (select fid from t_er_dailyloanbill where fbillno = ?) and fsourcebillid = ?",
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
        }
        return isExist[0];
    }

    /**
     * Returns the text before the first "&"; for example, "100&200&P01" gives "100". A null or
     * empty key gives "", which the matching step treats as no match.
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
