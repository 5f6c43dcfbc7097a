/*
 * Checks that the owner upgrade adds each bill's applier as an owner row of that bill, each row
 * with its own primary key.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.bos.host.Database;

public class UpgradePublicreimburseOwerTest {
    @Test
    public void addsTheApplierOfEveryBillAsOwner() {
        Database.execute("er", "drop all objects; runscript from 'classpath:/dbscript/er.sql';"
                + "insert into t_er_pubreimbill (fid, fapplierid) values (1, 10), (2, 11)");

        Database.upgrade(new UpgradePublicreimburseOwer(), "er", "dbscript/er.sql");

        assertEquals(List.of("1, 10", "2, 11"), Database.rows("er", "select fid, fbasedataid from t_er_publicreimburseower order by fid"));
        // Two distinct keys for two rows means no two rows share a key.
        assertEquals(List.of("2"), Database.rows("er", "select count(distinct fpkid) from t_er_publicreimburseower"));
    }
}
