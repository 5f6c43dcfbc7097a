/*
 * Holds one row pairing an internal data id with the supplier's id, tagged with supplier, data
 * type, number and creation time.
 */
package kd.fi.er.business.trip.model;

import java.util.Date;

/**
 * 商旅同步数据映射: 系统内数据id与供应商数据id的对应
 */
public class TripSyncDataMappingModel {
    private String server;
    /**
     * TripExistData reads the rows whose datatype is TripSyncDataMappingUtil.USER.
     */
    private String datatype;
    private Date createtime;
    private String number;
    /**
     * The internal id is a Long while the supplier id stays a String, matching the String keys
     * TripExistData builds from it.
     */
    private Long innerdataid;
    private String outdataid;

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getInnerdataid() {
        return innerdataid;
    }

    public void setInnerdataid(Long innerdataid) {
        this.innerdataid = innerdataid;
    }

    public String getOutdataid() {
        return outdataid;
    }

    public void setOutdataid(String outdataid) {
        this.outdataid = outdataid;
    }
}
