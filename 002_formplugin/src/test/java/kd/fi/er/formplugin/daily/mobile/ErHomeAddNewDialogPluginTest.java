/*
 * Tests the mobile home "add new" dialog: its blocks open new bills, and its scan entry leads
 * through the invoice cloud to a quick reimbursement list. openDialog starts a local
 * InvoiceCloudServer with one client and three invoices and resets the invoice service factory. It
 * loads provider data and company 100's invoice cloud config pointing at that server, sets a
 * mobile request context for user 7, and opens the dialog. stop closes the server after each test.
 */
package kd.fi.er.formplugin.daily.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;

import server.invoicecloud.InvoiceCloudServer;

public class ErHomeAddNewDialogPluginTest {
    /**
     * A new server is started for each test, and its URL is written into er_stdconfig so the
     * plugin sends its requests there.
     */
    private InvoiceCloudServer server;
    private FormView dialog;

    @Before
    public void openDialog() throws Exception {
        // These client credentials match the er_invoicecloudcfg record below, and S1 to S3 are the
        // invoices the server knows by serial number.
        server = InvoiceCloudServer.start("{\"clients\": [{\"client_id\": \"c1\", \"client_secret\": \"s1\", \"encrypt_key\": \"k1k1k1k1k1k1k1k1\"}],"
                + " \"invoices\": [{\"serialNo\": \"S1\", \"invoiceNo\": \"001\", \"totalAmount\": 100}, {\"serialNo\": \"S2\", \"invoiceNo\": \"002\", \"totalAmount\": 50},"
                + " {\"serialNo\": \"S3\", \"invoiceNo\": \"003\", \"totalAmount\": 10}]}");
        // Resets the service held by the factory, so each test builds one that points at the
        // current server.
        InvoiceServiceFactory.clearInvoiceServiceBean();
        Store.clear();
        Store.loadResource("data/er_invoicecloudprovider.json");
        // User 7 is in department 200 under company 100, and company 100's config supplies tax
        // number T100.
        Store.loadJson("{\"bos_org\": [{\"id\": 100, \"name\": \"公司\", \"iscompany\": true}, {\"id\": 200, \"name\": \"部门\", \"parent\": 100}],"
                + " \"bos_user\": [{\"id\": 7, \"name\": \"张三\", \"entryentity\": [{\"dpt\": 200}]}],"
                + " \"er_stdconfig\": [{\"key\": \"invoicecloud.url\", \"value\": \"" + server.getUrl() + "\"}],"
                + " \"er_invoicecloudcfg\": [{\"company\": 100, \"taxregnum\": \"T100\", \"clientid\": \"c1\", \"clientsecret\": \"s1\","
                + " \"encryptkey\": \"k1k1k1k1k1k1k1k1\", \"enable\": true}]}");
        RequestContext context = new RequestContext();
        context.setCurrUserId(7L);
        context.setClient("mobile");
        RequestContext.set(context);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("er_homeaddnewdialog_mob");
        dialog = FormView.open(parameter);
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void blockOpensANewBillOfItsKind() {
        // The entertainment-apply block opens a daily apply bill with reimbursetype
        // "entertainment".
        dialog.click("mblock_enapply_add");

        FormShowParameter shown = dialog.shownForms.get(0);
        assertEquals("er_dailyapplybill_mob", shown.getFormId());
        assertEquals("entertainment", shown.getCustomParam("reimbursetype"));
        assertEquals("18X6P1ZSXS44", shown.getAppId());
        // Primary key 0 shows the bill opens as a new, unsaved record.
        assertEquals(0L, FormView.open(shown).getModel().getDataEntity().getPkValue());
    }

    @Test
    public void scanOpensTheInvoicePackageAndItsInvoicesOpenTheQuickReimbursementList() {
        dialog.click("mscanquickreim");
        // The URL carries an access token obtained from the server, then the tax number and the
        // callback event name that later comes back through customEvent.
        assertTrue(dialog.openedUrls.get(0).startsWith(server.getUrl() + "/invoicepackage?access_token="));
        assertTrue(dialog.openedUrls.get(0).endsWith("&taxNo=T100&callback=alreadyBackFromInvoiceCloud"));

        // Simulates the client's callback; serialNo holds S1 and S2 as a comma-separated list.
        dialog.customEvent("", "alreadyBackFromInvoiceCloud", "{\"version\": \"1\", \"serialNo\": \"S1,S2\", \"option\": {\"certificateList\": []}}");

        FormShowParameter list = dialog.shownForms.get(0);
        assertEquals("er_quickreimlist_mob", list.getFormId());
        assertEquals("mscanquickreim", list.getCustomParam("mscantype"));
        // Only S1 and S2 are passed on, with their data fetched from the server; S3 is not.
        assertEquals(JSON.parseArray("[{\"serialNo\": \"S1\", \"invoiceNo\": \"001\", \"totalAmount\": 100},"
                + " {\"serialNo\": \"S2\", \"invoiceNo\": \"002\", \"totalAmount\": 50}]"), JSON.parseArray(list.getCustomParam("invoices")));
    }

    @Test
    public void invoicePageClosingWithoutDataOrAttachmentsIsHandled() {
        // With invoicecloudxh true, the scan opens a child page rather than a URL, and that page's
        // close data drives the rest of the flow.
        Store.loadJson("{\"er_stdconfig\": [{\"key\": \"invoicecloud.invoicecloudxh\", \"value\": \"true\"}]}");
        dialog.click("mscanquickreim");
        // Closing the page with null data gives the quick-reimbursement "no data received" notice
        // and no list.
        dialog.closeChild(dialog.shownForms.get(0), null);
        assertEquals(Collections.singletonList("【一键报销】未接收到发票云传递的数据。"), dialog.notifications);

        // Closing it with invoiceData opens the quick list as the second shown form.
        dialog.closeChild(dialog.shownForms.get(0), JSON.parseObject("{\"invoiceData\": [{\"invoiceNo\": \"001\"}]}"));
        assertEquals("er_quickreimlist_mob", dialog.shownForms.get(1).getFormId());
    }

    @Test
    public void invoicePackageReturningNothingIsReported() {
        dialog.customEvent("", "alreadyBackFromInvoiceCloud", "{\"version\": \"1\", \"serialNo\": \"\", \"option\": {\"certificateList\": []}}");

        // An empty serialNo gives the invoice-package notice, and no form is opened.
        assertEquals(Collections.singletonList("【发票夹】未接收到发票云传递的数据。"), dialog.notifications);
        assertTrue(dialog.shownForms.isEmpty());
    }
}
