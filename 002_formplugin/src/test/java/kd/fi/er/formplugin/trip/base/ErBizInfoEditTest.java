/*
 * Tests the travel supplier configuration card. It covers masking the stored secret, encrypting a
 * private key returned by a dialog, fetching a company id and car rules from a supplier, and
 * logging a refused call. It also covers syncing users of selected orgs, single sign-on, and the
 * rules for sync-stamp rows. Before each test, a local HTTP supplier server is started that knows
 * one client key with its secret and company, plus two car rules for that company. Its URL is
 * written into the standard config, so the card's calls reach it. The store gets orgs, users and
 * three supplier records, and the request user is set to 11.
 */
package kd.fi.er.formplugin.trip.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.FormView;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.fi.er.business.trip.supplier.meituan.utils.EncryptUtil;
import server.didi.DiDiServer;

public class ErBizInfoEditTest {
    /**
     * Created in setUp and closed in tearDown, so each test has its own server, with its own rules
     * and member list.
     */
    private DiDiServer didi;

    @Before
    public void setUp() throws IOException {
        // The first object maps the client key to its secret and company. The second lists that
        // company's rules: R1 with status 1 and R2 with status 0.
        didi = new DiDiServer(JSON.parseObject("{\"ck\": {\"client_secret\": \"s3cret\", \"company_id\": \"C77\", \"company_name\": \"Acme\"}}"),
                JSON.parseObject("{\"C77\": [{\"regulation_id\": \"R1\", \"regulation_name\": \"加班用车\", \"regulation_status\": \"1\"},"
                        + " {\"regulation_id\": \"R2\", \"regulation_name\": \"商务用车\", \"regulation_status\": \"0\"}]}"));
        Store.clear();
        // The server URL is read after the server has started. Supplier 1 has three org rows, and
        // the last one has no org, which the sync test uses for the empty-org case. Supplier 3 has
        // a header people-sync stamp plus per-row stamps, one later than the header and one equal
        // to it.
        Store.loadJson("{\"er_stdconfig\": [{\"key\": \"didi_serverurl\", \"value\": \"" + didi.getUrl() + "\"}, {\"key\": \"meituan_secretkey\", \"value\": \"mt-key\"}],"
                + " \"bos_org\": [{\"id\": 1, \"name\": \"研发部\"}, {\"id\": 2, \"name\": \"财务部\"}],"
                + " \"bos_user\": [{\"id\": 11, \"number\": \"U01\", \"name\": \"张三\", \"phone\": \"13800000001\", \"modifytime\": \"2026-03-01\", \"entryentity\": [{\"dpt\": 1}]},"
                + " {\"id\": 12, \"number\": \"U02\", \"name\": \"李四\", \"phone\": \"13800000002\", \"modifytime\": \"2026-03-01\", \"entryentity\": [{\"dpt\": 2}]}],"
                + " \"er_bizinfo\": [{\"id\": 1, \"number\": \"DIDI\", \"appkey\": \"ck\", \"appsecurity\": \"s3cret\", \"entryentity\": [{\"org\": 1}, {\"org\": 2}, {}]},"
                + " {\"id\": 2, \"number\": \"MEITUAN\", \"reservedfield3\": \"\"},"
                + " {\"id\": 3, \"number\": \"ZHONGXING\", \"lastsyncpeopletamp\": \"2026-05-01 08:00:00\","
                + "  \"entryentity\": [{\"org\": 1, \"lastsyncstamp\": \"2026-05-02 09:00:00\"}, {\"org\": 2, \"lastsyncstamp\": \"2026-05-01 08:00:00\"}]}]}");
        // User 11 is the current user whose name the sign-on page returns in the sync test.
        RequestContext context = new RequestContext();
        context.setCurrUserId(11L);
        RequestContext.set(context);
    }

    @After
    public void tearDown() {
        didi.close();
    }

    /**
     * Opens the supplier card for an existing record by its primary key; each test works through
     * the returned view.
     */
    private static FormView openCard(long pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("er_bizinfo");
        parameter.setPkId(pk);
        return FormView.open(parameter);
    }

