/*
 * Checks the contract amount upgrade on a database rebuilt from the er script for each test.
 * Prepaid and reimbursed amounts are expected to be recomputed into each contract's non-paid
 * amount and taken off its unpaid amount, which gives the available amount.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.bos.host.Database;

public class UpgradeContractPayAmountServiceImplTest {
    @Test
    public void takesPrepaidAndReimbursedAmountsOffTheContract() {
        // Contract 60 collects 100 from prepay bill 600's entry, 50 from its contract row and 200
        // from reimbursement 1. The 999 on prepay bill 601 belongs to a bill in status A and is
        // expected to be left out.
        Database.execute("er", "drop all objects; runscript from 'classpath:/dbscript/er.sql';"
                + "insert into t_er_contractbill values (60, 'C', '0'), (61, 'C', '1');"
                + "insert into t_er_contractbill_s (fid, fnotpayamount, fnonpayamount, favailableamount) values (60, 1000, 9, 9), (61, 1000, 9, 9);"
                + "insert into t_er_prepaybill values (600, 'YF-1', 'C'), (601, 'YF-2', 'A');"
                + "insert into t_er_prepaybillentry values (600, 60, 100), (601, 60, 999);"
                + "insert into t_er_prepaycontract values (600, 60, 50);"
                + "insert into t_er_pubreimbill (fid, fbillstatus) values (1, 'E');"
                + "insert into t_er_pubreimcontract (fid, fcontractsid, fcontractnonpayamount) values (1, 60, 200)");

        Database.upgrade(new UpgradeContractPayAmountServiceImpl(), "er", "dbscript/er.sql");

        // 100 + 50 + 200 = 350 replaces the old 9 rather than adding to it, and 1000 − 350 = 650.
        // Contract 61, whose third column is '1', keeps 9 and 9.
        assertEquals(List.of("60, 350.00, 650.00", "61, 9.00, 9.00"),
                Database.rows("er", "select fid, fnonpayamount, favailableamount from t_er_contractbill_s order by fid"));
    }

    @Test
    public void takesAmountsOffMoreContractsThanOneQueryBinds() {
        // More than 100000 contract ids are loaded, so the id list cannot fit in one query. Only
        // the last contract carries a prepay amount.
        Database.execute("er", "drop all objects; runscript from 'classpath:/dbscript/er.sql'; create index on t_er_contractbill_s(fid);"
                + "insert into t_er_contractbill select x, 'C', '0' from system_range(1, 100001);"
                + "insert into t_er_contractbill_s (fid, fnotpayamount) select x, 10 from system_range(1, 100001);"
                + "insert into t_er_prepaybill values (600, 'YF-1', 'C'); insert into t_er_prepaybillentry values (600, 100001, 4)");

        Database.upgrade(new UpgradeContractPayAmountServiceImpl(), "er", "dbscript/er.sql");

        // 10 − 4 = 6 on the last contract shows that ids past the first batch are still reached.
        assertEquals(List.of("100001, 4.00, 6.00"),
                Database.rows("er", "select fid, fnonpayamount, favailableamount from t_er_contractbill_s where fid = 100001"));
    }
}
