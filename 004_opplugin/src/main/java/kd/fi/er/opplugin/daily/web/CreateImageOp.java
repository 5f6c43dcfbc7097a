/*
 * Generates an image number for expense bills through the platform image service and writes it
 * into the imageno field. On submit this happens inside the operation's transaction, on the
 * entities being submitted. On save it happens after the transaction: the saved bills are reloaded
 * by id and saved a second time, but only when a number was produced. Both paths go through
 * getImageNo. It builds an ImageInfo per bill, picks the organisation and the scan mode for the
 * bill type, and turns any image service failure into a business exception that stops the
 * operation.
 */
package kd.fi.er.opplugin.daily.web;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.er.business.image.ImageServiceHelper;
import kd.fi.er.business.invoicecloud.util.HeadInvoiceStatusUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 提交/保存时为单据生成影像编码
 */
public class CreateImageOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(CreateImageOp.class);

    /**
     * Lists the fields the bill must carry for image numbering: imageno to write back; creator,
     * billno and company for ImageInfo; needimagescan for the scan mode; and the expense, trip,
     * invoice and entry fields.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("imageno");  // 影像编码
        fieldKeys.add("creator");
        fieldKeys.add("createtime");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
        fieldKeys.add("company");
        fieldKeys.add("billno");
        fieldKeys.add("is_all_einvoice");
        fieldKeys.add("noinvoice");
        fieldKeys.add("needimagescan");
        fieldKeys.add("expenseentryentity");
        fieldKeys.add("tripentry");
        fieldKeys.add("entryentity");
        fieldKeys.add("invoiceentry");
        fieldKeys.add("invoicetype");
        fieldKeys.add("expenseitem");
        fieldKeys.add("expenseitem.noinvoice");
        fieldKeys.add("needimagescan");
        fieldKeys.add("itemfrom");
        fieldKeys.add("invoicefrom");
        fieldKeys.add("expenseitem.noinvoice");
        fieldKeys.add("settlementtype");
    }

    /**
     * Submit only: the number is set on this operation's own in-memory entities inside its
     * transaction, so no reload or extra save is done here, unlike the save path below.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        if ("submit".equals(e.getOperationKey())) {
            DynamicObject[] dataEntities = e.getDataEntities();
            getImageNo(dataEntities);
        }
    }

    /**
     * 保存后重新加载单据，生成影像编码并回写保存
     */
    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if ("save".equals(e.getOperationKey())) {
            DynamicObject[] dataEntities = e.getDataEntities();
            // Collects the primary keys so the bills can be reloaded with the full billEntityType
            // of this operation, not only the fields prepared above.
            List<Long> ids = new ArrayList<Long>(dataEntities.length);
            for (DynamicObject dataEntity : dataEntities) {
                ids.add(dataEntity.getLong("id"));
            }
            dataEntities = BusinessDataServiceHelper.load(ids.toArray(), billEntityType);
            // The second save runs only when at least one bill received a number; bills without a
            // company are left as loaded.
            if (getImageNo(dataEntities)) {
                SaveServiceHelper.save(dataEntities);
            }
        }
    }

    /**
     * 获取影像号
     *
     * @return 是否生成了影像编码
     */
    private boolean getImageNo(final DynamicObject[] dataEntities) {
        // Becomes true once any bill gets a number and is never reset, so one success in the array
        // is enough for the caller to save every bill in it.
        boolean flag = false;
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject applyCompany = dataEntity.getDynamicObject("company");
            // Bills whose company is null are skipped completely: no ImageInfo, no scan mode and
            // no number.
            if (applyCompany != null) {
                DynamicObject creator = dataEntity.getDynamicObject("creator");
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setBillId(dataEntity.getPkValue().toString());
                imageInfo.setBillNo(dataEntity.getString("billno"));
                imageInfo.setCreator(creator.getPkValue().toString());
                imageInfo.setBilltype(dataEntity.getDynamicObjectType().getName());
                // The organisation sent to the image service comes from a configured field name.
                // Example: if the config names a property that exists on the bill and holds
                // company 200, orgId is 200. If the property is missing from this bill type, or
                // exists but is empty, orgId falls back to the company field's id.
                String companyField = ErStdConfig.get("imageInfo.company");
                logger.info(String.format("imageInfo.company: %s", companyField));
                boolean fieldExist = dataEntity.getDynamicObjectType().getProperty(companyField) != null;
                DynamicObject com = fieldExist ? dataEntity.getDynamicObject(companyField) : applyCompany;
                Long applyCompanyId = (Long) applyCompany.getPkValue();
                Long companyId = com != null ? (Long) com.getPkValue() : applyCompanyId;
                imageInfo.setOrgId(companyId.toString());
                String entityName = dataEntity.getDataEntityType().getName();
                // For trip, daily and public reimbursement bills the helper sets needimagescan
                // first, and the value is then read back. Reversing the order would send the old
                // scan mode.
                if (ErEntityTypeUtils.isTripReimburseBill(entityName) || ErEntityTypeUtils.isDailyReimburseBill(entityName)
                        || ErEntityTypeUtils.isPublicReimburseBill(entityName)) {
                    //报销单设置影像扫描方式
                    HeadInvoiceStatusUtil.needScanSetting(dataEntity);
                    //组装信息中的影像扫描获取到信息中
                    imageInfo.setImageScan(dataEntity.getString("needimagescan"));
                } else {   // 报销单之外的单据
                    //申请单据影像扫描方式设置
                    if (isBillShouldCheckTemplate(entityName)) {
                        // The listed apply-type bills get scan mode '2' only when both company
                        // parameters, invoice-cloud image mapping and paperless reporting, are on;
                        // otherwise they get '1'. Bill types outside both groups send ImageInfo
                        // with no scan mode.
                        boolean mapInvoiceCloudImage = SystemParamterUtil.isMapInvoiceCloudImage(applyCompanyId);
                        if (mapInvoiceCloudImage && SystemParamterUtil.isPaperlessReport(applyCompanyId)) {//电子化总开关开启
                            dataEntity.set("needimagescan", '2');
                        } else {//电子化总开关关闭
                            dataEntity.set("needimagescan", '1');
                        }
                        //申请单据设置影像方式塞入
                        imageInfo.setImageScan(dataEntity.getString("needimagescan"));
                        // The template check runs only when the operation meta type is submit,
                        // image mapping is on and the company requires images for apply bills. A
                        // missing print template then throws before any number is created for this
                        // bill.
                        String type = (String) operateMeta.get("type");
                        boolean isSubmit = "submit".equalsIgnoreCase(type);
                        //检查申请单关联影像模板
                        boolean isNeedImage = SystemParamterUtil.isApplyBillNeedImage(applyCompanyId);
                        if (mapInvoiceCloudImage && isNeedImage && isSubmit) {
                            String mainEntityId = dataEntity.getDataEntityType().getName();
                            String configedPrintTplFormNumber = ImageServiceHelper.getConfigedPrintTplFormNumber(mainEntityId, applyCompanyId);
                            if (StringUtils.isEmpty(configedPrintTplFormNumber)) {
                                throw new KDBizException(ResManager.loadKDString("请联系系统管理员配置单据影像模板。", "CreateImageOp_1", "fi-er-opplugin", new Object[0]));
                            }
                        }
                    }
                }
                // Any exception from the image service is logged with its type and top stack
                // frame, then rethrown as a business exception. One failing bill therefore ends
                // the whole call, and on the save path the follow-up save does not run.
                try {
                    String imageNum = kd.bos.servicehelper.image.ImageServiceHelper.createImageInfo(imageInfo);
                    dataEntity.set("imageno", imageNum);
                    logger.info("推送发票影像数据前创建影像编码成功：" + imageNum);
                    flag = true;
                } catch (final Exception e) {
                    logger.info("推送发票影像数据前创建影像编码失败,异常类型:" + e + "，堆栈最上层:" + e.getStackTrace()[0]);
                    throw new KDBizException(ResManager.loadKDString("创建影像编码失败，请检查影像系统配置。", "CreateImageOp_0", "fi-er-opplugin", new Object[0]));
                }
            }
        }
        return flag;
    }

    /**
     * 当前单据是否应该校验影像模板方式
     * 此处配置当前单据是否需要配置单据模板，
     * 如果需要，验证是否配置模板
     *
     * @param entityName 单据实体
     * @return 是否应该校验影像方式
     */
    private boolean isBillShouldCheckTemplate(String entityName) {
        return ErEntityTypeUtils.isDailyLoanBill(entityName) || ErEntityTypeUtils.isDailyApplyBill(entityName)
                || ErEntityTypeUtils.isPrePayBill(entityName) || ErEntityTypeUtils.isApplyProjectBill(entityName)
                || ErEntityTypeUtils.isCostEstimateBill(entityName) || ErEntityTypeUtils.isWithholdingBill(entityName)
                || ErEntityTypeUtils.isContractBill(entityName) || ErEntityTypeUtils.isTripReqBill(entityName);
    }

    /**
     * Returns the bill's company only when its entity type declares a company property, and null
     * otherwise, so bill types without that field are never read for it.
     */
    protected DynamicObject getApplyCompany(final DynamicObject dataEntity) {
        if (dataEntity.getDataEntityType().getProperties().containsKey("company")) {
            return dataEntity.getDynamicObject("company");
        }
        return null;
    }

}