    /**
     * Reads the record straight from the store, so the checks see what a save wrote rather than
     * what the card shows.
     */
    private static DynamicObject stored(long pk) {
        return Store.record(Metadata.type("er_bizinfo"), pk);
    }

    @Test
    public void secretIsMaskedOnTheCardAndTheStoredOneKeptOnSave() {
        FormView view = openCard(1L);

        // The card shows a mask instead of the stored secret, yet the model is not dirty, and
        // tenantid holds the literal value tenant.
        assertEquals("••••••", view.getModel().getValue("appsecurity"));
        assertFalse(view.getModel().getDataChanged());
        assertEquals("tenant", view.getModel().getValue("tenantid"));
        // Saving with the mask untouched must keep the stored secret rather than write the mask
        // into the record.
        view.itemClick("bar_save");
        assertEquals("s3cret", stored(1L).getString("appsecurity"));

        // Any value other than the mask counts as a new secret and is saved as typed.
        view.getModel().setValue("appsecurity", "new-secret");
        view.itemClick("bar_save");
        assertEquals("new-secret", stored(1L).getString("appsecurity"));
    }

    @Test
    public void meituanPrivateKeyFromTheDialogIsEncryptedOnSaveOnlyOnce() throws Exception {
        FormView view = openCard(2L);
        // The button opens the private-key dialog as a floating form; it is the only form shown so
        // far.
        view.itemClick("meituan_encodeprivatekey");
        FormShowParameter dialog = view.shownForms.get(0);
        assertEquals("er_meituan_privatekey", dialog.getFormId());
        assertEquals(ShowType.Floating, dialog.getOpenStyle().getShowType());

        // Closing the dialog with a privateKey entry puts that key into reservedfield3 as plain
        // text until the save.
        view.closeChild(dialog, Collections.singletonMap("privateKey", "PRIVATE-KEY"));
        assertEquals("PRIVATE-KEY", view.getModel().getValue("reservedfield3"));
        view.itemClick("bar_save");
        // The save encrypts the field with AES under the configured key, so the stored text
        // differs from the key but decrypts back to it.
        String encrypted = stored(2L).getString("reservedfield3");
        assertNotEquals("PRIVATE-KEY", encrypted);
        assertEquals("PRIVATE-KEY", EncryptUtil.aesDecrypt(encrypted, "mt-key"));

        // A second save must not encrypt the already encrypted value again; the stored text stays
        // the same.
        view.itemClick("bar_save");
        assertEquals(encrypted, stored(2L).getString("reservedfield3"));
    }

    @Test
    public void companyIdAndCarRulesComeFromTheSupplier() {
        FormView view = openCard(1L);
        // Fetching the company id uses this card's client key and puts company C77 into
        // reservedfield1. The save keeps it for the later rule calls.
        view.itemClick("getcompanyid");
        assertEquals("C77", view.getModel().getValue("reservedfield1"));
        view.itemClick("bar_save");

        view.itemClick("refreshcarregulation");
        // After two refreshes there are still exactly two rule records. A refresh therefore
        // updates rules by number instead of adding duplicates, and the second refresh posts the
        // update notice again.
        view.itemClick("refreshcarregulation");
        List<String> rules = Store.records(Metadata.type("er_trip_carregulation")).stream()
                .map(r -> r.getString("number") + " " + r.getString("name") + " " + r.getString("status")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("R1 加班用车 1", "R2 商务用车 0"), rules);
        assertEquals(Arrays.asList("获取完成！", "更新完成！", "更新完成！"), view.notifications);

        // The view button opens the car rule list for the rule bill type.
        view.itemClick("viewcarregulation");
        assertEquals("er_trip_carregulation", ((ListShowParameter) view.shownForms.get(0)).getBillFormId());
    }

