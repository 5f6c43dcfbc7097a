/*
 * Bean pairing a serial number with a file name for one attachment returned by the collection
 * page; plain accessors, and both fields start null.
 */
package kd.fi.er.common.model.invoice.xh;

/**
 * 星瀚发票云采集页返回的附件
 */
public class AttachData {

    private String serialNo;
    private String fileName;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

}
