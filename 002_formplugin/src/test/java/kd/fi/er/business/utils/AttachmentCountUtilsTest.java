/*
 * Tests AttachmentCountUtils against an in-memory public reimbursement bill. openBill resets
 * Store, turns on attachment syncing and creates a bill with invoice rows S1 and S2, attachment
 * row S3 and two panel files, one carrying the invoice prefix for S1 and one plain photo. The
 * tests check which operation updates attachmentcount and which serial numbers are read back.
 */
package kd.fi.er.business.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AttachmentCountUtilsTest {
    private static FormView openBill(long id) {
        // Store is cleared first so that data from another test cannot change the counts.
        Store.clear();
        Store.loadJson("{\"er_stdconfig\": [{\"key\": \"invoicecloud.syncattachmenttobill\", \"value\": \"true\"}],"
                + " \"er_publicreimbursebill\": [{\"id\": " + id + ", \"attachmentcount\": 0,"
                + " \"invoiceentry\": [{\"serialno\": \"S1\"}, {\"serialno\": \"S2\"}], \"invoiceattachinfo\": [{\"attachno\": \"S3\"}]}]}");
        AttachmentServiceHelper.upload("er_publicreimbursebill", id, "attachmentpanel", Arrays.asList(
                Map.of("uid", "rc-upload-ia-S1", "name", "S1.pdf"), Map.of("uid", "photo-1", "name", "photo.png")));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("er_publicreimbursebill");
        parameter.setPkId(id);
        return FormView.open(parameter);
    }

    @Test
    public void saveCountsInvoiceRowsAndPanelFilesOtherOperationsDoNot() {
        FormView view = openBill(1L);

        // An audit operation leaves the stored count at 0.
        AttachmentCountUtils.setAttachmentCount(new FormOperate("audit", "audit"), view.getModel(), view);
        assertEquals(0, view.getModel().getValue("attachmentcount"));

        AttachmentCountUtils.setAttachmentCount(new FormOperate("save", "save"), view.getModel(), view);
        // Save counts the two invoice rows plus the two panel files, giving 4.
        assertEquals(4, view.getModel().getValue("attachmentcount"));
    }

    @Test
    public void invoiceAttachmentSerialNosComeFromPrefixedPanelFilesAndAttachmentRows() {
        openBill(2L);

        // S1 comes from the prefixed panel uid and S3 from the attachment info row, while S2,
        // which is only an invoice row, and the unprefixed photo are not included.
        assertEquals(new HashSet<>(Arrays.asList("S1", "S3")), AttachmentCountUtils.getInvoiceAttachmentSerialNos(
                BusinessDataServiceHelper.loadSingle(2L, "er_publicreimbursebill")));
    }
}
