/*
 * Tests AttachmentUtils with a local InvoiceCloudServer that serves two base64 attachment bodies.
 * start loads an air-ticket checking bill whose downloadlink points at that server, plus an empty
 * public reimbursement bill. One test uploads the itinerary into the reimbursement bill's panel
 * and the other builds a panel map from an InvoiceAttachmentVo, and after each test the server is
 * closed.
 */
package kd.fi.er.business.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Base64;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;

import server.invoicecloud.InvoiceCloudServer;

public class AttachmentUtilsTest {
    /**
     * These are the base64 bodies served by the test server, and the tests compare stored file
     * bytes with their decoded form.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUg==";
    private static final String PDF = "JVBERi0xLjQK";
    private InvoiceCloudServer server;

    @Before
    public void start() throws Exception {
        // The server must start before Store is loaded because the checking bill's downloadlink is
        // built from server.getUrl.
        server = InvoiceCloudServer.start("{\"attachments\": {\"itinerary\": \"" + PNG + "\", \"inv\": \"" + PDF + "\"}}");
        Store.clear();
        Store.loadJson("{\"er_stdconfig\": [{\"key\": \"invoicecloud.syncattachmenttobill\", \"value\": \"true\"}],"
                + " \"er_planecheckingbill\": [{\"id\": 9, \"ordernum\": \"ORD1\", \"downloadlink\": \"" + server.getUrl() + "/attachment/itinerary\"}],"
                + " \"er_publicreimbursebill\": [{\"id\": 5}]}");
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void itineraryIsUploadedOnceIntoThePanelNamedWithItsExtension() throws Exception {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("er_publicreimbursebill");
        parameter.setPkId(5L);
        FormView view = FormView.open(parameter);

        // The returned map's filePath names the stored file, which is read back below.
        Map<String, String> result = AttachmentUtils.upload(view, view.getModel(), BusinessDataServiceHelper.loadSingle(9L, "er_planecheckingbill"), true);

        Map<String, Object> attachment = view.<AttachmentPanel>getControl("attachmentpanel").getAttachmentData().get(0);
        // The panel entry is named after the order number plus the png extension, and its uid is
        // the bare order number.
        assertEquals("ORD1.png", attachment.get("name"));
        assertEquals("png", attachment.get("type"));
        assertEquals("ORD1", attachment.get("uid"));
        assertArrayEquals(Base64.getDecoder().decode(PNG), FileServiceFactory.getAttachmentFileService().getInputStream(result.get("filePath")).readAllBytes());
        // A second upload of the same checking bill returns an empty message and adds no second
        // panel entry.
        assertEquals("", AttachmentUtils.upload(view, view.getModel(), BusinessDataServiceHelper.loadSingle(9L, "er_planecheckingbill"), true).get("message"));
        assertEquals(1, view.<AttachmentPanel>getControl("attachmentpanel").getAttachmentData().size());
    }

    @Test
    public void invoiceAttachmentIsStoredAndDescribedForThePanel() throws Exception {
        InvoiceAttachmentVo attachment = new InvoiceAttachmentVo();
        attachment.setSerialNo("S9");
        attachment.setAttachmentName("发票附件");
        attachment.setOriginalFileName("inv.pdf");
        attachment.setLocalUrl(server.getUrl() + "/attachment/inv");

        Map<String, Object> map = AttachmentUtils.buildInvoiceAttachmentMap(attachment);

        // The name joins the attachment name with the extension of the original file name, the uid
        // is the serial number and url names the stored file.
        assertEquals("发票附件.pdf", map.get("name"));
        assertEquals("S9", map.get("uid"));
        assertEquals(9L, map.get("size"));
        assertArrayEquals(Base64.getDecoder().decode(PDF), FileServiceFactory.getAttachmentFileService().getInputStream((String) map.get("url")).readAllBytes());
    }
}
