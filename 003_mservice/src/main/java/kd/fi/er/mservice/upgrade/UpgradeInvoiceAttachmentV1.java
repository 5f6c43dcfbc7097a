package kd.fi.er.mservice.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class UpgradeInvoiceAttachmentV1 implements IUpgradeService {

    /**
     * 批处理大小
     */
    private static final int BATCH_SIZE = 5000;

    private static final String ATTACH_INFO_TABLE_NAME = "t_er_invoiceattachinfo";
    /**
     * The nine parameters follow this column order, and handleBills builds each record array in
     * the same order.
     */
    private static final String INSERT_ATTACH_ENTRY_SQL = "insert into " + ATTACH_INFO_TABLE_NAME +
            "(fid, fentryid, fattachno, fattachname, foriginalname, fattachtype, fattachurl, fgathertime, fattachremark) "
            + "values (?, ?, ?, ?, ?, ?, ?, ?, ?);";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();

        result.setLog("start upgrade UpgradeInvoiceAttachmentV1");

        // Keys are bill tables; each value is the table joined on fid to read finvokeinvoicecloud.
        Map<String, String> tableIds = new HashMap<String, String>() {
            {
                put("t_er_dailyreimbursebill", "t_er_dailyreimbursebill");
                put("t_er_reimbursebill", "t_er_reimbursebill");
                put("t_er_pubreimbill", "t_er_pubreimbill");
                put("t_er_contractbill", "t_er_contractbill_S");
            }
        };

        // 查询调用了发票云且尚未写入附件信息的单据
        String fmt = "select a.fid from %s as a inner join %s as b on a.fid = b.fid where a.fbillstatus not in ('H', 'I') and b.finvokeinvoicecloud = '1' and a.fid not in (select c.fid from " + ATTACH_INFO_TABLE_NAME + " as c)";

        for (Map.Entry<String, String> entry : tableIds.entrySet()) {
            String billTable = entry.getKey();
            String billSTable = entry.getValue();
            String select = String.format(fmt, billTable, billSTable);
            List<String> billIds = new ArrayList<>(BATCH_SIZE);
            // Ids are handled every BATCH_SIZE rows. Whatever remains after the query is handled
            // below.
            DB.query(DBRoute.of("er"), select, resultSet -> {
                while (resultSet.next()) {
                    billIds.add(String.valueOf(resultSet.getLong("fid")));

                    // handleBills clears billIds when it finishes, so the list starts empty for
                    // the next group, and the check after the query sends only a final partial
                    // group.
                    if (billIds.size() == BATCH_SIZE) {
                        // step 2: 查询影像中间表中数据
                        handleBills(result, billIds);
                    }
                }

                return null;
            });

            if (billIds.size() > 0) {
                // step 2: 查询影像中间表中数据
                handleBills(result, billIds);
            }
        }

        result.setLog("end upgrade UpgradeInvoiceAttachmentV1");

        return result;
    }

    private void handleBills(UpgradeResult result, List<String> billIds) {
        // Joins the ids into one quoted IN list; ids 11 and 12 give in ('11','12').
        String params = billIds.stream().collect(Collectors.joining("','"));
        String fmt = "select fexpense_id,fattach_no,fattach_url,fattach_name,foriginal_name,fremark,fattach_type,fcreate_time from t_rim_attach a inner join t_rim_attach_relation b on ''||a.fid = b.fattach_id where fexpense_id in ('%s');";
        String selectAttach = String.format(fmt, params);
        result.setLog("UpgradeInvoiceAttachmentV1 -> handleBills ids: " + params);
        List<Object[]> newRecords = new ArrayList<>(BATCH_SIZE);
        DB.query(DBRoute.of("taxc"), selectAttach, resultSet -> {
            while (resultSet.next()) {
                Long fid = resultSet.getLong("fexpense_id");
                String attachNo = resultSet.getString("fattach_no");
                String attachName = resultSet.getString("fattach_name");
                String foriginal_name = resultSet.getString("foriginal_name");
                String fattach_type = resultSet.getString("fattach_type");
                String fattach_url = resultSet.getString("fattach_url");
                Date fcreate_time = resultSet.getTimestamp("fcreate_time");
                String fremark = resultSet.getString("fremark");

                result.setLog("UpgradeInvoiceAttachmentV1 -> handleBills billid：" + fid + ", attachNo：" + attachNo);
                // The array order matches INSERT_ATTACH_ENTRY_SQL, and the fentryid slot receives
                // its value in insertNewRecords.
                newRecords.add(new Object[]{fid, 0, attachNo, attachName, foriginal_name, fattach_type, fattach_url, fcreate_time, fremark});

                // Attachments are inserted every BATCH_SIZE rows while reading. insertNewRecords
                // clears the list, and whatever is left is inserted after the query.
                if (newRecords.size() == BATCH_SIZE) {
                    // step 3: 插入新的记录到附件中间表
                    insertNewRecords(result, newRecords);
                }
            }

            return null;
        });

        if (newRecords.size() > 0) {
            insertNewRecords(result, newRecords);
        }


        // 一次批处理后，清除记录
        billIds.clear();
    }

    /**
     * 插入新的记录
     */
    private void insertNewRecords(UpgradeResult result, List<Object[]> newRecords) {
        // 为每条记录生成分录ID
        long[] ids = DB.genLongIds(ATTACH_INFO_TABLE_NAME, newRecords.size());
        // genLongIds returns one id per record, so each record's fentryid is assigned in list
        // order before the batch insert.
        for (int j = 0; j < ids.length; j++) {
            newRecords.get(j)[1] = ids[j];
        }
        DB.executeBatch(DBRoute.of("er"), INSERT_ATTACH_ENTRY_SQL, newRecords);
        // Clearing lets handleBills keep filling the same list for the next group.
        newRecords.clear();
    }


}
