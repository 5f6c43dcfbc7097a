/*
 * Recomputes the non-payable amount and the available amount of every non-framework contract bill
 * in statuses A, B, C, D, E, F or J during an upgrade. Each bill starts with non-payable 0 and
 * available equal to its not-paid amount. Three grouped queries then add prepayment entry amounts,
 * prepayment contract write-offs and public reimbursement contract non-payable amounts to the
 * first value and subtract them from the second. The results are written back in batches of
 * MAX_SIZE rows.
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

public class UpgradeContractPayAmountServiceImpl implements IUpgradeService {
    /**
     * Serves both as the number of ids bound into each IN list and as the number of rows per
     * update batch.
     */
    private static final int MAX_SIZE = 5000;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        // The result is marked as a warning from the start and returned with that level on every
        // path.
        result.setEl("warning");
        result.setLog("开始合同台账单历史数据升级");
        Long start = System.currentTimeMillis();
        // 单据ID
        Set<Long> fidSet = new HashSet<>();
        // 升级数据，key：单据ID，value：非待报销账款、可用额度和单据ID组成的数组
        Map<Long, List<Object[]>> updateExpenseMap = new HashMap<>();
        // 需要更新的数据
        List<Object[]> updateList = new LinkedList<>();
        // 所有单据非待报销账款初始为0，可用额度初始为fnotpayamount
        DB.query(DBRoute.of("er"), "select t.fid,t.fnotpayamount,t.fnonpayamount,t.favailableamount from t_er_contractbill_s t where t.fid in (select fid from t_er_contractbill where fbillstatus in ('A','B','C','D','E','F','J') and frameworkcontract = '0');", new ResultSetHandler() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()){
                    // Each bill gets a one-element list whose array follows the update statement's
                    // parameters: non-payable amount, available amount, bill id. The array can
                    // therefore be changed in place and passed straight to the batch update.
                    List<Object[]> updateAmountList = new LinkedList<>();
                    Long billid = resultSet.getLong("fid");
                    fidSet.add(billid);
                    BigDecimal fnotpayamount = resultSet.getBigDecimal("fnotpayamount");
                    BigDecimal fnonpayamount = BigDecimal.ZERO;
                    // Example: a bill with fnotpayamount 1000 starts at (0, 1000, id).
                    BigDecimal availableamount = fnotpayamount;
                    updateAmountList.add(new Object[]{fnonpayamount, availableamount, billid});
                    updateExpenseMap.put(billid, updateAmountList);
                }
                return null;
            }
        });

        List<Long> fids = new ArrayList<>(fidSet);
        for (int i = 0; i < fids.size(); i += MAX_SIZE) {
            // One placeholder per id of the batch, so 3 ids give "?,?,?". The ids are read in
            // batches of MAX_SIZE, and each batch's list is reused by all three queries.
            Object[] batchIds = fids.subList(i, Math.min(i + MAX_SIZE, fids.size())).toArray();
            String params = Stream.generate(() -> "?").limit(batchIds.length).collect(Collectors.joining(","));
            // Sums approved prepayment entry amounts per source bill for prepayment bills in
            // statuses B, C, E or F, limited to source bill ids in this batch.
            String sql = String.format("select a.fsourcebillid,sum(a.fexpeapprovecurramount) fexpeapprovecurramount from t_er_prepaybillentry a inner join t_er_prepaybill b on a.fid = b.fid where b.fbillstatus in ('B','C','E','F') and a.fsourcebillid in (%s) group by a.fsourcebillid;", params);
            // 先根据预付单分录更新，非待报销账款和可用额度
            DB.query(DBRoute.of("er"), sql, batchIds, new ResultSetHandler() {
                @Override
                public Object handle(ResultSet resultSet) throws Exception {
                    while (resultSet.next()) {
                        Long fsourcebillid = resultSet.getLong("fsourcebillid");
                        BigDecimal fexpeapprovecurramount = resultSet.getBigDecimal("fexpeapprovecurramount");
                        // Rows whose id is not among the loaded contract bills find no list and
                        // are skipped.
                        List<Object[]> amountList = updateExpenseMap.get(fsourcebillid);
                        if (amountList != null && amountList.size() > 0) {
                            Object[] amountObject = amountList.get(0);
                            BigDecimal nonpayamount = (BigDecimal) amountObject[0];
                            BigDecimal availableamount = (BigDecimal) amountObject[1];
                            // Continuing the example, prepayment entries summing to 200 turn the
                            // array into (200, 800, id).
                            amountObject[0] = nonpayamount.add(fexpeapprovecurramount);
                            amountObject[1] = availableamount.subtract(fexpeapprovecurramount);
                        }
                    }
                    return null;
                }
            });

            // 再根据预付单关联合同更新，非待报销账款和可用额度
            sql = String.format("select a.fcontractsid,sum(a.fcontractcurrwriteoff) fcontractcurrwriteoff from t_er_prepaycontract a inner join t_er_prepaybill b on a.fid = b.fid where b.fbillstatus in ('B','C','E','F') and a.fcontractsid in (%s) group by a.fcontractsid;", params);
            // Groups prepayment contract write-offs by contract id; another 100 here gives (300,
            // 700, id).
            DB.query(DBRoute.of("er"), sql, batchIds, new ResultSetHandler() {
                @Override
                public Object handle(ResultSet resultSet) throws Exception {
                    while (resultSet.next()) {
                        Long fcontractsid = resultSet.getLong("fcontractsid");
                        BigDecimal fcontractcurrwriteoff = resultSet.getBigDecimal("fcontractcurrwriteoff");
                        List<Object[]> amountList = updateExpenseMap.get(fcontractsid);
                        if (amountList != null && amountList.size() > 0) {
                            Object[] amountObject = amountList.get(0);
                            BigDecimal nonpayamount = (BigDecimal) amountObject[0];
                            BigDecimal availableamount = (BigDecimal) amountObject[1];
                            amountObject[0] = nonpayamount.add(fcontractcurrwriteoff);
                            amountObject[1] = availableamount.subtract(fcontractcurrwriteoff);
                        }
                    }
                    return null;
                }
            });

            // 最后根据对公报销单关联合同更新，非待报销账款和可用额度
            sql = String.format("select a.fcontractsid,sum(a.fcontractnonpayamount) fcontractnonpayamount from t_er_pubreimcontract a inner join t_er_pubreimbill b on a.fid = b.fid where b.fbillstatus in ('B','C','E','F') and a.fcontractsid in (%s) group by a.fcontractsid;", params);
            // Groups public reimbursement contract non-payable amounts by contract id; another 300
            // gives the final (600, 400, id). The three queries only add and subtract, so their
            // order does not change the result.
            DB.query(DBRoute.of("er"), sql, batchIds, new ResultSetHandler() {
                @Override
                public Object handle(ResultSet resultSet) throws Exception {
                    while (resultSet.next()) {
                        Long fcontractsid = resultSet.getLong("fcontractsid");
                        BigDecimal fcontractnonpayamount = resultSet.getBigDecimal("fcontractnonpayamount");
                        List<Object[]> amountList = updateExpenseMap.get(fcontractsid);
                        if (amountList != null && amountList.size() > 0) {
                            Object[] amountObject = amountList.get(0);
                            BigDecimal nonpayamount = (BigDecimal) amountObject[0];
                            BigDecimal availableamount = (BigDecimal) amountObject[1];
                            amountObject[0] = nonpayamount.add(fcontractnonpayamount);
                            amountObject[1] = availableamount.subtract(fcontractnonpayamount);
                        }
                    }
                    return null;
                }
            });
        }

        // Every map entry holds exactly one array, so updateList gets one row per loaded contract
        // bill. Bills that no query touched are written with non-payable 0 and available equal to
        // their not-paid amount.
        if (updateExpenseMap != null && updateExpenseMap.size() > 0) {
            Iterator<Map.Entry<Long, List<Object[]>>> iterator = updateExpenseMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, List<Object[]>> entry = iterator.next();
                List<Object[]> objectList = entry.getValue();
                if (objectList != null && objectList.size() > 0) {
                    Object[] theObjects = objectList.get(0);
                    Object[] objects = new Object[]{theObjects[0], theObjects[1], theObjects[2]};
                    updateList.add(objects);
                }
            }
        }

        // The list is empty only when the first query found no contract bills.
        if (updateList.isEmpty()) {
            result.setLog("don't have updata contract bills");
            return result;
        }

        // Rows are sent in batches of MAX_SIZE. The list is cleared after each batch, and the
        // remainder of fewer than MAX_SIZE rows is sent after the loop.
        List<Object[]> updateObjs = new ArrayList<>(1);
        for (Object[] objects : updateList) {
            updateObjs.add(objects);
            if (updateObjs.size() >= MAX_SIZE) {
                DB.executeBatch(DBRoute.of("er"), "update t_er_contractbill_s set fnonpayamount = ?, favailableamount = ? where fid = ?", updateObjs);
                updateObjs.clear();
            }
        }

        if (!updateObjs.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"), "update t_er_contractbill_s set fnonpayamount = ?, favailableamount = ? where fid = ?", updateObjs);
        }


        // The reported count is the number of rows sent, which equals the number of contract bills
        // loaded.
        result.setLog("update t_er_contractbill_s " + updateList.size() + " record...");

        Long contractEnd = System.currentTimeMillis();
        // The duration is in milliseconds, measured from before the first query to after the last
        // update.
        result.setLog("合同台账单数据升级完毕,升级时长为:" + (contractEnd - start));
        return result;
    }

}