    @Test
    public void aRefusedCallFailsWithTheSupplierMessageAndIsLogged() {
        FormView view = openCard(1L);
        // Saving a wrong secret makes the server reject the next call made with this card's client
        // key.
        view.getModel().setValue("appsecurity", "wrong");
        view.itemClick("bar_save");
        try {
            // The refused refresh throws a business exception carrying the supplier's error text.
            view.itemClick("refreshcarregulation");
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("invalid client"));
        }
        // The failure is logged with status B for the carregulation function, and no rule records
        // are written.
        DynamicObject log = Store.records(Metadata.type("er_tripsynclog")).get(0);
        assertEquals("B", log.getString("status"));
        assertEquals("carregulation", log.getString("function"));
        assertTrue(Store.records(Metadata.type("er_trip_carregulation")).isEmpty());
    }

    @Test
    public void usersOfTheSelectedOrgsAreSyncedAndCanThenSignOn() throws IOException {
        FormView view = openCard(1L);
        view.itemClick("getcompanyid");
        view.itemClick("bar_save");
        // Sign-on before any user is synced fails with a notice and opens no URL.
        view.itemClick("authorization");
        assertTrue(view.openedUrls.isEmpty());

        // The sync button is pressed three times. With no row selected, it asks for a selection.
        // With rows 0 and 2 selected, it refuses because row 2 has no org, and sends nobody. With
        // row 0 only, it succeeds.
        view.itemClick("syncuserbydept");
        EntryGrid grid = view.getControl("entryentity");
        grid.selectRows(0, 2);
        view.itemClick("syncuserbydept");
        assertTrue(didi.members("C77").isEmpty());
        grid.selectRows(0);
        view.itemClick("syncuserbydept");

        // Only user U01 of org 1 is sent. A mapping links inner id 11 to the member id the server
        // assigned.
        assertEquals(Collections.singleton("U01"), didi.members("C77").keySet());
        DynamicObject mapping = Store.records(Metadata.type("er_tripsync_datamapping")).get(0);
        assertEquals(11L, mapping.getLong("innerdataid"));
        assertEquals(didi.members("C77").get("U01").getString("member_id"), mapping.getString("outdataid"));
        // Only row 0, the synced org, gets a sync stamp; row 1 stays empty.
        assertTrue(stored(1L).getDynamicObjectCollection("entryentity").get(0).getDate("lastsyncstamp") != null);
        assertNull(stored(1L).getDynamicObjectCollection("entryentity").get(1).getDate("lastsyncstamp"));
        // The sync saves the record, yet the card still masks the secret and the store keeps the
        // original one.
        assertEquals("••••••", view.getModel().getValue("appsecurity"));
        assertEquals("s3cret", stored(1L).getString("appsecurity"));

        // Once the user is a member, sign-on opens a URL on the local server whose page returns
        // the current user's name.
        view.itemClick("authorization");
        HttpURLConnection page = (HttpURLConnection) new URL(view.openedUrls.get(0)).openConnection();
        assertEquals(200, page.getResponseCode());
        assertEquals("张三", new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // Notices come in call order: company fetch, failed sign-on, missing selection, empty org,
        // finished sync.
        assertEquals(Arrays.asList("获取完成！", "企业授权单点登录失败, 请检查服务商配置.", "请选择一条数据。", "同步组织为空。", "同步完成。"), view.notifications);
    }

    @Test
    public void newRowsTakeTheHeaderStampAndRowsSyncedSinceCannotBeDeleted() {
        FormView view = openCard(3L);
        // The settle-org combo offers the values 0, 1 and 2 in that order.
        List<String> items = ((ComboEdit) view.getControl("syncreqbillsettleorg")).getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.toList());
        assertEquals(Arrays.asList("0", "1", "2"), items);

        // A new row takes the header's people-sync stamp as its lastsyncstamp.
        int row = view.getModel().createNewEntryRow("entryentity");
        assertEquals("2026-05-01 08:00:00", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(view.getModel().getValue("lastsyncstamp", row)));
        // Row 1 and the new row both carry the header stamp, so both are deleted, leaving one row.
        view.getModel().deleteEntryRows("entryentity", new int[]{1, row});
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));

        // Row 0 was synced after the header stamp, so deleting it is refused with a notice naming
        // its org, and the count stays at one.
        view.getModel().deleteEntryRows("entryentity", new int[]{0});
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(Collections.singletonList("[研发部]组织人员已进行过同步，不能删除。"), view.notifications);
    }
}
