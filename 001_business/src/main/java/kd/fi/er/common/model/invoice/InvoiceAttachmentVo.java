/*
 * Mutable bean for one attachment returned by the invoice cloud, with plain accessors and no
 * logic; every field is a String and starts null.
 */
package kd.fi.er.common.model.invoice;

/**
 * 发票云附件
 */
public class InvoiceAttachmentVo {

    /**
     * Holds the same serial-number field that InvoiceVO and AttachData carry.
     */
    private String serialNo;
    private String attachmentName;
    private String originalFileName;
    private String attachmentType;
    /**
     * localUrl is plain text; nothing here checks that it is a well-formed URL.
     */
    private String localUrl;
    private String remark;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
