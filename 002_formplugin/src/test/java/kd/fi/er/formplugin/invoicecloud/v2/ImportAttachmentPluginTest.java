/*
 * Tests importing invoice attachments into a public reimbursement bill and viewing its invoice
 * list through a local invoice cloud server. start launches the server with one client, invoice S1
 * and attachment "a", and resets the invoice service factory. It loads config that turns on
 * invoicecloudxh and attachment sync, plus two bills. Bill 31 is under company 100, which has a
 * config and a stored invoice S0; bill 32 is under company 101, which has no config. Each test
 * opens one bill by id, and stop closes the server.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.utils.AttachmentCountUtils;

import server.invoicecloud.InvoiceCloudServer;

public class ImportAttachmentPluginTest {
    /**
     * A new server is started for each test; its URL goes into er_stdconfig and into the
     * attachment links.
     */
    private InvoiceCloudServer server;

    @Before
    public void start() throws Exception {
        server = InvoiceCloudServer.start("{\"clients\": [{\"client_id\": \"c1\", \"client_secret\": \"s1\", \"encrypt_key\": \"k1k1k1k1k1k1k1k1\"}],"
                + " \"invoices\": [{\"serialNo\": \"S1\", \"invoiceNo\": \"001\", \"totalAmount\": 100}], \"attachments\": {\"a\": \"JVBERi0xLjQK\"}}");
        InvoiceServiceFactory.clearInvoiceServiceBean();
        Store.clear();
        Store.loadResource("data/er_invoicecloudprovider.json");
        Store.loadJson("{\"bos_org\": [{\"id\": 100, \"name\": \"公司\", \"iscompany\": true}, {\"id\": 101, \"name\": \"未配置公司\", \"iscompany\": true}],"
                + " \"er_stdconfig\": [{\"key\": \"invoicecloud.url\", \"value\": \"" + server.getUrl() + "\"},"
                + " {\"key\": \"invoicecloud.invoicecloudxh\", \"value\": \"true\"}, {\"key\": \"invoicecloud.syncattachmenttobill\", \"value\": \"true\"}],"
                + " \"er_invoicecloudcfg\": [{\"company\": 100, \"taxregnum\": \"T100\", \"clientid\": \"c1\", \"clientsecret\": \"s1\","
                + " \"encryptkey\": \"k1k1k1k1k1k1k1k1\", \"enable\": true}],"
                + " \"er_publicreimbursebill\": [{\"id\": 31, \"costcompany\": 100, \"invoiceentry\": [{\"serialno\": \"S0\"}]},"
                + " {\"id\": 32, \"costcompany\": 101}]}");
        // A fresh request context with no user is set for the bill forms.
        RequestContext.set(new RequestContext());
    }

    @After
    public void stop() {
        server.close();
    }

    private static FormView openBill(long id) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("er_publicreimbursebill");
        parameter.setPkId(id);
        return FormView.open(parameter);
    }

    @Test
    public void selectedInvoiceAttachmentsAreImportedAndTheInvoiceListShown() {
        FormView bill = openBill(31L);
        // Company 100 has an enabled config, so the bill is marked invoice-enabled and the
        // delete-attachment button is shown.
        assertTrue(bill.getModel().getDataEntity().getBoolean("isenableinvoice"));
        assertTrue(bill.visible.get("deleteattach"));

        bill.itemClick("selectinvoice");
        FormShowParameter select = bill.shownForms.get(0);
        // The invoice selection form receives the company's tax number.
        assertEquals("T100", select.getCustomParam("taxRegNum"));
        // The close data names the chosen serial numbers and each attachment's localUrl on the
        // server, from which the file is fetched.
        bill.closeChild(select, JSON.parse("{\"serialNos\": [\"S1\"], \"attachments\": [{\"serialNo\": \"S1\","
                + " \"attachmentName\": \"发票\", \"originalFileName\": \"a.pdf\", \"localUrl\": \"" + server.getUrl() + "/attachment/a\"}]}"));

        AttachmentPanel panel = bill.getControl("attachmentpanel");
        Map<String, Object> attachment = panel.getAttachmentData().get(0);
        // The uid joins a fixed prefix with serial number S1. The name is attachmentName plus the
        // extension of originalFileName: 发票 and ".pdf".
        assertEquals("rc-upload-ix-S1", attachment.get("uid"));
        assertEquals("发票.pdf", attachment.get("name"));
        assertEquals(1L, AttachmentCountUtils.getInvoiceAttachmentCount(bill));

        bill.itemClick("viewinvoice");
        assertTrue(bill.openedUrls.get(0).startsWith(server.getUrl() + "/invoice/list?access_token="));
        // The serialNos in the URL come from the bill's stored invoice entry S0, not from S1
        // chosen above.
        assertTrue(bill.openedUrls.get(0).endsWith("&taxNo=T100&type=1&serialNos=S0"));
    }

    @Test
    public void companyWithoutInvoiceCloudCannotViewInvoices() {
        FormView bill = openBill(32L);

        bill.itemClick("viewinvoice");

        assertFalse(bill.visible.get("deleteattach"));
        assertTrue(bill.openedUrls.isEmpty());
        // Company 101 has no config, so the delete button is hidden, no URL opens, and a single
        // notice asks for the config.
        assertEquals(Collections.singletonList("请先维护组织的发票云配置"), bill.notifications);
    }
}
