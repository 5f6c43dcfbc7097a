/*
 * Checks the upgrade of expense-detail unpaid amounts on public reimbursement bills of project
 * type. Details are grouped per source (the third column) and project, and their amounts summed.
 * Write-offs for the same pair are taken off, and the result goes on the first detail of each
 * group.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.bos.host.Database;

public class UpgradePublicreimNonPayAmountServiceImplTest {
    @Test
    public void sumsDetailsPerSourceAndProjectLessWriteOffs() {
        // Bill 1 in status C is recalculated; bill 2 in status A keeps its 9.
        Database.execute("er", "drop all objects; runscript from 'classpath:/dbscript/er.sql';"
                + "insert into t_er_pubreimbill (fid, fbillstatus, fstdreimbursetype) values (1, 'C', 'biztype_project'), (2, 'A', 'biztype_project');"
                + "insert into t_er_pubreimexpdet values (11, 1, 70, 100, 'P1', 9), (12, 1, 70, 50, 'P1', 9), (13, 1, 80, 200, null, 9), (21, 2, 70, 100, 'P1', 9);"
                + "insert into t_er_pubreimwrioffdet (fentryid, fid, fsourcebillid, floanbillnov1, fsrcbilltype, fcurraccloanamount, floanprojectno)"
                + " values (31, 1, 500, 'JK-1', 'er_dailyloanbill', 40, 'P1'), (32, 1, 600, 'YF-1', 'er_prepaybill', 60, null);"
                + "insert into t_er_prepaybill values (600, 'YF-1', 'C');"
                + "insert into t_er_prepaybillentry values (600, 80, 200)");

        Database.upgrade(new UpgradePublicreimNonPayAmountServiceImpl(), "er", "dbscript/er.sql");

        // Source 70 with P1: 100 + 50 − 40 = 110 on detail 11 and 0 on detail 12. Source 80
        // without a project: 200 − 60 = 140, with the prepay write-off reaching source 80 through
        // prepay bill 600's entry.
        assertEquals(List.of("11, 110.00", "12, 0.00", "13, 140.00", "21, 9.00"),
                Database.rows("er", "select fdetailid, fexpnonpayamount from t_er_pubreimexpdet order by fdetailid"));
    }

    @Test
    public void takesWriteOffsOffMoreBillsThanOneQueryBinds() {
        // There are over 100000 bills, so the write-off lookup cannot fit in one query; the only
        // write-off sits on the last bill.
        Database.execute("er", "drop all objects; runscript from 'classpath:/dbscript/er.sql'; create index on t_er_pubreimexpdet(fid);"
                + "insert into t_er_pubreimbill (fid, fbillstatus, fstdreimbursetype) select x, 'C', 'biztype_project' from system_range(1, 100001);"
                + "insert into t_er_pubreimexpdet select x, x, 70, 10, 'P1', 9 from system_range(1, 100001);"
                + "insert into t_er_pubreimwrioffdet (fentryid, fid, fcurraccloanamount, floanprojectno) values (31, 100001, 4, 'P1')");

        Database.upgrade(new UpgradePublicreimNonPayAmountServiceImpl(), "er", "dbscript/er.sql");

        // 10 − 4 = 6 shows the last bill is still reached.
        assertEquals(List.of("100001, 6.00"), Database.rows("er", "select fdetailid, fexpnonpayamount from t_er_pubreimexpdet where fid = 100001"));
    }
}
