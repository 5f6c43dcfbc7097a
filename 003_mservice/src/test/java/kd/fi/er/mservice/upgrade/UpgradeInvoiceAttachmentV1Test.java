/*
 * Checks that the invoice attachment upgrade copies attachment rows from the taxc database into
 * the er attachment table for bills flagged for invoice cloud. Each copied row keeps the
 * attachment's name, type, address, gather time and remark. The upgrade is also expected to walk
 * the bills in batches of 5000.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.bos.host.Database;

public class UpgradeInvoiceAttachmentV1Test {
    @Test
    public void copiesAttachmentsOfInvoiceCloudBillsWithTheirTime() {
        // Bill 1 is a flagged daily bill in status C. Bill 2 is flagged but in status H, and bill
        // 3 is unflagged. Bill 4 already has an attachment row. Contract 5 is flagged through its
        // secondary table and has status E.
        Database.execute("er", "drop all objects; runscript from 'classpath:/dbscript/er.sql';"
                + "insert into t_er_dailyreimbursebill values (1, 'C', '1'), (2, 'H', '1');"
                + "insert into t_er_reimbursebill values (3, 'C', '0');"
                + "insert into t_er_pubreimbill (fid, fbillstatus, finvokeinvoicecloud) values (4, 'C', '1');"
                + "insert into t_er_invoiceattachinfo (fentryid, fid, fattachno) values (7, 4, 'A4');"
                + "insert into t_er_contractbill (fid, fbillstatus) values (5, 'E');"
                + "insert into t_er_contractbill_s (fid, finvokeinvoicecloud) values (5, '1')");
        // Each stored attachment is tied to one bill id through the relation table.
        Database.execute("taxc", "drop all objects; runscript from 'classpath:/dbscript/taxc.sql';"
                + "insert into t_rim_attach values (101, 'A1', 'http://files/a1', 'a1.pdf', 'inv1.pdf', 'r1', '1', '2024-03-05 14:22:33'),"
                + " (102, 'A2', 'http://files/a2', 'a2.pdf', 'inv2.pdf', 'r2', '1', '2024-03-05 08:00:00'),"
                + " (103, 'A3', 'http://files/a3', 'a3.pdf', 'inv3.pdf', 'r3', '1', '2024-03-05 08:00:00'),"
                + " (104, 'A4', 'http://files/a4', 'a4.pdf', 'inv4.pdf', 'r4', '1', '2024-03-05 08:00:00'),"
                + " (105, 'A5', 'http://files/a5', 'a5.png', 'inv5.png', 'r5', '2', '2024-03-06 09:10:11');"
                + "insert into t_rim_attach_relation values ('101', 1), ('102', 2), ('103', 3), ('104', 4), ('105', 5)");

        Database.upgrade(new UpgradeInvoiceAttachmentV1(), "er", "dbscript/er.sql");

        // Bill 1's row keeps its time down to the second, and bills 2 and 3 get nothing. Bill 4
        // keeps only its existing row with empty details, so A4 is not copied onto it. Contract 5
        // gets the png attachment with type 2.
        assertEquals(List.of("1, A1, a1.pdf, inv1.pdf, 1, http://files/a1, 2024-03-05 14:22:33, r1",
                        "4, A4, null, null, null, null, null, null",
                        "5, A5, a5.png, inv5.png, 2, http://files/a5, 2024-03-06 09:10:11, r5"),
                Database.rows("er", "select fid, fattachno, fattachname, foriginalname, fattachtype, fattachurl, fgathertime, fattachremark"
                        + " from t_er_invoiceattachinfo where fentryid is not null order by fid"));
    }

    @Test
    public void handlesTheBillsInBatchesOfFiveThousand() {
        // 5001 bills are one more than a batch of 5000.
        Database.execute("er", "drop all objects; runscript from 'classpath:/dbscript/er.sql';"
                + "insert into t_er_dailyreimbursebill select x, 'C', '1' from system_range(1, 5001)");
        // An empty taxc schema leaves nothing to copy, so only the batching shows.
        Database.execute("taxc", "drop all objects; runscript from 'classpath:/dbscript/taxc.sql'");

        String log = Database.upgrade(new UpgradeInvoiceAttachmentV1(), "er", "dbscript/er.sql").getLog();

        // Each matching log line lists its ids separated by commas, so the number of parts is the
        // batch size: 5000, then 1.
        assertEquals(List.of("5000", "1"), log.lines().filter(line -> line.contains("handleBills ids: "))
                .map(line -> String.valueOf(line.split(",").length)).toList());
    }
}
