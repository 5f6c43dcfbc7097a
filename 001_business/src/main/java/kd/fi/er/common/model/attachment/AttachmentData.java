/*
 * Mutable bean describing one attachment of a bill, with a plain getter and setter per field and
 * no validation or logic; callers fill it field by field and read it back.
 */
package kd.fi.er.common.model.attachment;

/**
 * 附件面板的附件
 */
public class AttachmentData {

    private String uid;
    /**
     * The bill pk is held as text, so a numeric pk has to be converted by whoever sets it.
     */
    private String billPkId;
    private String type;
    private String name;
    private String url;
    /**
     * Primitive longs default to 0, so an unset size or time cannot be told apart from a real
     * zero.
     */
    private long size;
    private String client;
    private String entityNum;
    private String status;
    /**
     * lastModified and createdate are independent values; nothing here keeps them ordered or
     * consistent.
     */
    private long lastModified;
    private long createdate;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getCreatedate() {
        return createdate;
    }

    public void setCreatedate(long createdate) {
        this.createdate = createdate;
    }
}
