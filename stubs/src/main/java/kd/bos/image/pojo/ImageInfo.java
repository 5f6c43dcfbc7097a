// Stand-in for the host platform: what a bill registers with the image service.
package kd.bos.image.pojo;

public class ImageInfo {
    private String billId;
    private String billNo;
    private String creator;
    private String orgId;
    private String imageScan;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    /** The stand-in's image service does not read the bill type. */
    public void setBilltype(String billtype) {
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getImageScan() {
        return imageScan;
    }

    public void setImageScan(String imageScan) {
        this.imageScan = imageScan;
    }
}
