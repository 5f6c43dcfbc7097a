/*
 * Checks that the SQL goodsname expression in InvoiceRptSQL turns codes into the same names as
 * InvoiceHeadNameType, and that the plane-checking field list applies that expression to
 * invoiceheadnametype.
 */
package kd.fi.er.report.invoice.service.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.host.Database;

public class InvoiceRptSQLTest {
    @Test
    public void orderListsNameTheInvoiceHeads() {
        String goodsname = Arrays.stream(InvoiceRptSQL.joinSelectFields2).filter(field -> field.endsWith("as goodsname")).findFirst().get();

        // Code 7 has no constant, so the empty string is expected, as getName gives.
        assertEquals(List.of("机票", "其他", ""),
                Database.rows("er", "select " + goodsname + " from (values ('0'), ('10'), ('7')) as t(goodsname)"));
        assertEquals(goodsname, Arrays.stream(InvoiceRptSQL.planeCheckingBillSelectFields).filter(field -> field.endsWith("as goodsname"))
                .findFirst().get().replace("invoiceheadnametype", "goodsname"));
    }
}
