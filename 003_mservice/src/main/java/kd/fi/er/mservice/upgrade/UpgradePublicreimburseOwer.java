/*
 * Fills t_er_publicreimburseower with one row per public reimbursement bill, holding the bill id,
 * its applier id and a newly generated primary key. It first counts the bills so it can request
 * exactly that many ids from DB.genLongIds. It then reads fid and fapplierid, pairs the i-th row
 * with the i-th id, and inserts the rows in batches of BATCH_UPDATE_COUNT, sending the remainder
 * after the loop.
 */
package kd.fi.er.mservice.upgrade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/*
插入公报销人数据
*/
public class UpgradePublicreimburseOwer implements IUpgradeService {
    /**
     * Holds the count set by the first query's handler. The field is static, so all instances
     * share it and each run overwrites it.
     */
    private final static int[] countnum = new int[1];
    private final static int BATCH_UPDATE_COUNT = 1000;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog("start upgrade UpgradePublicreimburseOwer");
        String countSql = "select count(fid) as countnum  from t_er_pubreimbill t ";
        DB.query(DBRoute.of("er"), countSql, new ResultSetHandler<Object>() {
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    countnum[0] = resultSet.getInt("countnum");
                }
                return null;
            }
        });
        // The count is only used as the initial list capacity here; rows are still added one by
        // one.
        List<Object[]> updateList = new ArrayList(countnum[0]);
        DB.query(DBRoute.of("er"), "select  fid ,fapplierid  from t_er_pubreimbill", new ResultSetHandler<Object>() {
            public Object handle(ResultSet resultSet) throws Exception {
                int i = 0;
                // One id is generated per counted bill, and row i takes ids[i], so the count query
                // must run before this one.
                long[] ids = DB.genLongIds("t_er_pubreimbill", countnum[0]);
                while (resultSet.next()) {
                    Long billid = resultSet.getLong("fid");
                    Long fbasedataid = resultSet.getLong("fapplierid");
                    updateList.add(new Object[]{ids[i], billid, fbasedataid});
                    i++;
                }
                return null;
            }
        });
        String updateSql = "insert into t_er_publicreimburseower (fpkid,fid,fbasedataid) values (?,?,?)";
        List<Object[]> updateObjs = new ArrayList(1);
        // Flushes every 1000 rows. Only full batches are logged; the final partial batch after the
        // loop is sent without a log line.
        for (int j = 0; j < updateList.size(); j++) {
            updateObjs.add(updateList.get(j));
            if (updateObjs.size() >= BATCH_UPDATE_COUNT) {
                DB.executeBatch(DBRoute.of("er"), updateSql, updateObjs);
                result.setLog("update " + BATCH_UPDATE_COUNT + " record...");
                updateObjs.clear();
            }
        }
        if (!updateObjs.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"), updateSql, updateObjs);
        }
        result.setLog("finish UpgradePublicreimburseOwer");
        return result;
    }
}
