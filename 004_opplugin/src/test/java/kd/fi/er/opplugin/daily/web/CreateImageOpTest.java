/*
 * Tests how save and submit of loan and reimbursement bills create image records in
 * ImageServiceHelper.IMAGES, keyed by the imageno written back to the bill. They cover the fields
 * copied into the image, the scan mode chosen from company parameters or electronic invoices, and
 * the print template demanded on submit when paperless application is on. Store and image map are
 * emptied before each test.
 */
package kd.fi.er.opplugin.daily.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class CreateImageOpTest {
    /**
     * JSON fragment with company 1 and user 10; its trailing comma lets the bill list follow
     * directly.
     */
    private static final String ORG_AND_USER = "\"bos_org\": [{\"id\": 1, \"name\": \"Company\", \"iscompany\": true}],"
            + "\"bos_user\": [{\"id\": 10, \"name\": \"Li\"}],";

    @Before
    public void clearImages() {
        Store.clear();
        // IMAGES is static, so it must be cleared too or images of an earlier test stay visible.
        ImageServiceHelper.IMAGES.clear();
    }

    private static OperationResult run(String opKey, String entity, long pk) {
        return OperationServiceHelper.executeOperate(opKey, entity, new Object[]{pk}, OperateOption.create());
    }

    private static ImageInfo imageOf(String entity, long pk) {
        String imageNo = BusinessDataServiceHelper.loadSingle(pk, entity).getString("imageno");
        // Finds the image through the number saved on the bill.
        return ImageServiceHelper.IMAGES.get(imageNo);
    }

    @Test
    public void saveGivesLoanBillAnImageNumber() {
        Store.loadJson("{" + ORG_AND_USER + "\"er_dailyloanbill\": [{\"id\": 5, \"billno\": \"JK-5\", \"company\": 1, \"creator\": 10},"
                + "{\"id\": 6, \"billno\": \"JK-6\", \"creator\": 10}]}");

        assertTrue(run("save", "er_dailyloanbill", 5L).isSuccess());

        ImageInfo image = imageOf("er_dailyloanbill", 5L);
        assertEquals("JK-5", image.getBillNo());
        assertEquals("1", image.getOrgId());
        assertEquals("10", image.getCreator());
        // Without company parameters the scan mode is 1.
        assertEquals("1", image.getImageScan());
        assertTrue(run("save", "er_dailyloanbill", 6L).isSuccess());
        // Bill 6 has no company, and saving it writes no image number.
        assertNull(BusinessDataServiceHelper.loadSingle(6L, "er_dailyloanbill").getString("imageno"));
    }

    @Test
    public void paperlessApplicationNeedsTemplateOnSubmit() {
        Store.loadJson("{" + ORG_AND_USER + "\"er_dailyloanbill\": [{\"id\": 5, \"company\": 1, \"creator\": 10}],"
                + "\"er_emparameter\": [{\"company\": 1, \"key\": \"mapinvoicecloudimage\", \"value\": \"true\"},"
                + "{\"company\": 1, \"key\": \"paperlessreport\", \"value\": \"true\"},"
                + "{\"company\": 1, \"key\": \"applybillneedimage\", \"value\": \"true\"}]}");

        assertTrue(run("save", "er_dailyloanbill", 5L).isSuccess());
        // With the three company parameters on, the scan mode becomes 2.
        assertEquals("2", imageOf("er_dailyloanbill", 5L).getImageScan());
        OperationResult result = run("submit", "er_dailyloanbill", 5L);
        assertFalse(result.isSuccess());
        // Submit fails until a print template for company 1 and this bill type exists.
        assertEquals("请联系系统管理员配置单据影像模板。", result.getMessage());

        Store.loadJson("{\"er_imageprinttpl\": [{\"company\": 1, \"billtype\": \"er_dailyloanbill\", \"formnumber\": \"er_loan_print\"}]}");
        assertTrue(run("submit", "er_dailyloanbill", 5L).isSuccess());
        // The successful submit adds a second image, so the map holds two entries.
        assertEquals(2, ImageServiceHelper.IMAGES.size());
    }

    @Test
    public void reimbursementScanModeFollowsInvoices() {
        Store.loadJson("{" + ORG_AND_USER + "\"er_dailyreimbursebill\": [{\"id\": 7, \"company\": 1, \"creator\": 10, \"is_all_einvoice\": true},"
                + "{\"id\": 8, \"company\": 1, \"creator\": 10}]}");

        assertTrue(run("submit", "er_dailyreimbursebill", 7L).isSuccess());
        assertTrue(run("submit", "er_dailyreimbursebill", 8L).isSuccess());

        DynamicObject electronic = BusinessDataServiceHelper.loadSingle(7L, "er_dailyreimbursebill");
        // A bill whose invoices are all electronic is marked needimagescan 2 and its image gets
        // scan mode 2, while bill 8 keeps 1.
        assertEquals("2", electronic.getString("needimagescan"));
        assertEquals("2", imageOf("er_dailyreimbursebill", 7L).getImageScan());
        assertEquals("1", imageOf("er_dailyreimbursebill", 8L).getImageScan());
    }
}
