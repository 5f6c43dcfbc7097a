/*
 * Counts and identifies invoice-cloud attachments on expense bills. Such attachments are
 * recognized by a uid prefix chosen from KingdeeInvoiceCloudConfig, and the serial number is the
 * uid with that prefix removed. setAttachmentCount writes the sum of attachment-panel files and
 * invoice entry rows into attachmentcount for save and submit operations. The serial-number
 * methods gather numbers from the stored attachment panel, only when
 * invoicecloud.syncattachmenttobill is on, and from the invoiceattachinfo entry, merging them into
 * one set so that duplicates count once.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class AttachmentCountUtils {

    private static Log logger = LogFactory.getLog(AttachmentCountUtils.class);

    public static final String UID_PREFIX_XH = "rc-upload-ix-";
    public static final String UID_PREFIX_AWS = "rc-upload-ia-";


    /**
     * 判断是否是发票云附件
     */
    public static boolean isInvoiceAttach(String prefixUid) {
        // The prefix is decided from the config on each call, so a uid stored under the other
        // prefix is not recognized after the setting changes; a null uid throws
        // NullPointerException.
        return prefixUid.startsWith(AttachmentCountUtils.getAttachmentUidPrefix());
    }

    /**
     * 拿到真实的发票云流水号
     */
    public static String getRealAttachNo(String prefixUid) {
        // String.replace removes every occurrence of the prefix, not only a leading one.
        return prefixUid.replace(AttachmentCountUtils.getAttachmentUidPrefix(), "");
    }

    public static String getAttachmentUidPrefix() {
        // Each invoice cloud integration has its own prefix, and isEnableXhInvoiceCloud picks
        // which one applies.
        return KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud() ? UID_PREFIX_XH : UID_PREFIX_AWS;
    }

    private AttachmentCountUtils() {
        // Throwing here also blocks instantiation through reflection.
        throw new IllegalStateException("Utility class");
    }

    /**
     * 附件面板中的附件数量+发票分录行数
     */
    public static void setAttachmentCount(FormOperate operate, IDataModel model, IFormView view) {
        Assert.isTrue(model != null, "model can't be null");
        Assert.isTrue(view != null, "view can't be null");
        logger.info("设置附件数");
        // Forms without an attachment panel or an attachmentcount property are left unchanged.
        AttachmentPanel filePanel = view.getControl("attachmentpanel");
        if (filePanel == null) {
            return;
        }

        if (model.getProperty("attachmentcount") == null) {
            return;
        }
        String operateKey = operate.getOperateKey();
        String operateType = operate.getType();
        logger.info(String.format("operateKey: %s, operateType： %s", operateKey, operateType));
        Set<String> operations = Sets.newHashSet("save", "submit", "saveinvoice");
        // The count is updated for the save, submit and saveinvoice keys, and for any operation
        // whose type is submit, so a custom key of type submit still updates it.
        if (!operations.contains(operateKey) && !"submit".equalsIgnoreCase(operateType)) {
            // 只有保存、提交、保存发票才更新，其他操作直接跳出
            return;
        }

        // The stored value is only logged here; the total below is recomputed rather than added to
        // it.
        Integer attachmentCount = (Integer) ObjectUtils.defaultIfNull(model.getValue("attachmentcount"), 0);
        logger.info("原有附件数 attachmentcount ： " + attachmentCount);
        Integer invoiceCount = 0;

        if (model.getProperty("invoiceentry") != null) {
            invoiceCount = model.getEntryRowCount("invoiceentry");
        }
        logger.info("发票数： " + invoiceCount);

        List<Map<String, Object>> attachmentData = filePanel.getAttachmentData();
        logger.info("附件数： " + attachmentData.size());
        // For example, 3 invoice rows and 2 panel files give 5, whatever the previous value was;
        // invoice-cloud files in the panel are included in the panel count.
        attachmentCount =  invoiceCount + attachmentData.size();

        // 设置附件数、发票数之和 到 附件总数字段中
        model.setValue("attachmentcount", attachmentCount);
        logger.info("更新后附件数 attachmentcount ： " + attachmentCount);
    }

    /**
     * 获取发票附件数量：
     * 同步附件到单据：以附件面板为准
     * 不同步附件到单据：以附件基表实体的分录为准
     */
    public static long getInvoiceAttachmentCount(IFormView view) {
        // With sync on, the count is the number of panel files carrying the invoice prefix. With
        // sync off, it is the number of invoiceattachinfo rows, or 0 if the form has no such
        // entry.
        boolean syncAttachmentToBill = ErStdConfig.getBoolean("invoicecloud.syncattachmenttobill");
        if (syncAttachmentToBill) {
            AttachmentPanel filePanel = view.getControl("attachmentpanel");
            if (filePanel == null) {
                return 0;
            }
            List<Map<String, Object>> attachmentData = filePanel.getAttachmentData();
            return getInvoiceAttachments(attachmentData).count();
        } else {
            if (view.getModel().getProperty("invoiceattachinfo") != null) {
                return view.getModel().getEntryRowCount("invoiceattachinfo");
            }
            return 0;
        }
    }

    public static long getInvoiceAttachmentCount(DynamicObject dataEntity) {
        // Distinct serial numbers are counted, so an attachment present both in the panel and in
        // the entry counts once.
        Set<String> serialNos = getInvoiceAttachmentSerialNos(dataEntity);
        return serialNos.size();
    }

    public static String getInvoiceAttachmentSerialNoString(DynamicObject dataEntity) {
        Set<String> serialNos = getInvoiceAttachmentSerialNos(dataEntity);
        // The numbers are joined with commas and no spaces, in HashSet order, which is not fixed;
        // an empty set gives an empty string.
        return serialNos.stream().collect(Collectors.joining(","));
    }


    public static Set<String> getInvoiceAttachmentSerialNos(DynamicObject dataEntity) {
        boolean syncAttachmentToBill = ErStdConfig.getBoolean("invoicecloud.syncattachmenttobill");
        Set<String> serialNos = new HashSet<>(0);
        if (syncAttachmentToBill) {
            String formId = dataEntity.getDynamicObjectType().getName();
            // The primary key must be a Long or the cast fails.
            Long billId = (Long) dataEntity.getPkValue();
            // Reads the attachments stored for the bill by form id and primary key, rather than a
            // view's panel.
            List<Map<String, Object>> attachmentData = AttachmentServiceHelper.getAttachments(formId, billId, "attachmentpanel");
            logger.info("附件面板附件数据：" + attachmentData);

            //  发票云附件 来源附件关联中的发票云附件
            Set<String> serialNosFromPanel = getInvoiceAttachments(attachmentData).map(e -> ((String) e.get("uid")).replace(AttachmentCountUtils.getAttachmentUidPrefix(), ""))
                    .collect(Collectors.toSet());
            logger.info("附件面板来自发票云附件流水号：" + serialNosFromPanel);
            serialNos.addAll(serialNosFromPanel);
        }

        // Entry rows are read whenever the entity type has invoiceattachinfo, regardless of the
        // sync setting.
        if (dataEntity.getDataEntityType().getProperties().containsKey("invoiceattachinfo")) {
            DynamicObjectCollection attachEntries = dataEntity.getDynamicObjectCollection("invoiceattachinfo");
            //  发票云附件 来源发票云 附件信息字段
            Set<String> serialNosFromEntry = attachEntries.stream().map(e -> e.getString("attachno")).collect(Collectors.toSet());
            logger.info("附件分录来自发票云附件流水号：" + serialNosFromEntry);
            serialNos.addAll(serialNosFromEntry);
        }
        return serialNos;
    }

    public static Set<String> getInvoiceAttachmentSerialNoSet(AttachmentPanel filePanel) {
        if (filePanel == null) {
            return new HashSet<>(0);
        }
        List<Map<String, Object>> attachmentData = filePanel.getAttachmentData();
        // Unlike the other serial-number methods, this applies no prefix filter: every panel
        // file's uid is returned, stripped of the prefix where present, and a file without a uid
        // throws NullPointerException.
        return attachmentData.stream().map(e -> ((String) e.get("uid")).replace(AttachmentCountUtils.getAttachmentUidPrefix(), ""))
                .collect(Collectors.toSet());
    }

    private static Stream<Map<String, Object>> getInvoiceAttachments(List<Map<String, Object>> data) {
        // Null rows are skipped, and StringUtils.startsWith returns false for a null uid, so files
        // without a uid are dropped instead of causing a failure.
        return data.stream().filter(e -> e != null && StringUtils.startsWith((String) e.get("uid"), AttachmentCountUtils.getAttachmentUidPrefix()));
    }

}
