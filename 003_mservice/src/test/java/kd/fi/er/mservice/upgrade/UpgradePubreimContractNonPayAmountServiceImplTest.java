/*
 * Checks the upgrade of contract-row unpaid amounts on public reimbursement bills. Rows are
 * grouped per contract, their amounts summed and prepay write-offs taken off. The total goes on
 * the first row of each contract, and the others are left at 0.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.bos.host.Database;

public class UpgradePubreimContractNonPayAmountServiceImplTest {
    @Test
    public void sumsContractRowsLessPrepayWriteOffs() {
        // Bill 1 has frameworkcontract '0' and is recalculated; bill 2, with '1', keeps its 9.
        Database.execute("er", "drop all objects; runscript from 'classpath:/dbscript/er.sql';"
                + "insert into t_er_pubreimbill (fid, fbillstatus, frameworkcontract) values (1, 'C', '0'), (2, 'C', '1');"
                + "insert into t_er_pubreimcontract values (11, 1, 60, 'HT-1', 200, 9), (12, 1, 60, 'HT-1', 300, 9), (13, 1, 61, 'HT-2', 100, 9), (21, 2, 60, 'HT-1', 100, 9);"
                + "insert into t_er_pubreimwrioffdet (fentryid, fid, fsourcebillid, floanbillnov1, fsrcbilltype, fcurraccloanamount, floancontractno)"
                + " values (31, 1, 600, 'YF-1', 'er_prepaybill', 150, 'HT-1'), (32, 1, 600, 'YF-1', 'er_prepaybill', 30, null),"
                + " (33, 1, 700, 'JK-1', 'er_dailyloanbill', 999, 'HT-1');"
                + "insert into t_er_prepaybill values (600, 'YF-1', 'C');"
                + "insert into t_er_prepaycontract values (600, 61, 30)");

        Database.upgrade(new UpgradePubreimContractNonPayAmountServiceImpl(), "er", "dbscript/er.sql");

        // Contract 60: 200 + 300 − 150 = 350 on row 11 and 0 on row 12, with the loan write-off of
        // 999 not counted. Contract 61: 100 − 30 = 70, with the write-off that has no contract
        // number matched through prepay bill 600's contract row.
        assertEquals(List.of("11, 350.00", "12, 0.00", "13, 70.00", "21, 9.00"),
                Database.rows("er", "select fentryid, fcontractnonpayamount from t_er_pubreimcontract order by fentryid"));
    }

    @Test
    public void takesWriteOffsOffMoreBillsThanOneQueryBinds() {
        // There are over 100000 bills, so the lookup cannot fit in one query; only the last bill
        // has a write-off.
        Database.execute("er", "drop all objects; runscript from 'classpath:/dbscript/er.sql'; create index on t_er_pubreimcontract(fid);"
                + "insert into t_er_pubreimbill (fid, fbillstatus, frameworkcontract) select x, 'C', '0' from system_range(1, 100001);"
                + "insert into t_er_pubreimcontract select x, x, 60, 'HT-1', 10, 9 from system_range(1, 100001);"
                + "insert into t_er_pubreimwrioffdet (fentryid, fid, fsrcbilltype, fcurraccloanamount, floancontractno) values (31, 100001, 'er_prepaybill', 4, 'HT-1')");

        Database.upgrade(new UpgradePubreimContractNonPayAmountServiceImpl(), "er", "dbscript/er.sql");

        // 10 − 4 = 6 on the last row shows the last bill is still reached.
        assertEquals(List.of("100001, 6.00"), Database.rows("er", "select fentryid, fcontractnonpayamount from t_er_pubreimcontract where fid = 100001"));
    }
}
