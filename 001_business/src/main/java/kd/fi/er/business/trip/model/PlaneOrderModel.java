/*
 * Flight order model whose new orders are created in er_planebill. It adds a ticket status, a
 * download link, a total amount, and an itinerary number and date to the common order fields.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 机票订单
 */
public class PlaneOrderModel extends AbstractOrderModel {
    private String sourcetravelerid;
    /**
     * Uses AbstractOrderModel.TicketStatus, whose values are UNUSED and USED.
     */
    private TicketStatus ticketStatus;
    private String downloadlink;
    /**
     * A BigDecimal, so amounts keep their exact decimal scale.
     */
    private BigDecimal totalAmount;
    private String itinerarynum;
    /**
     * The same Date object is stored and returned; no copy is made.
     */
    private Date itinerarydate;

    @Override
    public String getEntityName() {
        return "er_planebill";
    }

    public String getSourcetravelerid() {
        return sourcetravelerid;
    }

    public void setSourcetravelerid(String sourcetravelerid) {
        this.sourcetravelerid = sourcetravelerid;
    }

    public TicketStatus getTicketStatus() {
        return ticketStatus;
    }

    public void setTicketStatus(TicketStatus ticketStatus) {
        this.ticketStatus = ticketStatus;
    }

    public String getDownloadlink() {
        return downloadlink;
    }

    public void setDownloadlink(String downloadlink) {
        this.downloadlink = downloadlink;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getItinerarynum() {
        return itinerarynum;
    }

    public void setItinerarynum(String itinerarynum) {
        this.itinerarynum = itinerarynum;
    }

    public Date getItinerarydate() {
        return itinerarydate;
    }

    public void setItinerarydate(Date itinerarydate) {
        this.itinerarydate = itinerarydate;
    }
}
